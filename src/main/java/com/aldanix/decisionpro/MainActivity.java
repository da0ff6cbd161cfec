/*
 * Hosts a local web app in a full-window WebView and connects it to Android speech recognition,
 * text-to-speech, the system file pickers and an access check. The page calls three JavaScript
 * interfaces, FCPRO_VOZ, FCPRO_DATOS and PDP_ACCESO. Their methods arrive on a WebView thread and
 * hand work to the main thread through the Handler hv or runOnUiThread. Results go back to the
 * page as evaluateJavascript calls on window callbacks. Voice input runs Voz → pedirYEscuchar →
 * permission and language checks → VozMotor, whose RecoAndroid recognizers report back through
 * vozEv. Speaking pauses the motor and finHabla resumes it, while onPause and onResume silence and
 * restore both.
 */
package com.aldanix.decisionpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Request codes tell apart the picker results in onActivityResult and the microphone result in
   * onRequestPermissionsResult, so the three values must stay distinct.
   */
  private static final int REQ_EXPORT = 41;
  private static final int REQ_IMPORT = 42;
  private static final int REQ_MIC = 43;
  private WebView web;
  /**
   * Holds the text to write between Datos.exportar and the picker result; onActivityResult reads
   * it once and clears it, and null there means no export is waiting.
   */
  private String pendingExport = null;
  /**
   * Created in onCreate before the bridges can be called; also used by onResume, onNewIntent and
   * AccesoJs.
   */
  private Acceso acceso;

  // ── Motor de voz compartido (VozMotor). Aquí solo vive la plomería de Android:
  // SpeechRecognizer, TTS, permisos y JS.
  private VozMotor motor = null;
  /**
   * Main-thread handler: every bridge call that touches the motor or the TTS is posted here, and
   * the motor's timers (Plan.despues) also run on it, so that state is only changed from one
   * thread.
   */
  private final Handler hv = new Handler(Looper.getMainLooper());
  /**
   * Last requested listening mode, kept so that a permission grant can replay pedirYEscuchar with
   * the same arguments and so the language-check callback can read them later.
   */
  private boolean pendienteEnLinea = false, pendienteContinuo = true, pendienteUnaVez = false;
  private boolean reanudarAlVolver = false; // pausa del motor por dejar la app en background
  // ── Idioma del reconocedor verificado contra ESTE dispositivo: si hay español
  // instalado para reconocimiento en el equipo se usa ese; si no, null.
  private String idiomaDispositivo = null;
  /**
   * Readable outcome of the last language check; it is only reported to the page through
   * diagnosticoJson.
   */
  private String infoDispositivo = "sin verificar";
  /**
   * Volatile because idioma() writes it on a WebView thread while intentReco and hablarTts read it
   * on the main thread; it only ever holds "es" or "en".
   */
  private volatile String idiomaUsuario = "es"; // enviado desde la interfaz vía idioma()

  // ── Conducción de voz (TTS de la respuesta + cancelación + eventos de palabra)
  private String ttsIdioma = null, ttsPendiente = null, ttsPendienteId = null, ttsId = null;

  /**
   * Created lazily by the first hablarTts call and shut down in onDestroy.
   */
  private TextToSpeech tts = null;
  /**
   * Stays false while the engine is still starting, and for good if onInit reports failure.
   */
  private boolean ttsOk = false;
  /**
   * Volatile flag set by onPause and cleared by onResume; hablarTts checks it so that no speech
   * starts while the app is in the background.
   */
  private volatile boolean enPausa = false;

  // Reverificar el acceso al volver tras un buen rato.
  private long ultimaVerificacion = 0;

  // ── Puente JS → nativo para VOZ: window.FCPRO_VOZ.* desde el reconocedor web.
  // Las llamadas llegan desde un thread del WebView; lo que toca el motor o el TTS
  // se pasa a main.
  public class Voz {
    /**
     * Answers synchronously on the WebView thread and checks only the system recognizer, so on API
     * 33+ it can return false while pedirYEscuchar would still go ahead with the on-device one.
     */
    @JavascriptInterface
    public boolean disponible() {
      return SpeechRecognizer.isRecognitionAvailable(MainActivity.this);
    }

    @JavascriptInterface
    public void iniciar(final boolean enLinea, final boolean continuo) {
      // Posted to the main thread because the motor and its recognizers are only touched there.
      hv.post(new Runnable() {
        public void run() {
          pedirYEscuchar(enLinea, continuo, false);
        }
      });
    }

    @JavascriptInterface
    public void unaVez(final boolean enLinea) {
      hv.post(new Runnable() {
        public void run() {
          // continuo false and unaVez true, so pedirYEscuchar ends in motor.unaVez() instead of
          // motor.iniciar().
          pedirYEscuchar(enLinea, false, true);
        } // reconoce una sola vez
      });
    }

    @JavascriptInterface
    public void escuchar() {
      // Shorthand for a continuous session without the online engine.
      iniciar(false, true);
    }

    @JavascriptInterface
    public void detener() {
      hv.post(new Runnable() {
        public void run() {
          // Stops both recognition and speech; unlike callar, it sends no hablaFin and does not
          // resume the motor.
          if (motor != null)
            motor.detener();
          if (tts != null)
            tts.stop();
        }
      });
    }

    @JavascriptInterface
    public void idioma(String tag) {
      // Any tag starting with "en" in any case, e.g. "en-GB", becomes "en"; null or anything else
      // becomes "es". It applies to the next recognition intent and the next utterance.
      idiomaUsuario = (tag != null && tag.toLowerCase(Locale.ROOT).startsWith("en")) ? "en" : "es";
    }

    @JavascriptInterface
    public void callar() {
      hv.post(new Runnable() {
        public void run() {
          // Dropping ttsPendiente cancels text that was waiting for the TTS engine to finish
          // starting.
          ttsPendiente = null;
          // The id is captured before it is cleared so that hablaFin names the utterance that was
          // cut off; idJson turns a null id into an empty string.
          final String id = ttsId;
          ttsId = null;
          if (tts != null)
            tts.stop();
          vozEv("hablaFin", idJson(id));
          if (motor != null)
            motor.reanudar();
        }
      });
    }

    @JavascriptInterface
    public void hablar(final String texto) {
      hv.post(new Runnable() {
        public void run() {
          // The id comes from the uptime clock, e.g. "fcpro-845210"; two calls within the same
          // millisecond would share an id.
          hablarTts(texto, "fcpro-" + SystemClock.elapsedRealtime());
        }
      });
    }

    // hablar con id explícito (la web lo usa para correlacionar hablaIni/Rango/Fin)
    @JavascriptInterface
    public void hablar2(final String texto, final String id) {
      hv.post(new Runnable() {
        public void run() {
          hablarTts(texto, id);
        }
      });
    }

    // pausa breve del reconocimiento (entre 80 y 1500 ms)
    @JavascriptInterface
    public void pausaCorta(final int ms) {
      hv.post(new Runnable() {
        public void run() {
          // Acts only while the motor is active; otherwise the call does nothing.
          if (motor != null && motor.activo()) {
            motor.pausar();
            hv.postDelayed(new Runnable() {
              public void run() {
                // si no empezó a hablar, volver a escuchar
                if (motor != null && (tts == null || !tts.isSpeaking()))
                  motor.reanudar();
              }
            }, Math.max(80, Math.min(1500, ms)));
          }
        }
      });
    }

    @JavascriptInterface
    public boolean local() {
      // Reads motor state directly on the WebView thread without posting to main.
      return motor != null && motor.actual() != null && motor.actual().sinConexion;
    }

    @JavascriptInterface
    public String diagnostico() {
      // Any exception becomes {"error": "..."}, so the page always receives parseable JSON.
      try {
        return diagnosticoJson();
      } catch (Exception e) {
        return "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
      }
    }

    @JavascriptInterface
    public int version() {
      // Bridge version number the page can check before using newer calls such as hablar2.
      return 2;
    }
  }

  // Eventos hacia la web: window.__FCVOZ__.ev(tipo, detalle).
  private void vozEv(String tipo, String dataJson) {
    // tipo is quoted but dataJson is inserted as is, so callers must pass a valid JSON literal;
    // the && chain turns the call into a no-op when the page has no handler.
    final String js = "window.__FCVOZ__ && window.__FCVOZ__.ev && window.__FCVOZ__.ev(" + JSONObject.quote(tipo) + ","
        + dataJson + ")";
    // Posting to the view lets vozEv be called from any thread, including TTS and recognizer
    // callbacks, since evaluateJavascript runs on the UI thread.
    web.post(new Runnable() {
      public void run() {
        web.evaluateJavascript(js, null);
      }
    });
  }

  // ── El motor recibe de afuera la fábrica de reconocedores, los plazos (Handler),
  // la salida de eventos y el reloj.
  private void crearMotor() {
    // Idempotent, so one motor serves every listening session of this activity.
    if (motor != null)
      return;
    // Each recognizer the motor asks for is a new RecoAndroid built from the Opcion the motor
    // chose.
    motor = new VozMotor(new VozMotor.Fabrica() {
      public VozMotor.Reco crear(VozMotor.Opcion o, VozMotor m) {
        return new RecoAndroid(o);
      }
    }, new VozMotor.Plan() {
      public void despues(long ms, Runnable r) {
        // Timers go through hv, so the motor's delayed steps run on the main thread, the same
        // thread as its recognizer callbacks.
        hv.postDelayed(r, ms);
      }
    }, new VozMotor.Salida() {
      public void evento(String t, String j) {
        vozEv(t, j);
      }
    }, new VozMotor.Reloj() {
      public long ms() {
        // Uptime clock, which is not moved by changes to the wall clock.
        return SystemClock.elapsedRealtime();
      }
    });
  }

  private void pedirYEscuchar(boolean enLinea, boolean continuo, boolean unaVez) {
    // Saved before the permission check so onRequestPermissionsResult can replay the same request.
    pendienteEnLinea = enLinea;
    pendienteContinuo = continuo;
    pendienteUnaVez = unaVez;
    crearMotor();
    // Without permission, the page gets an estado "permiso" event and the flow stops here;
    // onRequestPermissionsResult continues it.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      vozEv("estado", "{\"estado\":\"permiso\",\"motor\":null}");
      requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
      return;
    }
    // Goes ahead if either the system recognizer or, on API 33+, the on-device recognizer exists;
    // only when both are missing does the page get a sin-reconocedor error.
    if (!SpeechRecognizer.isRecognitionAvailable(this)
        && !(Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isOnDeviceRecognitionAvailable(this))) {
      vozEv("error", "{\"codigo\":\"sin-reconocedor\",\"mensaje\":"
          + JSONObject.quote("Este teléfono no tiene un servicio de reconocimiento de voz. Instalá o actualizá la app "
              + "«Google» (o «Speech Services by Google») y volvé a intentar.")
          + "}");
      return;
    }
    // idioma verificado contra ESTE equipo antes de escuchar
    detectarIdiomaDispositivo(new Runnable() {
      public void run() {
        motor.configurar(idiomaDispositivo, pendienteEnLinea);
        if (pendienteUnaVez)
          motor.unaVez();
        else
          motor.iniciar(pendienteContinuo);
      }
    });
  }

  // ¿español disponible PARA RECONOCIMIENTO en este equipo? Si está soportado pero
  // no instalado ni pendiente, se pide la descarga. La verificación espera 2,5 s como
  // máximo.
  private void detectarIdiomaDispositivo(final Runnable listo) {
    // Below API 33 or without an on-device recognizer there is nothing to check, so the
    // continuation runs synchronously with a null language.
    if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
      idiomaDispositivo = null;
      infoDispositivo = "sin reconocimiento en el dispositivo (Android " + Build.VERSION.RELEASE + ")";
      listo.run();
      return;
    }
    // Shared once-only flag: the support callback, the error callback and the 2.5 s timeout all
    // call fin, and only the first of them runs listo. All three run on the main thread (main
    // executor and hv), so a plain array suffices.
    final boolean[] hecho = { false };
    final Runnable fin = new Runnable() {
      public void run() {
        if (hecho[0])
          return;
        hecho[0] = true;
        listo.run();
      }
    };
    try {
      final SpeechRecognizer tmp = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
      // Support is queried with an es-AR, offline-preferring intent; the lists in the answer cover
      // all languages.
      tmp.checkRecognitionSupport(intentReco("es-AR", true), getMainExecutor(), new RecognitionSupportCallback() {
        public void onSupportResult(RecognitionSupport s) {
          // Picks from installed languages only; e.g. installed [en-US, es-ES] gives "es-ES", and
          // installed [en-US] alone gives null.
          String inst = elegirEspanol(s.getInstalledOnDeviceLanguages());
          infoDispositivo = "instalados " + s.getInstalledOnDeviceLanguages()
              + " · pendientes " + s.getPendingOnDeviceLanguages()
              + " · soportados " + s.getSupportedOnDeviceLanguages();
          if (inst == null) {
            String sop = elegirEspanol(s.getSupportedOnDeviceLanguages());
            // A download is requested only when Spanish is supported but neither installed nor
            // already pending, so repeated sessions do not re-request a download in progress.
            if (sop != null && elegirEspanol(s.getPendingOnDeviceLanguages()) == null) {
              try {
                // A failed download request is ignored and the check still completes normally.
                tmp.triggerModelDownload(intentReco(sop, true));
                infoDispositivo += " · se pidió descargar el español";
                vozEv("aviso", "{\"codigo\":\"descarga\",\"mensaje\":"
                    + JSONObject.quote("Android está descargando el español para reconocer sin conexión. Mientras tanto se usa el reconocedor del sistema.") + "}");
              } catch (Exception e) {
              }
            }
          }
          // Set to the installed language even after a download request, so it stays null until
          // the model is actually installed.
          idiomaDispositivo = inst;
          try {
            // The temporary recognizer is destroyed on every path because it is only used for this
            // query.
            tmp.destroy();
          } catch (Exception e) {
          }
          fin.run();
        }

        public void onError(int codigo) {
          idiomaDispositivo = null;
          infoDispositivo = "no se pudo verificar el idioma (error " + codigo + ")";
          try {
            tmp.destroy();
          } catch (Exception e) {
          }
          fin.run();
        }
      });
      // Timeout: if neither callback has answered after 2500 ms, the session goes ahead with a
      // null language.
      hv.postDelayed(new Runnable() {
        public void run() {
          if (!hecho[0]) {
            idiomaDispositivo = null;
            infoDispositivo = "la verificación del idioma no respondió";
            try {
              tmp.destroy();
            } catch (Exception e) {
            }
            fin.run();
          }
        }
      }, 2500);
    } catch (Exception e) {
      // If creating the recognizer or starting the query throws, listening still continues with a
      // null language.
      idiomaDispositivo = null;
      infoDispositivo = "error al verificar: " + e.getMessage();
      fin.run();
    }
  }

  // idioma español de la lista según el orden de preferencia (o cualquier "es*"),
  // o null si no hay ninguno
  private static String elegirEspanol(List<String> langs) {
    // A null list behaves like an empty one.
    if (langs == null)
      return null;
    // The outer loop runs over preferences, so preference order beats list order: ["es_ES",
    // "es-419"] gives "es-419". The match ignores case and treats "_" as "-", but the tag is
    // returned as the list wrote it.
    String[] prefs = { "es-AR", "es-419", "es-US", "es-MX", "es-UY", "es-CL", "es-CO", "es-ES", "es" };
    for (String p : prefs) {
      for (String l : langs) {
        if (l != null && l.replace('_', '-').equalsIgnoreCase(p))
          return l;
      }
    }
    // Fallback for Spanish variants not in the preference list, e.g. "es-PE".
    for (String l : langs)
      if (l != null && l.toLowerCase(Locale.ROOT).startsWith("es"))
        return l;
    return null;
  }

  // === RecognitionListener que puentea al motor ===
  private final class RecoAndroid implements VozMotor.Reco, RecognitionListener {
    /**
     * One platform recognizer per RecoAndroid, created in the constructor and released by
     * destruir.
     */
    private final SpeechRecognizer sr;
    /**
     * Uptime of the last level that was forwarded; zero means none yet.
     */
    private long ultNivel = 0;

    RecoAndroid(VozMotor.Opcion o) {
      // The on-device recognizer is used only when the option asks for "dispositivo" and the API
      // is 33+; otherwise the system recognizer is used, even for "dispositivo" on older versions.
      sr = (o.motor.equals("dispositivo") && Build.VERSION.SDK_INT >= 33)
          ? SpeechRecognizer.createOnDeviceSpeechRecognizer(MainActivity.this)
          : SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
      // All callbacks come to this object, and each one first checks vale().
      sr.setRecognitionListener(this);
    }

    public void escuchar(VozMotor.Opcion o) {
      // The intent is rebuilt for each turn, and intentReco may replace the requested language
      // with en-US.
      sr.startListening(intentReco(o.idioma, o.sinConexion));
    }

    public void cancelar() {
      // Exceptions are swallowed so that a recognizer already torn down cannot break the motor's
      // cancel or teardown sequence.
      try { sr.cancel(); } catch (Exception e) {}
    }
    public void destruir() {
      try { sr.destroy(); } catch (Exception e) {}
    }

    // un resultado TARDÍO de un turno cancelado no debe alimentar al motor actual
    private boolean vale() { return motor != null && motor.esActual(this); }

    public void onReadyForSpeech(Bundle b) {
      if (vale()) motor.onListo();
    }
    public void onBeginningOfSpeech() {
      if (vale()) motor.onInicioHabla();
    }
    public void onRmsChanged(float rms) {
      // Throttles levels to one per 120 ms: callbacks at 1000, 1050 and 1130 ms forward 1000 and
      // 1130 and drop 1050.
      long t = SystemClock.elapsedRealtime(); // nivel como máximo cada 120 ms
      // ultNivel only moves when a level is actually forwarded, so calls from a stale turn do not
      // delay the current one.
      if (vale() && t - ultNivel > 120) {
        ultNivel = t;
        motor.onNivel(rms);
      }
    }
    public void onBufferReceived(byte[] buffer) {}
    public void onEndOfSpeech() {
      if (vale()) motor.onFinHabla();
    }
    public void onPartialResults(Bundle b) {
      if (!vale()) return;
      ArrayList<String> pl = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      // Only the top hypothesis is forwarded as the partial text.
      if (pl != null && !pl.isEmpty()) motor.onParcial(pl.get(0));
    }
    public void onResults(Bundle b) {
      if (!vale()) return;
      ArrayList<String> lista = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      float[] conf = b.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
      // Passes the top hypothesis, or null if there is none; the first confidence, or -1 when the
      // engine gives none or reports 0; and the full list of up to five alternatives.
      motor.onResultado(lista != null && !lista.isEmpty() ? lista.get(0) : null,
          (conf != null && conf.length > 0 && conf[0] > 0f) ? conf[0] : -1f, lista);
    }
    public void onError(int code) {
      if (vale()) motor.onError(code);
    }
    public void onEvent(int eventType, Bundle params) {}
  }

  // Intent de reconocimiento: idioma y modo sin conexión los da el VozMotor; aquí se
  // fijan los plazos de silencio y el vocabulario.
  private Intent intentReco(String idioma, boolean sinConexion) {
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    // con la interfaz en inglés se reconoce en en-US
    if ("en".equals(idiomaUsuario)) idioma = "en-US";
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, idioma);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, idioma);
    i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    // sinConexion sets the prefer-offline hint; it is a preference rather than a guarantee.
    i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, sinConexion);
    // Up to five alternatives, which onResults forwards as the list.
    i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
    // Silence limits: 1.6 s of silence ends the input, 1.2 s may end it, and at least 1.5 s of
    // input is expected.
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1600L);
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L);
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500L);
    // Biasing strings exist only on API 33+; the list follows the interface language.
    if (Build.VERSION.SDK_INT >= 33) // sesgo al vocabulario de póker
      i.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS,
          new ArrayList<>(Arrays.asList("en".equals(idiomaUsuario) ? VOCAB_EN : VOCAB_ES)));
    return i;
  }

  /**
   * Spoken poker terms: ranks, suits, streets, positions and actions, in Spanish and in the
   * English words used at the table.
   */
  private static final String[] VOCAB_ES = {
      "as", "rey", "reina", "dama", "jota", "diez", "nueve", "ocho", "siete", "seis", "cinco", "cuatro", "tres", "dos",
      "picas", "corazones", "diamantes", "tréboles", "as de picas", "as de corazones", "as de diamantes",
      "as de tréboles", "pareja de ases", "flop", "turn", "river",
      "UTG", "UTG más uno", "hijack", "lojack", "cutoff", "botón", "ciega chica", "ciega grande", "ciegas", "ante", "big blind ante",
      "subo", "sube", "pago", "paga", "me tiro", "se tira", "paso", "pasa", "apuesto", "all in", "fold", "call", "check", "raise", "nueva mano", "stack" };
  /**
   * English list used when the interface language is "en".
   */
  private static final String[] VOCAB_EN = {
      "ace", "king", "queen", "jack", "ten", "spades", "hearts", "diamonds", "clubs", "flop", "turn", "river",
      "UTG", "hijack", "cutoff", "button", "small blind", "big blind", "raise", "call", "fold", "check", "bet",
      "all in", "new hand" };

  // diagnóstico estructurado: si no anda, la web muestra por qué (y el estado del motor)
  private String diagnosticoJson() {
    // If reading the setting fails, it stays null and is reported as the string "null".
    String svc = null;
    try {
      svc = Settings.Secure.getString(getContentResolver(), "voice_recognition_service");
    } catch (Exception ignore) {
    }
    boolean permiso = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    boolean dispo = Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isOnDeviceRecognitionAvailable(this);
    // Built by concatenation: strings go through JSONObject.quote, booleans are written raw, and
    // motor.diagnostico() is inserted as is, so it must itself return JSON.
    return "{\"android\":" + JSONObject.quote(Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
        + ",\"equipo\":" + JSONObject.quote(Build.MANUFACTURER + " " + Build.MODEL)
        + ",\"permisoMicrofono\":" + permiso
        + ",\"reconocedorSistema\":" + SpeechRecognizer.isRecognitionAvailable(this)
        + ",\"reconocedorEnDispositivo\":" + dispo
        + ",\"servicioPredeterminado\":" + JSONObject.quote(String.valueOf(svc))
        + ",\"idiomaDispositivo\":" + JSONObject.quote(String.valueOf(idiomaDispositivo))
        + ",\"infoDispositivo\":" + JSONObject.quote(infoDispositivo)
        + ",\"vozHablada\":" + ttsOk
        + ",\"motor\":" + (motor != null ? motor.diagnostico() : "null") + "}";
  }

  private static String idJson(String id) {
    // A null id becomes "", so the page always receives a string id.
    return "{\"id\":" + JSONObject.quote(id == null ? "" : id) + "}";
  }

  // ── Habla la respuesta con TextToSpeech nativo; mientras habla, el motor de
  // reconocimiento queda en pausa para no escuchar la voz de la app.
  private void hablarTts(final String t, final String id) {
    // In the background, the request ends at once through finHabla, so the page still gets
    // hablaFin; the motor is resumed by onResume.
    if (enPausa) { finHabla(id); return; } // nunca disparar voz con la app en background
    // Recognition is paused before speaking so the app's own voice is not transcribed.
    if (motor != null) motor.pausar();
    // First use: the text and id are parked and the engine is created; onInit replays them through
    // hablarTts. A second call while the engine is still starting finds tts set and ttsOk false,
    // so it ends at once with hablaFin.
    if (tts == null) {
      ttsPendiente = t;
      ttsPendienteId = id;
      tts = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
        public void onInit(int st) {
          ttsOk = (st == TextToSpeech.SUCCESS);
          if (ttsOk) {
            // Clearing ttsIdioma forces setLanguage on the first utterance.
            ttsIdioma = null; // activar el idioma del usuario en la primera locución
            // Slightly faster than normal speed, at normal pitch.
            tts.setSpeechRate(1.05f);
            tts.setPitch(1.0f);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
              public void onStart(String uid) {
                // Progress events carry the utterance id so the page can link start, word ranges
                // and end to the text it sent.
                vozEv("hablaIni", idJson(uid));
              }
              public void onRangeStart(String uid, int ini, int fin, int frase) {
                // ini and fin are character offsets into the spoken text, used for word-level
                // events.
                vozEv("hablaRango", "{\"id\":" + JSONObject.quote(uid) + ",\"ini\":" + ini + ",\"fin\":" + fin + "}");
              }
              public void onDone(String uid) {
                finHabla(uid);
              }
              public void onError(String uid) {
                finHabla(uid);
              }
              public void onStop(String uid, boolean interrumpido) {
                finHabla(uid);
              }
            });
            // The parked text is replayed through hablarTts, so enPausa and the language are
            // checked again at that point.
            String p = ttsPendiente; String pid = ttsPendienteId;
            ttsPendiente = null; ttsPendienteId = null;
            if (p != null) hablarTts(p, pid);
          } else {
            // On failure the page is warned and the waiting utterance is closed; tts stays
            // non-null with ttsOk false, so every later call stops at the ttsOk check.
            vozEv("aviso", "{\"codigo\":\"tts\",\"mensaje\":"
                + JSONObject.quote("El teléfono no tiene voz para hablar: la respuesta se muestra en pantalla.") + "}");
            finHabla(id);
          }
        }
      });
      return;
    }
    if (!ttsOk) { finHabla(id); return; } // sin voz instalada: fail-open
    // The voice language is only set again when the interface language changed since the last
    // utterance.
    if (!idiomaUsuario.equals(ttsIdioma)) { // idioma según la interfaz
      if ("en".equals(idiomaUsuario)) {
        // setLanguage returns a negative code when the locale is unavailable, so it falls back
        // from US to UK to generic English.
        int lr = tts.setLanguage(Locale.US);
        if (lr < 0) lr = tts.setLanguage(Locale.UK);
        if (lr < 0) tts.setLanguage(Locale.ENGLISH);
        if (lr < 0) vozEv("aviso", "{\"codigo\":\"tts-en\",\"mensaje\":" + JSONObject.quote(
              "This phone has no English voice installed: install it in Settings > Text-to-speech.") + "}");
      } else {
        // Same fallback chain for Spanish: es-AR, then es-US, then plain es.
        int r = tts.setLanguage(new Locale("es", "AR"));
        if (r < 0) r = tts.setLanguage(new Locale("es", "US"));
        if (r < 0) tts.setLanguage(new Locale("es"));
      }
      // Recorded even if every locale failed, so the attempt is not repeated until the interface
      // language changes.
      ttsIdioma = idiomaUsuario;
    }
    // Remembered so callar can report which utterance it cut off.
    ttsId = id;
    // QUEUE_FLUSH replaces anything still being spoken; the utterance id is what the progress
    // listener receives.
    tts.speak(t, TextToSpeech.QUEUE_FLUSH, new Bundle(), id);
  }

  // fin de habla: avisar a la web con el id y, con la app en pantalla, reanudar el motor 1,2 s después.
  private void finHabla(final String id) {
    // Posted because TTS progress callbacks arrive on another thread.
    hv.post(new Runnable() {
      public void run() {
        vozEv("hablaFin", idJson(id));
        if (motor != null && !enPausa)
          motor.reanudar(1200);
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
    // On a grant, the saved mode is replayed, which re-runs the permission check and then the
    // availability and language checks.
    if (code == REQ_MIC) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        pedirYEscuchar(pendienteEnLinea, pendienteContinuo, pendienteUnaVez);
      else
        vozEv("error", "{\"codigo\":9,\"mensaje\":"
            + JSONObject.quote("Sin permiso de micrófono: habilitalo en Ajustes → Apps → PA Poker Decision PRO → Permisos, o escribí la mano") + "}");
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // al dejar la app todo se calla y el motor queda en pausa hasta volver
    enPausa = true;
    if (motor != null && motor.activo()) {
      // Remembered only if the motor was active, so onResume never starts a motor that was idle.
      reanudarAlVolver = true;
      motor.pausar();
    }
    // Drops text waiting for TTS startup so it is not spoken later.
    ttsPendiente = null;
    ttsPendienteId = null;
    if (tts != null)
      tts.stop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    enPausa = false;
    // Resumes at most once per pause, because the flag is cleared here.
    if (reanudarAlVolver && motor != null) { reanudarAlVolver = false; motor.reanudar(); }
    // si el usuario volvió tras más de un minuto desde la última verificación, se
    // reverifica el acceso
    if (acceso != null && ultimaVerificacion != 0
        && android.os.SystemClock.elapsedRealtime() - ultimaVerificacion > 60000) {
      // The timestamp is reset before verifying, so further resumes within a minute do not verify
      // again; this only happens after a first verification from the page has set
      // ultimaVerificacion.
      ultimaVerificacion = android.os.SystemClock.elapsedRealtime();
      acceso.verificar();
    }
  }

  @Override
  protected void onDestroy() {
    // Recognition is stopped and the TTS engine released before the activity is torn down.
    if (motor != null)
      motor.detener();
    if (tts != null)
      tts.shutdown();
    super.onDestroy();
  }

  // ====== Aviso a la web de que cambió el estado del acceso: window.__PDP_ACCESO__()
  private void accesoEv() {
    // Guard for an access notice that arrives while there is no WebView.
    if (web == null)
      return;
    web.post(new Runnable() {
      public void run() {
        web.evaluateJavascript("window.__PDP_ACCESO__ && window.__PDP_ACCESO__()", null);
      }
    });
  }

  private void js(final String cb, final boolean ok, String msg) {
    // cb is inserted as a raw identifier and is only called here with fixed names; ok is written
    // raw, and the message is quoted, with null sent as "".
    final String js = "window." + cb + " && window." + cb + "(" + ok + "," + JSONObject.quote(msg == null ? "" : msg)
        + ")";
    web.post(new Runnable() {
      public void run() {
        web.evaluateJavascript(js, null);
      }
    });
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // A cancelled picker or a result without data both give a null uri.
    Uri uri = (res == Activity.RESULT_OK && data != null) ? data.getData() : null;
    if (req == REQ_EXPORT) {
      // pendingExport is consumed once; null content means no export was waiting.
      String content = pendingExport;
      pendingExport = null;
      if (uri == null || content == null) {
        js("__fcExportResult", false, "Exportación cancelada");
        return;
      }
      // Mode "wt" truncates an existing file before the UTF-8 text is written.
      try (OutputStream os = getContentResolver().openOutputStream(uri, "wt")) {
        os.write(content.getBytes(StandardCharsets.UTF_8));
        js("__fcExportResult", true, "Archivo guardado");
      } catch (Exception e) {
        js("__fcExportResult", false, "No se pudo guardar: " + e.getMessage());
      }
    } else if (req == REQ_IMPORT) {
      if (uri == null) {
        js("__fcImportResult", false, "Importación cancelada");
        return;
      }
      try (InputStream is = getContentResolver().openInputStream(uri)) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reads in 64 KiB chunks and fails once the running total passes 20,000,000 bytes, e.g. a
        // 21 MB file fails on the chunk that crosses the limit, and the page gets the error text.
        byte[] chunk = new byte[65536];
        int n;
        long total = 0;
        while ((n = is.read(chunk)) > 0) {
          total += n;
          if (total > 20_000_000)
            throw new Exception("archivo demasiado grande");
          buf.write(chunk, 0, n);
        }
        // The whole file is decoded as UTF-8 and sent to the page as the message string.
        js("__fcImportResult", true, new String(buf.toByteArray(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        js("__fcImportResult", false, "No se pudo leer: " + e.getMessage());
      }
    }
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The WebView is created in code and later placed inside a FrameLayout root.
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(13, 17, 23));

    WebSettings s = web.getSettings();
    // JavaScript is required for the page and for the three bridges added below.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true); // localStorage para los datos de la app
    // La app local usa file:///android_asset/: se minimiza la superficie del WebView.
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setGeolocationEnabled(false);
    s.setSaveFormData(false);
    // Nunca exponer el WebView a herramientas de debug (chrome://inspect).
    WebView.setWebContentsDebuggingEnabled(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setSupportZoom(false);
    s.setTextZoom(100);

    web.setWebChromeClient(new WebChromeClient());
    // Bridges are installed before any page loads, so the page sees window.FCPRO_DATOS,
    // window.FCPRO_VOZ and window.PDP_ACCESO from its first script.
    web.addJavascriptInterface(new Datos(), "FCPRO_DATOS");
    web.addJavascriptInterface(new Voz(), "FCPRO_VOZ");
    // Access state changes reach the page through accesoEv.
    acceso = new Acceso(this, new Acceso.Aviso() {
      public void listo() { accesoEv(); }
    });
    web.addJavascriptInterface(new AccesoJs(), "PDP_ACCESO");

    // El WebView solo puede navegar dentro de la app local. Cualquier salida a la
    // web se hace vía Intent ACTION_VIEW en el navegador.
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        String u = req.getUrl().toString();
        return !u.startsWith("file:///android_asset/");
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        String u = req.getUrl().toString();
        // Permitir todo lo local y los blobs/data de la propia app;
        // bloquear cualquier recurso remoto.
        if (u.startsWith("file:///android_asset/") || u.startsWith("blob:") || u.startsWith("data:"))
          return null;
        // Every other URL gets an empty 403 response instead of a network fetch.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Bloqueado",
            null, new ByteArrayInputStream(new byte[0]));
      }
    });

    // Fondo oscuro fijo y padding de al menos las barras del sistema y el recorte de
    // la cámara (displayCutout) que reporta el dispositivo.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(13, 17, 23));
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override
      public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // Each side takes the larger of the system-bar inset and the cutout safe inset, e.g. a 24
        // px status bar under an 80 px cutout gives 80 px of top padding.
        int l = insets.getSystemWindowInsetLeft(), t = insets.getSystemWindowInsetTop(),
            r = insets.getSystemWindowInsetRight(), b = insets.getSystemWindowInsetBottom();
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
          DisplayCutout c = insets.getDisplayCutout();
          l = Math.max(l, c.getSafeInsetLeft());
          t = Math.max(t, c.getSafeInsetTop());
          r = Math.max(r, c.getSafeInsetRight());
          b = Math.max(b, c.getSafeInsetBottom());
        }
        v.setPadding(l, t, r, b);
        // Insets are returned unconsumed, so child views still receive them.
        return insets;
      }
    });
    setContentView(root);

    // Permitir el contenido junto al recorte de la cámara en los bordes cortos (Android 9+).
    if (Build.VERSION.SDK_INT >= 28)
      getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

    // The screen stays on while this activity is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Bar styling is also reapplied in onWindowFocusChanged.
    barrasOscuras();

    // After recreation, the saved WebView history is restored instead of reloading index.html.
    if (savedInstanceState != null)
      web.restoreState(savedInstanceState);
    else
      web.loadUrl("file:///android_asset/index.html");
    // Enlace de acceso — caso en frío (onNewIntent cubre el caliente)
    if (Acceso.esEnlace(getIntent())) acceso.activar(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return the new link.
    setIntent(intent);
    // A link that arrives while the activity is already running is handed to Acceso in the same
    // way as on a cold start.
    if (acceso != null && Acceso.esEnlace(intent)) acceso.activar(intent);
  }

  private void barrasOscuras() {
    // Keeps the system bars visible and only styles them dark.
    Window w = getWindow();
    // Colores sólidos oscuros para las barras del sistema.
    w.setStatusBarColor(Color.rgb(13, 17, 23));
    w.setNavigationBarColor(Color.rgb(13, 17, 23));
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController c = w.getInsetsController();
      if (c != null) {
        c.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()); // visibles
        // Passing 0 with the mask clears both light-bar flags, so the bar icons are drawn light on
        // the dark bars.
        c.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
      }
    } else {
      // Before API 30 only a stable layout is requested; the bars stay visible.
      w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Bar styling is reapplied each time the window regains focus.
    if (hasFocus)
      barrasOscuras();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Pairs with restoreState in onCreate.
    web.saveState(outState);
  }

  // Puente JS→nativo para ACCESO: window.PDP_ACCESO.{estado,verificar,abrir,actualizacion}
  public class AccesoJs {
    @JavascriptInterface
    public String estado() {
      // Runs synchronously on the WebView thread and returns what Acceso reports.
      return acceso.estado();
    }

    @JavascriptInterface
    public void verificar() {
      // verificación pedida desde la web
      ultimaVerificacion = android.os.SystemClock.elapsedRealtime();
      // The timestamp is set first; it starts the one-minute window that onResume uses for
      // re-verifying.
      acceso.verificar();
    }

    @JavascriptInterface
    public void abrir(final String url) {
      // The check runs on the calling thread before anything is posted.
      if (!Acceso.abrible(url)) return; // solo URLs que Acceso permite
      runOnUiThread(new Runnable() {
        public void run() {
          try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // BROWSABLE limits the target to activities that accept links from a browser; a
            // failure such as no app able to open the link is ignored.
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(it);
          } catch (Exception e) { }
        }
      });
    }

    @JavascriptInterface
    public String actualizacion() { return Acceso.actualizacion(MainActivity.this); }
  }

  // Puente JS→nativo: window.FCPRO_DATOS.exportar(nombre, contenido) / importar()
  public class Datos {
    @JavascriptInterface
    public void exportar(final String nombre, final String contenido) {
      runOnUiThread(new Runnable() {
        public void run() {
          // Stored before the picker opens; a second exportar before the result arrives replaces
          // the first content.
          pendingExport = contenido;
          Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          it.addCategory(Intent.CATEGORY_OPENABLE);
          // The picker is offered a JSON document named after nombre.
          it.setType("application/json");
          it.putExtra(Intent.EXTRA_TITLE, nombre);
          try {
            startActivityForResult(it, REQ_EXPORT);
          } catch (Exception e) {
            // Cleared on failure so a later result cannot write stale content.
            pendingExport = null;
            js("__fcExportResult", false, "No se pudo abrir el selector de archivos");
          }
        }
      });
    }

    @JavascriptInterface
    public void importar() {
      runOnUiThread(new Runnable() {
        public void run() {
          Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          it.addCategory(Intent.CATEGORY_OPENABLE);
          // Any file type can be picked; the content is read as UTF-8 text regardless.
          it.setType("*/*");
          try {
            startActivityForResult(it, REQ_IMPORT);
          } catch (Exception e) {
            js("__fcImportResult", false, "No se pudo abrir el selector de archivos");
          }
        }
      });
    }
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView history first and leaves the activity only when there is
    // none.
    if (web.canGoBack())
      web.goBack();
    else
      super.onBackPressed();
  }
}
