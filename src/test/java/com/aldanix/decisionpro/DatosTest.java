/*
 * Tests the FCPRO_DATOS bridge's export and import through the document picker. Each test calls
 * the bridge, then elegir answers the pending picker request with a file or a cancellation and
 * waits for background work. The test checks the request's action and the result callback, which
 * is always the last line of JavaScript sent.
 */
package com.aldanix.decisionpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraWebView.class)
public class DatosTest {
  private MainActivity a;
  private MainActivity.Datos datos;

  @Before
  public void antes() {
    SombraWebView.enviados.clear();
    // The default intent from buildActivity is enough here; only the bridge and the picker
    // requests matter.
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    datos = (MainActivity.Datos) shadowOf(Arranque.web(a)).getJavascriptInterface("FCPRO_DATOS");
  }

  /** El selector abierto devuelve este archivo, o se cancela con null. */
  private Intent elegir(File f) throws Exception {
    ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
    shadowOf(a).receiveResult(pedido.intent, f != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
        f != null ? new Intent().setData(Uri.fromFile(f)) : null);
    Arranque.esperar();
    return pedido.intent;
  }

  /**
   * Throws if nothing was sent yet, so each call must follow a bridge result.
   */
  private static String ultimo() {
    return SombraWebView.enviados.get(SombraWebView.enviados.size() - 1);
  }

  @Test
  public void exportarEscribeElArchivoElegido() throws Exception {
    File f = File.createTempFile("datos", ".json");
    // The old content is longer than the new JSON, so the exact-equality check below fails if
    // export leaves a leftover tail instead of replacing the file. The ♠ checks that the text is
    // written as UTF-8.
    Files.write(f.toPath(), "un contenido viejo y más largo que el nuevo".getBytes(StandardCharsets.UTF_8));
    datos.exportar("datos.json", "{\"mano\":\"A♠\"}");
    Intent it = elegir(f);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, it.getAction());
    assertEquals("application/json", it.getType());
    assertEquals("datos.json", it.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("{\"mano\":\"A♠\"}", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    assertEquals("window.__fcExportResult && window.__fcExportResult(true,\"Archivo guardado\")", ultimo());

    datos.exportar("datos.json", "{}");
    elegir(null);
    assertEquals("window.__fcExportResult && window.__fcExportResult(false,\"Exportación cancelada\")", ultimo());
  }

  @Test
  public void importarLeeElArchivoElegido() throws Exception {
    File f = File.createTempFile("datos", ".json");
    Files.write(f.toPath(), "{\"idioma\":\"es\",\"ñ\":1}".getBytes(StandardCharsets.UTF_8));
    datos.importar();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, elegir(f).getAction());
    // The imported JSON comes back inside a JavaScript string literal, with its quotes escaped and
    // ñ kept as is.
    assertEquals("window.__fcImportResult && window.__fcImportResult(true,\"{\\\"idioma\\\":\\\"es\\\",\\\"ñ\\\":1}\")", ultimo());

    datos.importar();
    elegir(null);
    assertEquals("window.__fcImportResult && window.__fcImportResult(false,\"Importación cancelada\")", ultimo());

    try (RandomAccessFile grande = new RandomAccessFile(f, "rw")) {
      // Extends the same file to 20,000,001 bytes, which import rejects with the too-large message
      // instead of reading it.
      grande.setLength(20_000_001);
    }
    datos.importar();
    elegir(f);
    assertTrue(ultimo().endsWith("(false,\"No se pudo leer: archivo demasiado grande\")"));
  }
}
