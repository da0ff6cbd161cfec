package com.aldanix.decisionpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Verificacion del acceso contra el servidor: guarda el token de activacion y la ultima
 * respuesta en preferencias y expone el estado como JSON.
 */
public final class Acceso {

    static final String BASE = "https://vendor.example";          // plataforma (donde se paga)
    private static final String VERIFICAR = BASE + "/api/app/decision-pro/verificar";

    private static volatile String ultimaActu = null;    // ultimo JSON conocido
    private static volatile boolean buscandoActu = false; // evita lanzar 2 checks a la vez

    /**
     * Estado de ACTUALIZACION: compara el versionCode instalado con "android.versionCode" de
     * /decision-pro/version.json.
     *
     * No bloquea: la consulta corre en un hilo de fondo y la primera llamada da "{}"; despues:
     *   {instalada:int,ultima:int,version:string}
     * (ultima==0 => no hay bloque "android" publicado). Cacheado tras la primera respuesta buena.
     */
    static String actualizacion(final Context app) {
        // The result is cached only after a 200 reply. On failure it stays null, so a later call
        // tries again.
        if (ultimaActu == null && !buscandoActu) {
            buscandoActu = true;
            new Thread(new Runnable() { public void run() {
                HttpsURLConnection c = null;
                try {
                    c = (HttpsURLConnection) new URL(BASE + "/decision-pro/version.json").openConnection();
                    c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setUseCaches(false);
                    if (c.getResponseCode() == 200) {
                        InputStream in = c.getInputStream();
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096]; int n;
                        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                        JSONObject j = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
                        // puede faltar si aun no se publica
                        final JSONObject a = j.optJSONObject("android");
                        int instalada = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
                        JSONObject r = new JSONObject();
                        r.put("instalada", instalada);
                        // ultima is 0 when no "android" block is published.
                        r.put("ultima", a != null ? a.optInt("versionCode", 0) : 0);
                        r.put("version", a != null ? a.optString("version", "") : "");
                        ultimaActu = r.toString();
                    }
                } catch (Exception ignore) {
                } finally { if (c != null) c.disconnect(); buscandoActu = false; }
            }}).start();
        }
        // Until the background fetch finishes, callers get "{}".
        return ultimaActu != null ? ultimaActu : "{}";
    }

    /** Se llama cuando terminan las comprobaciones, desde un hilo de fondo. */
    public interface Aviso { void listo(); }

    // Plazo de gracia cuando no hay `hasta`: cuenta desde la ultima confirmacion del servidor.
    private static final long GRACIA_SIN_PLAZO = 30L * 24 * 3600 * 1000L;  // 30 dias

    private final Context ctx;
    private final Aviso aviso;
    private final SharedPreferences pref;
    private final String version;
    private final Object cerrojo = new Object();
    private boolean verificando = false;

    public Acceso(Context ctx, Aviso aviso) {
        // The application context is held because this object can outlive the caller's activity.
        this.ctx = ctx.getApplicationContext();
        this.aviso = aviso;
        this.pref = this.ctx.getSharedPreferences("acceso_aldanix", Context.MODE_PRIVATE);
        String v = "";
        try { v = this.ctx.getPackageManager().getPackageInfo(this.ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { /* ciego */ }
        // versionName can be null, and an empty string is sent instead.
        this.version = v == null ? "" : v;
    }

    /* ---------- HORA DE CONFIANZA ---------- */

    // "Hoy" NUNCA va por detras de la ultima hora buena conocida (hora de servidor `srv` o un
    // `visto` ya leido): retrasar el reloj del dispositivo no alarga el plazo.
    private long reloj() {
        // Today is never earlier than the last stored "visto" or server time. For example, with
        // visto = 1000 and the device clock at 900, this returns 1000, so setting the clock back
        // does not extend a deadline.
        long t = Math.max(System.currentTimeMillis(),
                          Math.max(pref.getLong("visto", 0), pref.getLong("srv", 0)));
        // Writes only when time moves forward, so repeated calls with an unchanged clock do not
        // rewrite preferences.
        if (t > pref.getLong("visto", 0)) pref.edit().putLong("visto", t).apply();
        return t;
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Hora (epoch ms) de un campo de la respuesta. 0 si no hay.
     *  Acepta NUMERO (ms) o STRING con el numero o con fecha ISO. */
    private static long leerHora(Object v) {
        // JSON null is treated like a missing field.
        if (v == null || v == JSONObject.NULL) return 0;
        if (v instanceof Number) return ((Number) v).longValue();
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) return 0;
        // A numeric string is read as epoch milliseconds before any date pattern is tried.
        try { return Long.parseLong(s); } catch (Exception ignored) {}
        // Patterns with milliseconds come first. "X" accepts "Z" or a numeric offset.
        String[] pats = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX",
                         "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pat : pats) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pat, Locale.ROOT);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s).getTime();
            } catch (Exception ignored) {}
        }
        return 0;
    }

    /* ---------- ESTADO SINCRONICO -> JSON ---------- */

    /** {"acceso":b,"hasta":iso|null,"logueado":b,"motivo":s|null,"ahora":iso}, o null si nunca se activo. */
    public String estado() {
        // Returns null until some activation has stored "activado".
        if (!pref.getBoolean("activado", false)) return null;
        try {
            long ahora = reloj();
            boolean logueado = pref.getBoolean("logueado", false) && pref.getString("t", null) != null;
            boolean acceso   = logueado && pref.getBoolean("acceso", false);
            long hasta = pref.getLong("hasta", 0);
            // GRACIA: sin plazo conocido -> vale mientras la ultima confirmacion sea reciente.
            // Con plazo -> vigente hasta que pase de `hasta`.
            if (acceso) acceso = hasta > 0 ? (hasta > ahora)
                                           : ((ahora - pref.getLong("confirmado", 0)) < GRACIA_SIN_PLAZO);
            String motivo = pref.getString("motivo", null);
            JSONObject o = new JSONObject();
            o.put("acceso", acceso);
            o.put("hasta", hasta > 0 ? iso(hasta) : JSONObject.NULL);
            o.put("logueado", logueado);
            // "motivo" is reported only while access is actually granted.
            o.put("motivo", (acceso && motivo != null) ? (Object) motivo : JSONObject.NULL);
            o.put("ahora", iso(ahora));
            return o.toString();
        } catch (Exception e) { return null; }
    }

    /* ---------- VERIFICAR CONTRA EL CLOUD (fuera del hilo UI) ---------- */

    public void verificar() {
        final String t = pref.getString("t", null);
        // Without a token no thread starts, but the caller is still notified.
        if (t == null) { aviso.listo(); return; }                    // sin token
        synchronized (cerrojo) {
            // A second call while one is running returns without notifying. The running check
            // notifies when it finishes.
            if (verificando) return;                                 // ya hay una en curso
            verificando = true;
        }
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject r = consultar(t);
                if (r != null) guardar(t, r);
            } finally {
                // SIEMPRE se libera y se avisa (pase lo que pase): que una excepcion nunca deje el
                // cerrojo tomado ni el "cargando" colgado.
                synchronized (cerrojo) { verificando = false; }
                aviso.listo();
            }
        }}, "pdp-acceso").start();
    }

    /* ---------- ACTIVACION por deep link ---------- */

    /** ¿Es un deep link padecisionpro://activar?t= ? */
    public static boolean esEnlace(Intent i) {
        Uri d = i == null ? null : i.getData();
        return d != null && "padecisionpro".equals(d.getScheme()) && "activar".equals(d.getHost());
    }

    /** Lee el token del intent, lo persiste y verifica; con token invalido avisa enseguida. */
    public void activar(Intent i) {
        String t = null;
        try { t = i.getData().getQueryParameter("t"); } catch (Exception ignored) {}
        // Accepts only 20 to 120 letters, digits, '_' or '-'. Anything else notifies the caller at
        // once and leaves stored state untouched.
        if (t == null || !t.matches("[A-Za-z0-9_-]{20,120}")) { aviso.listo(); return; }
        // Reopening the same link keeps the current access state. Only a different token clears
        // it. commit() writes synchronously, so verificar() reads the new token.
        if (!t.equals(pref.getString("t", null)))              // token nuevo: se descarta el
            pref.edit().putBoolean("activado", true).putString("t", t)   // estado anterior
                .putBoolean("logueado", false).putBoolean("acceso", false)
                .remove("hasta").remove("motivo")
                .commit();
        verificar();                                    // ya termina avisando
    }

    /* ---------- caja interna ---------- */

    /** Guarda la respuesta del CLOUD si el token sigue siendo el vigente (antirace con activar()). */
    private void guardar(String t, JSONObject r) {
        // Drops a reply for a token that activar() has since replaced, so a slow old request
        // cannot overwrite the new token's state.
        if (!t.equals(pref.getString("t", null))) return; // llego caducado; no pisa a uno nuevo
        long srv = leerHora(r.opt("ahora"));              // hora del SERVIDOR
        // Uses the later of local trusted time and the server's "ahora". That value is stored as
        // "confirmado", which starts the grace period.
        long ahora = Math.max(reloj(), srv);              // monotono: nunca retrocede
        SharedPreferences.Editor ued = pref.edit().putBoolean("activado", true)
            .putLong("srv", Math.max(pref.getLong("srv", 0), srv)).putLong("confirmado", ahora);
        // When "valido" is absent, a reply that carries "acceso" counts as valid. An explicit
        // valido=false revokes access even if "acceso" is present.
        boolean valido = r.optBoolean("valido", r.has("acceso"));
        if (!valido) {                                    // ===== REVOCADO =====
            // Revocation keeps "activado" true, so estado() still returns JSON, now with logueado
            // and acceso false.
            ued.remove("t")                               // BORRA el token
                .putBoolean("logueado", false).putBoolean("acceso", false)
                .remove("hasta").remove("motivo").apply();
            return;
        }
        boolean acceso; long hasta; String motivo;
        if (r.has("acceso")) {
            acceso = r.optBoolean("acceso", false);
            hasta = leerHora(r.opt("hasta"));
            motivo = r.isNull("motivo") ? null : r.optString("motivo", null);
        } else {                                          // formato sin `acceso`
            boolean comprado = r.optBoolean("comprado", false);
            long pruebaHasta = leerHora(r.opt("pruebaHasta"));
            // Trial access is decided against trusted time, not the raw device clock.
            acceso = comprado || pruebaHasta > ahora;
            // A purchase stores hasta = 0, so estado() applies the 30-day grace from "confirmado"
            // instead of a fixed date.
            hasta = comprado ? 0 : pruebaHasta;
            motivo = comprado ? "suscripcion" : (acceso ? "prueba" : null);
        }
        // "logueado" defaults to true when the reply omits it.
        ued.putBoolean("logueado", r.optBoolean("logueado", true))
            .putBoolean("acceso", acceso).putLong("hasta", hasta);
        if (motivo != null) ued.putString("motivo", motivo);
        else                ued.remove("motivo");
        ued.apply();
    }

    /** Consulta al cloud. null ante cualquier fallo o si la respuesta no trae `valido` ni `acceso`. */
    private JSONObject consultar(String t) {
        HttpsURLConnection c = null;
        try {
            URL u = new URL(VERIFICAR);
            c = (HttpsURLConnection) u.openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setUseCaches(false);
            // Redirects are not followed. A 3xx reply is not 200, so the call yields null.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Content-Type", "application/json");

            JSONObject body = new JSONObject();
            body.put("t", t); body.put("version", version); body.put("proto", 2);
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = c.getOutputStream(); os.write(b); os.close();

            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024]; int n;
            // respuesta acotada: se deja de leer al llegar a 8 KB
            while ((n = in.read(buf)) > 0) { if (bo.size() >= 8192) break; bo.write(buf, 0, n); }
            in.close();
            JSONObject r = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
            // Replies with neither key yield null, so guardar() never sees them.
            if (r.has("valido") || r.has("acceso")) return r;
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /* ---------- URLs QUE SI SE ABREN FUERA ---------- */

    /** Acepta SOLO https://vendor.example/... ; cualquier otro se ignora. */
    public static boolean abrible(String url) {
        // Both checks must pass: the text prefix, and the parsed scheme and host with no user info
        // and no explicit port.
        if (url == null || !url.startsWith(BASE + "/")) return false;
        try {
            Uri u = Uri.parse(url);
            return "https".equals(u.getScheme())
                && "vendor.example".equals(u.getHost())
                && u.getUserInfo() == null
                && u.getPort() == -1;
        } catch (Exception e) { return false; }
    }
}
