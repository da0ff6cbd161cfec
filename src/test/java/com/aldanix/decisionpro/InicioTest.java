/*
 * Checks what a launcher start sets up: the local index.html asset in the WebView, the background
 * color, and the three bridge objects. It also checks that the WebViewClient keeps remote content
 * out while letting asset URLs through, and that Back walks the WebView history restored after
 * recreate before it finishes the activity.
 */
package com.aldanix.decisionpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraWebView.class)
public class InicioTest {
  /**
   * A main-frame GET request with no headers, enough to drive the client's two decisions for a
   * given URL.
   */
  private static WebResourceRequest pedido(final String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  @Test
  public void elLanzadorAbreLaPaginaLocalConLosTresPuentes() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    MainActivity a = c.get();
    WebView web = Arranque.web(a);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    // The WebView background is the dark color with RGB components 13, 17 and 23.
    assertEquals(Color.rgb(13, 17, 23), shadowOf(web).getBackgroundColor());
    assertTrue(Arrays.asList(a.getAssets().list("")).contains("index.html"));
    assertTrue(shadowOf(web).getJavascriptInterface("FCPRO_VOZ") instanceof MainActivity.Voz);
    assertTrue(shadowOf(web).getJavascriptInterface("FCPRO_DATOS") instanceof MainActivity.Datos);
    assertTrue(shadowOf(web).getJavascriptInterface("PDP_ACCESO") instanceof MainActivity.AccesoJs);

    WebViewClient cliente = shadowOf(web).getWebViewClient();
    // Returning true keeps the WebView from navigating to a remote page. A remote subresource gets
    // a 403 whose body is empty, so the first read returns -1.
    assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://remoto.test/")));
    WebResourceResponse r = cliente.shouldInterceptRequest(web, pedido("https://remoto.test/a.js"));
    assertEquals(403, r.getStatusCode());
    assertEquals(-1, r.getData().read());
    // Asset URLs are neither overridden nor intercepted, so the WebView loads them itself.
    assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("file:///android_asset/otra.html")));
    assertNull(cliente.shouldInterceptRequest(web, pedido("file:///android_asset/otra.html")));

    // Atrás recorre primero el historial del WebView; el estado guardado lo conserva.
    shadowOf(web).pushEntryToHistory("file:///android_asset/index.html");
    shadowOf(web).pushEntryToHistory("file:///android_asset/otra.html");
    // recreate goes through saved state, so the restored WebView reloads the last history entry
    // and keeps the two entries that the two Back presses then consume.
    c.recreate();
    a = c.get();
    assertEquals("file:///android_asset/otra.html", shadowOf(Arranque.web(a)).getLastLoadedUrl());
    a.onBackPressed();
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }
}
