/*
 * Drives speech recognition as a state machine. It walks an ordered list of recognizer options and
 * talks to the phone only through the Reco, Fabrica, Plan, Salida and Reloj callbacks. Public
 * commands (iniciar, unaVez, pausar, reanudar, detener) and the recognizer's callbacks (onListo,
 * onResultado, onError and the rest) all change the same fields: the current index, the live
 * recognizer, the flags and a generation counter. Every start goes through arrancar, which
 * schedules a task that runs only if no later command has bumped the generation. Every change is
 * reported as a type-plus-JSON event through Salida.
 */
package com.aldanix.decisionpro;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Máquina de estados del reconocimiento de voz. Pura Java: el acceso al
 * SpeechRecognizer de Android vive del otro lado de la interfaz Reco.
 *
 * — Orden de motores: del dispositivo (offline) → del sistema sin conexión.
 *   El motor EN LÍNEA de Google solo entra si el usuario lo autorizó.
 * — El MODO CONTINUO relanza solo tras un resultado o un error; si el
 *   reconocedor no avisa que está listo en 5 s, se recrea.
 * — Errores de red con un motor sin conexión, o de idioma ⇒ se pasa al siguiente.
 * — Los resultados se ignoran si PA Poker Decision PRO está hablando (pausa) o si se apagó.
 * — Otros errores (client / busy / too_many / desconocidos): hasta 4 reintentos,
 *   después se pasa al siguiente motor.
 */
public final class VozMotor {

    /** Un motor a probar: "dispositivo" o "sistema" (+si acepta red). */
    public static final class Opcion {
        public final String motor;
        public final String idioma;
        public final boolean sinConexion;
        /**
         * The device option is always built with sinConexion true, so only a "sistema" option can
         * be online.
         */
        public Opcion(String m, String i, boolean sc) { motor = m; idioma = i; sinConexion = sc; }
        public String nombre() {
            if (motor.equals("dispositivo")) return "en el teléfono";
            // Any motor value other than "dispositivo" is treated as the system recognizer.
            return sinConexion ? "del sistema, sin conexión" : "del sistema, EN LÍNEA (Google)";
        }
        public String json() {
            // motor and idioma are inserted without q(), so this JSON stays valid only while they
            // hold no quotes or control characters.
            return "{\"motor\":\"" + motor + "\",\"idioma\":\"" + idioma + "\"," +
                "\"sinConexion\":" + sinConexion + ",\"nombre\":" + q(nombre()) + "}";
        }
    }

    /** Lo que la máquina pide al teléfono. */
    public interface Reco {
        /**
         * Starts one listening round; when it returns, the watchdog in iniciarReco begins
         * counting.
         */
        void escuchar(Opcion opcion);
        void cancelar();
        void destruir();
    }

    /** Fábrica de reconocedores. */
    public interface Fabrica {
        /**
         * A thrown exception counts as "engine unavailable" and moves to the next option instead
         * of failing the whole machine.
         */
        Reco crear(Opcion opcion, VozMotor motor) throws Exception;
    }

    /** Programador de tareas: ms corridos ⇒ callback. */
    public interface Plan {
        void despues(long ms, Runnable tarea);
    }

    /** Destino de los eventos (tipo + JSON). */
    public interface Salida {
        void evento(String tipo, String json);
    }

    /** Reloj en milisegundos. */
    public interface Reloj {
        long ms();
    }

    /** Códigos SpeechRecognizer.ERROR_*. */
    public static final int E_NETWORK = 2, E_AUDIO = 3, E_SERVER = 4,
        E_CLIENT = 5, E_SPEECH_TIMEOUT = 6, E_NO_MATCH = 7, E_BUSY = 8,
        E_PERMISSIONS = 9, E_TOO_MANY = 10, E_NETWORK_TIMEOUT = 1,
        E_SERVER_DISCONNECTED = 11, E_LANG_NOT_SUPPORTED = 12,
        E_LANG_UNAVAILABLE = 13, E_CANNOT_CHECK = 14,
        E_CANNOT_LISTEN_DOWNLOAD = 15;

    /**
     * Turns an error code into a Spanish message for logs and events; unknown codes become "error
     * " plus the number, for example "error 99".
     */
    public static String explicar(int c) {
        switch (c) {
            case E_NETWORK: return "error de red (sin conexión o sin el idioma descargado)";
            case E_NO_MATCH: return "no se entendió lo dicho";
            case E_SPEECH_TIMEOUT: return "no se escuchó habla";
            case E_PERMISSIONS: return "falta el permiso de micrófono (Ajustes → Apps → PA Poker Decision PRO → Permisos)";
            case E_AUDIO: return "error al grabar audio: otra app puede estar usando el micrófono";
            case E_BUSY: return "el reconocedor estaba ocupado";
            case E_CLIENT: return "el reconocedor no respondió";
            case E_SERVER: return "error del servicio de reconocimiento";
            case E_NETWORK_TIMEOUT: return "se agotó el tiempo de red";
            case E_TOO_MANY: return "demasiados pedidos seguidos";
            case E_SERVER_DISCONNECTED: return "se desconectó el servicio de reconocimiento";
            case E_LANG_NOT_SUPPORTED: return "el idioma español no está soportado por este reconocedor";
            case E_LANG_UNAVAILABLE: return "el idioma español no está descargado en el teléfono";
            case E_CANNOT_CHECK: return "no se pudo verificar el idioma";
            default: return "error " + c;
        }
    }

    private final Fabrica fabrica;
    private final Plan plan;
    private final Salida salida;
    /**
     * Read by log to timestamp each line relative to t0.
     */
    private Reloj reloj;

    /**
     * Ordered fallback list built by configurar; ix points at the option in use and reaches
     * escalera.size() once every option has failed.
     */
    private final List<Opcion> escalera = new ArrayList<>();
    private int ix = 0;
    private Reco reco = null;
    private Opcion actual = null;
    /**
     * esperandoListo is true from escuchar until onListo, a result or an error; the 5-second
     * watchdog acts only while it is still true.
     */
    private boolean activo = false, continuo = true, pausado = false, esperandoListo = false;
    /**
     * generacion invalidates scheduled tasks. erroresSeguidos counts failures in a row for the
     * current engine and resets on speech start, result or engine change. reinicios only grows and
     * is shown in diagnostico.
     */
    private int generacion = 0, erroresSeguidos = 0, reinicios = 0;
    /**
     * pidioEnLinea records whether the last sin-motor event asked the user to allow online
     * recognition.
     */
    private boolean enLineaPermitida = false, pidioEnLinea = false;
    /**
     * Bounded in-memory log, capped at 200 lines by log().
     */
    private final List<String> registro = new ArrayList<>();
    private String estado = "detenido";
    private long t0 = 0;

    public VozMotor(Fabrica f, Plan p, Salida s, Reloj r) {
        fabrica = f; plan = p; salida = s; reloj = r;
        // Log timestamps count from here, so the first line reads about "0.0 s".
        t0 = reloj.ms();
    }

    /** Arma el orden de motores. */
    public void configurar(String motorDispositivo, boolean enLineaPermitida) {
        // Resetting ix means the next start begins again at the first option, even after earlier
        // engines failed.
        escalera.clear();
        ix = 0;
        this.enLineaPermitida = enLineaPermitida;
        if (motorDispositivo != null) escalera.add(new Opcion("dispositivo", motorDispositivo, true));
        escalera.add(new Opcion("sistema", "es-AR", true));
        if (enLineaPermitida) escalera.add(new Opcion("sistema", "es-AR", false));
        // Example: configurar(null, false) leaves a single engine, the offline system one; with a
        // device name and online allowed there are three.
        log("configurado: " + escalera.size() + " motor(es): " + nombres());
    }

    private String nombres() {
        StringBuilder sb = new StringBuilder();
        for (Opcion o : escalera) {
            if (sb.length() > 0) sb.append(" → ");
            sb.append(o.nombre()).append(" [").append(o.idioma).append("]");
        }
        return sb.toString();
    }

    public void iniciar(boolean continuo) {
        this.continuo = continuo; activo = true; pausado = false;
        erroresSeguidos = 0;
        // Unlike unaVez, this also clears the failure count, so a new continuous session gets the
        // full four retries.
        arrancar(0);
    }

    public void detener() {
        // Bumping the generation makes any pending arrancar or watchdog task return without
        // acting.
        activo = false; pausado = false; generacion++;
        cancelarReco();
        setEstado("detenido", null);
    }

    /** El coach va a hablar: soltar el micrófono sin matar el motor. */
    public void pausar() {
        if (!activo) return;
        // The generation bump drops pending starts; onResultado and falla also ignore events while
        // pausado is set.
        pausado = true; generacion++;
        cancelarReco();
        setEstado("pausa", null);
    }

    /**
     * Waits 150 ms before the microphone reopens after speech output.
     */
    public void reanudar() { reanudar(150); }

    public void reanudar(long ms) {
        if (!activo || !pausado) return;
        pausado = false;
        arrancar(ms);
    }

    /** Pulsación única (clic): una escucha, sin continuo. */
    public void unaVez() {
        activo = true; continuo = false; pausado = false;
        // erroresSeguidos is not reset here, so earlier failures still count toward the limit of
        // four.
        arrancar(0);
    }

    public boolean activo() { return activo; }
    /**
     * Lets the phone side drop callbacks from a recognizer that has already been replaced or
     * destroyed; null is never current.
     */
    public boolean esActual(Reco r) { return r != null && r == reco; }

    public String estado() { return estado; }
    public Opcion actual() { return actual; }

    // ──────────────────────────────────────────────────────────────────
    // Arranque / runtime
    // ──────────────────────────────────────────────────────────────────

    private void arrancar(long demora) {
        // Capturing the new generation means only the most recently scheduled start can run; older
        // ones see a mismatch and return.
        final int gen = ++generacion;
        plan.despues(demora, new Runnable() {
            @Override public void run() {
                if (gen != generacion || !activo || pausado) return;
                iniciarReco(gen);
            }
        });
    }

    private void iniciarReco(final int gen) {
        if (ix >= escalera.size()) { sinMotor(); return; }
        Opcion op = escalera.get(ix);
        try {
            // The existing recognizer is reused when the option is unchanged; otherwise the old
            // one is destroyed before a new one is created.
            if (reco == null || actual == null || !mismo(actual, op)) {
                destruirReco();
                reco = fabrica.crear(op, this);
                actual = op;
                log("reconocedor creado: " + op.nombre() + " [" + op.idioma + "]");
            }
            esperandoListo = true;
            setEstado("iniciando", null);
            reco.escuchar(op);
            // Watchdog: si el reconocedor no avisa que está listo en 5 s, se recrea.
            plan.despues(5000, new Runnable() {
                @Override public void run() {
                    // The watchdog skips if a newer round started, onListo already arrived, or the
                    // machine was stopped or paused. In that case it does not fire an error late.
                    if (gen != generacion || !esperandoListo || !activo || pausado) return;
                    log("el reconocedor no respondió en 5 s: se recrea");
                    // E_CLIENT lands in the generic retry branch of falla, which destroys the
                    // recognizer so the next round creates a fresh one.
                    falla(E_CLIENT, true);
                }
            });
        } catch (Exception e) {
            log("no se pudo crear el reconocedor " + op.nombre() + ": " + e.getMessage());
            siguienteMotor("no se pudo crear (" + e.getMessage() + ")");
        }
    }

    private static boolean mismo(Opcion a, Opcion b) {
        // Compares field by field, because a freshly built Opcion from configurar is a different
        // object from the one in actual.
        return a.motor.equals(b.motor) && a.idioma.equals(b.idioma) && a.sinConexion == b.sinConexion;
    }

    private void cancelarReco() {
        // Exceptions from the phone side are swallowed so that stopping or pausing always finishes
        // clearing state.
        if (reco != null) { try { reco.cancelar(); } catch (Exception ignorar) {} }
        esperandoListo = false;
    }

    private void destruirReco() {
        if (reco != null) { try { reco.destruir(); } catch (Exception ignorar) {} }
        reco = null; actual = null;
    }

    private void siguienteMotor(String motivo) {
        destruirReco();
        // Moving on clears the retry count and announces the new engine with a "motor" event
        // before it starts 300 ms later.
        ix++;
        if (ix < escalera.size()) {
            log("se pasa al motor " + escalera.get(ix).nombre() + " (" + motivo + ")");
            salida.evento("motor", escalera.get(ix).json());
            erroresSeguidos = 0;
            arrancar(300);
        } else {
            sinMotor();
        }
    }

    /**
     * Ends the session with one "error" event whose necesitaEnLinea flag tells the UI whether
     * allowing online recognition could help.
     */
    private void sinMotor() {
        // After this, only iniciar or unaVez restart recognition, from the first engine.
        // configurar alone does not.
        activo = false; ix = 0;
        setEstado("error", null);
        String consejo;
        if (!enLineaPermitida) {
            consejo = "Tu teléfono no tiene el español disponible para reconocer voz SIN CONEXIÓN"
                + ". Opciones: descargar «Español» en Ajustes → Sistema → Idioma → "
                + "Reconocimiento de voz sin conexión, o autorizar el reconocimiento EN LÍNEA de "
                + "Google (el audio sale del teléfono).";
            pidioEnLinea = true;
        } else {
            consejo = "Android no pudo reconocer voz con ningún motor. Revisá que el micrófono "
                + "funcione y que la app «Google» (Reconocimiento de voz) esté actualizada.";
            pidioEnLinea = false;
        }
        salida.evento("error", "{\"codigo\":\"sin-motor\",\"necesitaEnLinea\":" + pidioEnLinea
            + ",\"mensaje\":" + q(consejo) + "}");
        log("sin motor disponible: " + consejo);
    }

    // ──────────────────────────────────────────────────────────────────
    // Eventos desde el teléfono
    // ──────────────────────────────────────────────────────────────────

    public void onListo() {
        // onListo, onInicioHabla, onFinHabla and onParcial only act while the machine is active
        // and not paused, so callbacks that arrive late after detener or pausar change nothing.
        if (!vale()) return;
        esperandoListo = false;
        setEstado("escuchando", null);
    }

    public void onInicioHabla() {
        if (!vale()) return;
        erroresSeguidos = 0;
        setEstado("oyendo", null);
    }

    /** Nivel de voz (rmsdB) para el medidor. */
    public void onNivel(float rmsDb) {
        // Levels are forwarded without checking vale(), so the meter keeps receiving values while
        // the machine is paused or stopped.
        salida.evento("nivel", String.format(Locale.ROOT, "{\"rms\":%.1f}", rmsDb));
    }

    public void onFinHabla() {
        if (!vale()) return;
        setEstado("procesando", null);
    }

    public void onParcial(String texto) {
        if (!vale()) return;
        if (texto != null && !texto.trim().isEmpty())
            salida.evento("parcial", "{\"texto\":" + q(texto) + "}");
    }

    /**
     * A confidence of -1 means "not reported"; it shows up in the event as "-1.000".
     */
    public void onResultado(String texto) { onResultado(texto, -1f); }
    public void onResultado(String texto, float confianza) {
        onResultado(texto, confianza, null);
    }

    /** Resultado con las transcripciones alternativas: se mandan todas las
     *  que no estén vacías. */
    public void onResultado(String texto, float confianza, List<String> alternativas) {
        // Results that arrive while paused or stopped are dropped and do not schedule a new round.
        if (!vale()) { log("resultado ignorado (PA Poker Decision PRO estaba hablando o la voz apagada)"); return; }
        erroresSeguidos = 0;
        esperandoListo = false;
        StringBuilder alts = new StringBuilder("[");
        if (alternativas != null) for (String a : alternativas) {
            if (a == null || a.trim().isEmpty()) continue;
            if (alts.length() > 1) alts.append(',');
            alts.append(q(a));
        }
        alts.append(']');
        if (texto != null && !texto.trim().isEmpty()) {
            // The "+N alternativas" count is the list size minus one, including blank entries that
            // were left out of the JSON array.
            log("reconocido: «" + texto + "»" + (alternativas != null && alternativas.size() > 1
                ? " (+" + (alternativas.size() - 1) + " alternativas)" : ""));
            salida.evento("resultado", "{\"texto\":" + q(texto)
                + ",\"confianza\":" + String.format(Locale.ROOT, "%.3f", confianza)
                + ",\"alternativas\":" + alts
                + ",\"motor\":" + (actual != null ? actual.json() : "null") + "}");
        } else {
            log("resultado vacío");
        }
        // Even an empty result leads to the next round: it restarts in continuous mode and stops
        // in single-shot mode.
        siguienteRonda(300);
    }

    public void onError(int code) { falla(code, false); }

    private void falla(int code, boolean recrear) {
        esperandoListo = false;
        if (!activo || pausado) return;           // el coach habla: no importa
        String que = explicar(code);
        log("error " + code + " (" + que + ")" + (actual != null ? " con " + actual.nombre() : ""));

        // Errores de red/servidor: un motor sin conexión pasa al siguiente.
        if (code == E_NETWORK || code == E_NETWORK_TIMEOUT || code == E_SERVER
            || code == E_SERVER_DISCONNECTED) {
            // Network or server trouble on an offline engine means the language pack or service is
            // missing, so retrying the same engine would not help.
            if (actual != null && (actual.sinConexion || actual.motor.equals("dispositivo"))) {
                siguienteMotor(que);
                return;
            }
            salida.evento("error", "{\"codigo\":" + code + ",\"mensaje\":" + q(que) + "}");
            erroresSeguidos++;
            // On the online engine, four such errors in a row stop the machine without trying any
            // further engine, because the online one is last in the list.
            if (erroresSeguidos >= 4) { activo = false; setEstado("error", null); return; }
            siguienteRonda(2000);
            return;
        }
        if (code == E_SPEECH_TIMEOUT || code == E_NO_MATCH) {
            // no se oyó/entendió nada: ofrecer otro más (en continuo)
            salida.evento("aviso", "{\"codigo\":" + code + ",\"mensaje\":"
                + q(code == E_NO_MATCH ? "No te entendí" : "No escuché nada") + "}");
            // No-speech and no-match errors are normal silence. They do not count toward the retry
            // limit, and in single-shot mode siguienteRonda simply stops.
            siguienteRonda(250);
            return;
        }
        if (code == E_AUDIO || code == E_PERMISSIONS) {
            // sin micrófono no hay nada que reintentar
            activo = false; setEstado("error", null);
            salida.evento("error", "{\"codigo\":" + code + ",\"mensaje\":" + q(que) + "}");
            return;
        }
        if (code == E_LANG_NOT_SUPPORTED || code == E_LANG_UNAVAILABLE || code == E_CANNOT_CHECK) {
            siguienteMotor(que);
            return;
        }
        // client / busy / desconocido / too_many: recrear y reintentar; a la
        // cuarta vez seguida se pasa al siguiente motor.
        erroresSeguidos++;
        reinicios++;
        // The fourth failure in a row switches engines instead of retrying.
        if (erroresSeguidos >= 4) { siguienteMotor(que + " repetido"); return; }
        destruirReco();
        setEstado("reintentando", null);
        // Back-off grows with each failure: 400 ms after the first, 800 ms after the second, 1200
        // ms after the third; "too many requests" always waits 2000 ms.
        long demora = code == E_TOO_MANY ? 2000 : erroresSeguidos * 400L;
        arrancar(demora);
    }

    private boolean vale() {
        return activo && !pausado;
    }

    private void siguienteRonda(long demora) {
        if (!activo) return;
        // Single-shot sessions end after one round, whether it produced a result, silence or a
        // network retry.
        if (!continuo) { activo = false; setEstado("detenido", null); return; }
        arrancar(demora);
    }

    private void setEstado(String e, String x) {
        estado = e;
        // Every state change also carries the current engine, or null after destruirReco.
        salida.evento("estado", "{\"estado\":\"" + e + "\",\"motor\":"
            + (actual != null ? actual.json() : "null") + "}");
    }

    private void log(String linea) {
        // Example: 1234 ms after construction the prefix is "   1.2 s".
        String t = String.format(Locale.ROOT, "%6.1f s  %s", (reloj.ms() - t0) / 1000.0, linea);
        registro.add(t);
        // Drops the oldest line so the log never holds more than 200 entries.
        if (registro.size() > 200) registro.remove(0);
        salida.evento("log", "{\"linea\":" + q(t) + "}");
    }

    /** Volcado del estado y del registro. */
    public String diagnostico() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"estado\":\"").append(estado).append("\",\"activo\":").append(activo)
          .append(",\"continuo\":").append(continuo).append(",\"motor\":")
          .append(actual != null ? actual.json() : "null")
          .append(",\"escalera\":").append(q(nombres()))
          .append(",\"reinicios\":").append(reinicios)
          .append(",\"enLineaPermitida\":").append(enLineaPermitida)
          .append(",\"registro\":[");
        for (int i = 0; i < registro.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(q(registro.get(i)));
        }
        return sb.append("]}").toString();
    }

    /**
     * Builds a JSON string literal. It escapes quotes and backslashes, writes newline as \n and
     * turns other control characters such as tab into a space. A null argument throws a
     * NullPointerException when toCharArray is called.
     */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 32) sb.append(' ');
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
