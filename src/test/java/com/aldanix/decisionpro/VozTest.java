/*
 * Drives the FCPRO_VOZ bridge against a real MainActivity in Robolectric. The tests control the
 * recognition service registration, the microphone permission, the language-support answer,
 * recognizer callbacks, TextToSpeech initialization and the activity lifecycle. They read the
 * app's events back from SombraWebView.enviados by matching the .ev("type", calls, and the timed
 * state changes are driven by advancing the main looper clock.
 */
package com.aldanix.decisionpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraWebView.class)
public class VozTest {
  private ActivityController<MainActivity> c;
  private MainActivity.Voz voz;

  @Before
  public void antes() {
    // The captured lines are static and shared, so they are cleared before each new activity; the
    // test at 845 calls antes again to start over mid-test.
    SombraWebView.enviados.clear();
    c = Robolectric.buildActivity(MainActivity.class).setup();
    voz = (MainActivity.Voz) shadowOf(Arranque.web(c.get())).getJavascriptInterface("FCPRO_VOZ");
  }

  /** Contesta la verificación de idioma con estos idiomas instalados; da el reconocedor que escucha. */
  private static SpeechRecognizer instalados(String... idiomas) throws Exception {
    Arranque.esperar();
    // Answers the newest recognizer's language-support query, then waits again and returns
    // whichever recognizer is newest, which may be a new one created to listen.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(
        new RecognitionSupport.Builder().setInstalledOnDeviceLanguages(Arrays.asList(idiomas)).build());
    Arranque.esperar();
    return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
  }

  private static List<String> eventos(String tipo) {
    List<String> r = new ArrayList<>();
    for (String js : SombraWebView.enviados)
      if (js.contains(".ev(\"" + tipo + "\",")) r.add(js.substring(js.indexOf(".ev(\"" + tipo) + 4));
    return r;
  }

  private static String ultimo(String tipo) {
    List<String> e = eventos(tipo);
    // Returns an empty string when no event of that type exists, so startsWith assertions fail
    // instead of throwing.
    return e.isEmpty() ? "" : e.get(e.size() - 1);
  }

  private SpeechRecognizer escuchando() throws Exception {
    Arranque.hayReconocedor();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    voz.iniciar(false, true);
    return instalados("es-AR");
  }

  @Test
  public void unaVezOyeUnaFraseYLaMandaALaPagina() throws Exception {
    Arranque.hayReconocedor();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    voz.unaVez(false);
    SpeechRecognizer sr = instalados("es_ES", "es-419");
    // With es_ES and es-419 installed, the listening request asks for es-419.
    assertEquals("es-419", shadowOf(sr).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    shadowOf(sr).triggerOnReadyForSpeech(new Bundle());
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("dos pares", "dos pasas")));
    b.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.8f, 0.1f });
    shadowOf(sr).triggerOnResults(b);
    Arranque.esperar();
    // The first hypothesis becomes texto with its 0.800 confidence, both hypotheses become
    // alternatives, and the on-device engine and language are reported. The single-shot session
    // then ends in detenido.
    assertTrue(ultimo("resultado").startsWith("\"resultado\",{\"texto\":\"dos pares\",\"confianza\":0.800,"
        + "\"alternativas\":[\"dos pares\",\"dos pasas\"],\"motor\":{\"motor\":\"dispositivo\",\"idioma\":\"es-419\""));
    assertTrue(ultimo("estado").startsWith("\"estado\",{\"estado\":\"detenido\""));
  }

  @Test
  public void permisoNegadoConcedidoIdiomaInglesYSinReconocedor() throws Exception {
    Arranque.hayReconocedor();
    voz.idioma("en");
    voz.iniciar(false, true);
    Arranque.esperar();
    assertTrue(ultimo("estado").startsWith("\"estado\",{\"estado\":\"permiso\""));
    // Without the permission the bridge reports the permiso state and requests the microphone with
    // code 43. A denial reports error code 9, and a grant then starts listening in en-US after
    // idioma("en").
    assertEquals(43, shadowOf(c.get()).getLastRequestedPermission().requestCode);
    String[] mic = { Manifest.permission.RECORD_AUDIO };
    c.get().onRequestPermissionsResult(43, mic, new int[] { PackageManager.PERMISSION_DENIED });
    Arranque.esperar();
    assertTrue(ultimo("error").startsWith("\"error\",{\"codigo\":9,"));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    c.get().onRequestPermissionsResult(43, mic, new int[] { PackageManager.PERMISSION_GRANTED });
    SpeechRecognizer sr = instalados();
    assertEquals("en-US", shadowOf(sr).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

    antes();
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(Arranque.RECONOCEDOR);
    voz.unaVez(true);
    Arranque.esperar();
    // With on-device recognition unavailable and the service removed, a start reports
    // sin-reconocedor instead of creating a recognizer.
    assertTrue(ultimo("error").startsWith("\"error\",{\"codigo\":\"sin-reconocedor\","));
  }

  @Test
  public void hablaPausandoElReconocimientoYCallaOEnSegundoPlanoNoHablaNiEscucha() throws Exception {
    escuchando();
    voz.hablar2("Hola", "h1");
    Arranque.esperar();
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    Arranque.esperar();
    assertEquals("Hola", shadowOf(tts).getLastSpokenText());
    // Speaking pauses recognition, and hablaIni and hablaFin are each sent once for h1. After 1200
    // ms of looper time, recognition is back in iniciando.
    assertTrue(eventos("estado").stream().anyMatch(e -> e.startsWith("\"estado\",{\"estado\":\"pausa\"")));
    assertEquals(Arrays.asList("\"hablaIni\",{\"id\":\"h1\"})"), eventos("hablaIni"));
    assertEquals(Arrays.asList("\"hablaFin\",{\"id\":\"h1\"})"), eventos("hablaFin"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    assertTrue(ultimo("estado").startsWith("\"estado\",{\"estado\":\"iniciando\""));

    voz.hablar2("Otra", "h2");
    voz.callar();
    Arranque.esperar();
    assertTrue(shadowOf(tts).isStopped());
    // callar stops the engine and still reports hablaFin for the utterance it cut off.
    assertEquals("\"hablaFin\",{\"id\":\"h2\"})", ultimo("hablaFin"));

    voz.hablar2("Tercera", "h3");
    Arranque.esperar();
    c.pause();
    // Pausing the activity stops speech. While paused, hablar2 speaks nothing but still reports
    // hablaFin, recognition stays in pausa, and 150 ms after resume it is back in iniciando.
    assertTrue(shadowOf(tts).isStopped());
    shadowOf(tts).clearLastSpokenText();
    voz.hablar2("Nadie escucha", "h4");
    Arranque.esperar();
    assertNull(shadowOf(tts).getLastSpokenText());
    assertEquals("\"hablaFin\",{\"id\":\"h4\"})", ultimo("hablaFin"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    assertTrue(ultimo("estado").startsWith("\"estado\",{\"estado\":\"pausa\""));
    c.resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    assertTrue(ultimo("estado").startsWith("\"estado\",{\"estado\":\"iniciando\""));
  }

  @Test
  public void dejarLaAppPausaYVolverReanudaSoloLoQueEscuchaba() throws Exception {
    c.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Pausing and resuming before anything listened creates no recognizer at all.
    assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

    SpeechRecognizer sr = escuchando();
    assertNotNull(sr);
    c.pause();
    Arranque.esperar();
    assertTrue(ultimo("estado").startsWith("\"estado\",{\"estado\":\"pausa\""));
    c.resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    assertTrue(ultimo("estado").startsWith("\"estado\",{\"estado\":\"iniciando\""));
    // Returning from the background restarts listening in iniciando and does not destroy the
    // recognizer that was listening before the pause.
    assertFalse(shadowOf(sr).isDestroyed());
  }
}
