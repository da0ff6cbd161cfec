/*
 * El arranque de la app en su anfitrión, Robolectric. Arranca el sustituto de la plataforma
 * (stubs/), crea MainActivity con el intent del lanzador (o con el enlace -Denlace=...) y hace de
 * teléfono, de página y de persona: lee líneas de la entrada estándar y, tras cada una, deja terminar
 * el hilo principal y los hilos de fondo de la app e imprime el JavaScript que la app mandó a la
 * página. Las líneas se listan en README.md.
 */
package com.aldanix.decisionpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import plataforma.Plataforma;

/**
 * correr runs inside Robolectric with SombraWebView as the WebView shadow, so every JavaScript
 * line the app evaluates is collected. The fields record which fake-phone answers were already
 * given and what was already printed, so terminar does each of these only once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraWebView.class)
public class Arranque {
  public static final ComponentName RECONOCEDOR = new ComponentName("com.ejemplo.voz", "com.ejemplo.voz.Reconocedor");
  private ActivityController<MainActivity> control;
  /**
   * The TextToSpeech instance whose init listener was already answered; a newer instance from the
   * app gets its own onInit.
   */
  private TextToSpeech ttsIniciado = null;
  /**
   * idiomaRevisado is the recognizer whose language-support query was already answered. escuchando
   * is the latest recognizer that received a recognizer intent, and the oye and error-reconocedor
   * lines address it, so they need it set.
   */
  private SpeechRecognizer idiomaRevisado = null, escuchando = null;
  private Intent pedidoVisto = null;
  /**
   * Index of the first line in SombraWebView.enviados not yet printed; nothing here clears that
   * list, so the index only grows.
   */
  private int impresos = 0;

  public static void main(String[] args) {
    Result r = JUnitCore.runClasses(Arranque.class);
    for (Failure f : r.getFailures()) System.out.println("falla: " + f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  /** El WebView de la actividad: el único hijo de la raíz que pone onCreate. */
  public static WebView web(Activity a) {
    ViewGroup contenido = a.findViewById(android.R.id.content);
    // The two casts throw ClassCastException unless content's first child is a ViewGroup whose
    // first child is the WebView.
    return (WebView) ((ViewGroup) contenido.getChildAt(0)).getChildAt(0);
  }

  /** Deja correr el hilo principal y espera los hilos de fondo de Acceso, hasta que no quede nada. */
  public static void esperar() throws InterruptedException {
    boolean hubo = true;
    // Repeats until a whole pass finds no Acceso thread. Idling the main looper can start new
    // background threads, and a finished thread can post callbacks back to the main looper, so one
    // idle followed by one join is not enough.
    while (hubo) {
      shadowOf(Looper.getMainLooper()).idle();
      hubo = false;
      for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
        // A thread counts when it is named pdp-acceso or when any frame on its stack belongs to a
        // class whose name starts with "Acceso$".
        boolean deAcceso = e.getKey().getName().equals("pdp-acceso");
        for (StackTraceElement f : e.getValue())
          deAcceso |= f.getClassName().startsWith(Acceso.class.getName() + "$");
        // The current thread is skipped because joining itself would only block for the whole
        // timeout. Each join waits at most 20 seconds, and the outer loop then makes another pass.
        if (deAcceso && e.getKey() != Thread.currentThread()) { e.getKey().join(20000); hubo = true; }
      }
    }
  }

  /** El teléfono tiene un servicio de reconocimiento de voz. */
  public static void hayReconocedor() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // The intent filter for RecognitionService.SERVICE_INTERFACE is what makes package manager
    // queries for speech recognition services resolve to this component.
    shadowOf(pm).addServiceIfNotPresent(RECONOCEDOR);
    shadowOf(pm).addIntentFilterForService(RECONOCEDOR, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  @Test
  public void correr() throws Exception {
    Plataforma.iniciar();
    // El teléfono: un servicio de reconocimiento presente y voces en español e inglés.
    hayReconocedor();
    for (Locale l : new Locale[] { new Locale("es", "AR"), Locale.US }) ShadowTextToSpeech.addLanguageAvailability(l);

    String enlace = System.getProperty("enlace", "");
    Intent inicio = enlace.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(enlace));
    control = Robolectric.buildActivity(MainActivity.class, inicio).setup();
    System.out.println("página cargada: " + shadowOf(web(control.get())).getLastLoadedUrl());
    // Settles startup work and prints what the app sent during launch before the first input line
    // is read.
    terminar();
    BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String l; (l = entrada.readLine()) != null;) {
      l = l.trim();
      if (l.isEmpty() || l.startsWith("#")) continue;
      System.out.println("> " + l);
      // A failing line is reported and the session goes on; terminar still runs, so any partial
      // effects of that line are printed.
      try {
        hacer(l);
      } catch (Exception e) {
        System.out.println("error: " + e);
      }
      terminar();
    }
  }

  private void hacer(String l) throws Exception {
    MainActivity a = control.get();
    // Splits only at the first space. "oye dos pares" gives the command oye with resto "dos
    // pares", while "PDP_ACCESO.estado" contains no space and leaves resto empty.
    String[] p = l.split(" ", 2);
    String resto = p.length > 1 ? p[1].trim() : "";
    switch (p[0]) {
      case "oye": {
        shadowOf(escuchando).triggerOnReadyForSpeech(new Bundle());
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(resto)));
        b.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.9f });
        shadowOf(escuchando).triggerOnResults(b);
        break;
      }
      case "error-reconocedor":
        shadowOf(escuchando).triggerOnError(Integer.parseInt(resto));
        break;
      case "permiso": {
        boolean si = resto.equals("si");
        // With "si", the permission is granted before the callback, so a permission check made
        // during the callback finds it granted; any other word delivers a denial. Request code 43
        // is the code VozTest sees the app use for its microphone request.
        if (si) shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(43, new String[] { Manifest.permission.RECORD_AUDIO },
            new int[] { si ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        break;
      }
      case "archivo":
      case "cancela": {
        // Takes the next pending activity started for a result. archivo answers with resto as a
        // file URI and RESULT_OK; cancela answers with RESULT_CANCELED and no data.
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        File f = new File(resto);
        boolean elige = p[0].equals("archivo");
        shadowOf(a).receiveResult(pedido, elige ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            elige ? new Intent().setData(Uri.fromFile(f)) : null);
        // Only the action and the file's existence are checked here, so a cancelled save request
        // on an existing path also prints that file's contents.
        if (Intent.ACTION_CREATE_DOCUMENT.equals(pedido.getAction()) && f.exists())
          System.out.println(f + " contiene: " + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        break;
      }
      case "enlace":
        control.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(resto)));
        break;
      case "sale":
        control.pause().stop();
        break;
      case "vuelve":
        control.restart().resume();
        break;
      case "atras":
        a.onBackPressed();
        System.out.println(a.isFinishing() ? "la app se cierra" : "el WebView volvió atrás");
        break;
      case "espera":
        // Advances the main looper clock by resto milliseconds and runs the delayed tasks that
        // fall due; terminar then settles background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(resto)));
        break;
      default:
        llamarPuente(a, p[0], resto.isEmpty() ? new JSONArray() : new JSONArray(resto));
    }
  }

  /** PUENTE.metodo [argumentos JSON]: lo que haría la página. */
  private void llamarPuente(MainActivity a, String llamada, JSONArray args) throws Exception {
    String[] pm = llamada.split("\\.");
    Object puente = shadowOf(web(a)).getJavascriptInterface(pm[0]);
    if (puente == null || pm.length != 2) throw new IllegalArgumentException("no es una línea conocida: " + llamada);
    for (Method m : puente.getClass().getMethods()) {
      // Picks the first public method with this name and argument count. Among overloads with the
      // same count, the choice follows getMethods order, which Java does not specify.
      if (!m.getName().equals(pm[1]) || m.getParameterCount() != args.length()) continue;
      Object[] v = new Object[args.length()];
      for (int i = 0; i < v.length; i++) {
        Class<?> t = m.getParameterTypes()[i];
        // A JSON null becomes null. boolean and int parameters use the matching getter, and every
        // other parameter type is passed as a string.
        v[i] = args.isNull(i) ? null : t == boolean.class ? args.getBoolean(i) : t == int.class ? args.getInt(i) : args.getString(i);
      }
      Object r = m.invoke(puente, v);
      if (m.getReturnType() != void.class) System.out.println("= " + r);
      return;
    }
    throw new NoSuchMethodException(llamada + " con " + args.length() + " argumento(s)");
  }

  /** Deja terminar todo, haciendo de teléfono: el motor de voz arranca y el español está instalado. */
  private void terminar() throws Exception {
    // Keeps looping while the fake phone answered something, because each answer can lead the app
    // to create a new engine or recognizer that needs its own answer.
    boolean contesto = true;
    while (contesto) {
      esperar();
      contesto = false;
      TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
      if (tts != null && tts != ttsIniciado) {
        ttsIniciado = tts;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        contesto = true;
      }
      SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
      // Only a recognizer that is new, not yet listening and not destroyed gets the support
      // answer, with es-AR as the only installed on-device language.
      if (sr != null && sr != idiomaRevisado && shadowOf(sr).getLastRecognizerIntent() == null && !shadowOf(sr).isDestroyed()) {
        idiomaRevisado = sr;
        shadowOf(sr).triggerSupportResult(new RecognitionSupport.Builder()
            .setInstalledOnDeviceLanguages(Arrays.asList("es-AR")).build());
        contesto = true;
      }
      if (sr != null && shadowOf(sr).getLastRecognizerIntent() != null) escuchando = sr;
    }
    // After the loop, visible effects are printed in this order: the language of a new listening
    // request, any started activities, the last spoken text, and then the new JavaScript lines.
    Intent pedido = escuchando == null ? null : shadowOf(escuchando).getLastRecognizerIntent();
    if (pedido != null && pedido != pedidoVisto) {
      pedidoVisto = pedido;
      System.out.println("el reconocedor escucha en " + pedido.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }
    // Lo que el teléfono hizo: otra actividad (selector o navegador) y la voz hablada.
    for (Intent i; (i = shadowOf(control.get()).getNextStartedActivity()) != null;) System.out.println("abre: " + i);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (tts != null && shadowOf(tts).getLastSpokenText() != null) {
      System.out.println("habla: " + shadowOf(tts).getLastSpokenText());
      shadowOf(tts).clearLastSpokenText();
    }
    while (impresos < SombraWebView.enviados.size()) System.out.println("js: " + SombraWebView.enviados.get(impresos++));
  }
}
