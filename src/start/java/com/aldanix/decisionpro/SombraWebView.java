package com.aldanix.decisionpro;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Sombra del WebView que guarda cada línea de JavaScript que la app manda a la página. */
@Implements(WebView.class)
public class SombraWebView extends ShadowWebView {
  public static final List<String> enviados = Collections.synchronizedList(new ArrayList<String>());

  @Implementation
  @Override
  protected void evaluateJavascript(String js, ValueCallback<String> cb) {
    enviados.add(js);
    super.evaluateJavascript(js, cb);
  }
}
