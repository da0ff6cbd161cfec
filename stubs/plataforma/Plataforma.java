/*
 * SUSTITUTO de la plataforma del proveedor (https://vendor.example) en esta máquina. Es un servidor
 * de licencias que SIEMPRE rechaza: a cualquier token responde sin acceso y sin prueba. También sirve
 * /decision-pro/version.json desde stubs/version.json. Escucha HTTPS en 127.0.0.1:443 con el
 * almacén de claves que la JVM usa como confianza (javax.net.ssl.trustStore, hecho por keytool en
 * el build); el archivo hosts del build apunta vendor.example a esta máquina. Lo arrancan las
 * pruebas y el arranque con Plataforma.iniciar().
 */
package plataforma;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Plataforma {
  /** Tokens recibidos por /verificar, en orden de llegada. */
  public static final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
  private static HttpsServer servidor = null;

  public static synchronized void iniciar() throws Exception {
    if (servidor != null) return;
    char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      ks.load(in, clave);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, clave);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.createContext("/api/app/decision-pro/verificar", Plataforma::verificar);
    s.createContext("/decision-pro/version.json", Plataforma::version);
    s.start();
    servidor = s;
  }

  private static void verificar(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) { responder(ex, 405, "{}"); return; }
    String t;
    try {
      t = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("t");
    } catch (Exception e) {
      responder(ex, 400, "{\"error\":\"se esperaba JSON con t\"}");
      return;
    }
    tokens.add(t);
    System.out.println("[plataforma] verificar t=" + t + ": sin acceso");
    // Servidor de licencias sustituto: nunca concede acceso ni prueba.
    responder(ex, 200, "{\"acceso\":false,\"ahora\":" + System.currentTimeMillis() + "}");
  }

  private static void version(HttpExchange ex) throws IOException {
    responder(ex, 200, new String(Files.readAllBytes(Paths.get("stubs", "version.json")), StandardCharsets.UTF_8));
  }

  private static void responder(HttpExchange ex, int codigo, String cuerpo) throws IOException {
    byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(codigo, b.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(b); }
  }
}
