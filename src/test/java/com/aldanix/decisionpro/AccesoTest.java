/*
 * Exercises access activation through the PDP_ACCESO bridge. Each test starts MainActivity from an
 * activation link carrying a token and waits with Arranque.esperar for Acceso's background
 * threads. It then checks three things: the tokens Plataforma recorded, the bridge's JSON state,
 * and whether the page received the AVISO call. Plataforma.tokens and SombraWebView.enviados are
 * static and shared across tests, so antes resets both before each one.
 */
package com.aldanix.decisionpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import plataforma.Plataforma;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraWebView.class)
public class AccesoTest {
  /**
   * Two well-formed tokens, each 24 characters from letters, digits, underscore and hyphen.
   */
  private static final String TOKEN = "abcdefghij0123456789_-XY", OTRO = "Zyxwvutsrq9876543210-_ab";
  /**
   * The exact line the app evaluates to notify the page; it is compared by equality against each
   * captured line.
   */
  private static final String AVISO = "window.__PDP_ACCESO__ && window.__PDP_ACCESO__()";

  @Before
  public void antes() throws Exception {
    Plataforma.iniciar();
    Plataforma.tokens.clear();
    SombraWebView.enviados.clear();
  }

  private static ActivityController<MainActivity> abrir(String token) throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("padecisionpro://activar?t=" + token))).setup();
    Arranque.esperar();
    return c;
  }

  private static MainActivity.AccesoJs puente(ActivityController<MainActivity> c) {
    return (MainActivity.AccesoJs) shadowOf(Arranque.web(c.get())).getJavascriptInterface("PDP_ACCESO");
  }

  @Test
  public void elEnlaceEnFrioYEnCalienteActivaContraLaPlataforma() throws Exception {
    ActivityController<MainActivity> c = abrir(TOKEN);
    assertEquals(Arrays.asList(TOKEN), Plataforma.tokens);
    JSONObject e = new JSONObject(puente(c).estado());
    assertTrue(e.getBoolean("logueado"));
    assertFalse(e.getBoolean("acceso"));
    // A cold link sends exactly one token and leaves the user logged in without access.
    assertTrue(SombraWebView.enviados.contains(AVISO));

    SombraWebView.enviados.clear();
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("padecisionpro://activar?t=" + OTRO)));
    Arranque.esperar();
    // A warm link through newIntent appends the second token after the first, in order.
    assertEquals(Arrays.asList(TOKEN, OTRO), Plataforma.tokens);
    assertTrue(SombraWebView.enviados.contains(AVISO));
  }

  @Test
  public void unTokenMalFormadoAvisaYaSinEnviarNiGuardarNada() throws Exception {
    // One token is too short and the other carries an extra suffix. Both still notify the page,
    // but neither reaches the platform or leaves any state.
    for (String t : new String[] { "corto123", TOKEN + ".x" }) {
      SombraWebView.enviados.clear();
      ActivityController<MainActivity> c = abrir(t);
      assertTrue(SombraWebView.enviados.contains(AVISO));
      assertNull(puente(c).estado());
    }
    assertTrue(Plataforma.tokens.isEmpty());
  }

  @Test
  public void verificarYVolverTrasUnMinutoConsultanOtraVez() throws Exception {
    ActivityController<MainActivity> c = abrir(TOKEN);
    SombraWebView.enviados.clear();
    puente(c).verificar();
    Arranque.esperar();
    // verificar triggers a second query. A resume within the first minute adds none, but after 61
    // seconds of looper time a resume queries again, bringing the count to 3.
    assertEquals(2, Plataforma.tokens.size());
    assertTrue(SombraWebView.enviados.contains(AVISO));
    c.pause().resume();
    Arranque.esperar();
    assertEquals(2, Plataforma.tokens.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    c.pause().resume();
    Arranque.esperar();
    assertEquals(3, Plataforma.tokens.size());
  }

  @Test
  public void abrirSoloLanzaLasPaginasDeLaPlataforma() throws Exception {
    ActivityController<MainActivity> c = abrir(TOKEN);
    // Each URL differs from the accepted page in exactly one part: a longer host, plain http,
    // userinfo, or a non-default port. None of them may start an activity.
    for (String u : new String[] { "https://vendor.example.evil.test/x", "http://vendor.example/x",
        "https://yo@vendor.example/x", "https://vendor.example:8443/x" }) {
      puente(c).abrir(u);
      Arranque.esperar();
      assertNull(u, shadowOf(c.get()).getNextStartedActivity());
    }
    puente(c).abrir("https://vendor.example/decision-pro");
    Arranque.esperar();
    Intent i = shadowOf(c.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://vendor.example/decision-pro", i.getDataString());
  }

  @Test
  public void laActualizacionCompara() throws Exception {
    MainActivity.AccesoJs p = puente(abrir(TOKEN));
    assertEquals("{}", p.actualizacion());
    String r = p.actualizacion();
    // The first call answers "{}" immediately. The loop then polls up to 200 times at 50 ms, about
    // 10 seconds, until the background comparison fills the result.
    for (int i = 0; i < 200 && r.equals("{}"); i++, r = p.actualizacion()) Thread.sleep(50);
    JSONObject u = new JSONObject(r);
    assertEquals(1, u.getInt("instalada"));
    assertEquals(2, u.getInt("ultima"));
    assertEquals("1.1", u.getString("version"));
  }
}
