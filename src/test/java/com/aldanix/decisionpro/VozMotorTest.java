/*
 * Tests VozMotor's rules on the plain JVM with fake collaborators and a virtual clock. The factory
 * records every Opcion it is asked for and returns a Reco that only counts escuchar calls. The
 * scheduler stores each task with its due time, the emitter logs events as "type json" strings,
 * and the clock reads ahora. pasar then runs due tasks in time order, so retries and timeouts are
 * deterministic.
 */
package com.aldanix.decisionpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Las reglas de VozMotor, con sus interfaces llenadas por la prueba: sin Android. */
public class VozMotorTest {
  private final List<String> eventos = new ArrayList<>();
  private final List<VozMotor.Opcion> creados = new ArrayList<>();
  /**
   * Each entry is {due time in ms, Runnable}; entries are removed only when run.
   */
  private final List<Object[]> tareas = new ArrayList<>();
  private long ahora = 0;
  private int escuchas = 0;
  /**
   * m is built once per test instance, so repeated arrancar calls in a test restart the same
   * engine, and creados keeps growing across restarts.
   */
  private final VozMotor m = new VozMotor((o, motor) -> {
    creados.add(o);
    return new VozMotor.Reco() {
      public void escuchar(VozMotor.Opcion op) { escuchas++; }
      public void cancelar() {}
      public void destruir() {}
    };
  }, (ms, r) -> tareas.add(new Object[] { ahora + ms, r }), (t, j) -> eventos.add(t + " " + j), () -> ahora);

  /** Pasa el tiempo y corre, en orden, las tareas que vencen. */
  private void pasar(long ms) {
    long fin = ahora + ms;
    // Runs tasks due no later than fin, earliest first, setting ahora to each task's due time; a
    // task scheduled while running is also picked up if it falls due before fin. For example,
    // pasar(300) with a task due at 250 runs it with ahora = 250 and then ends at 300.
    for (Object[] t = proxima(fin); t != null; t = proxima(fin)) {
      tareas.remove(t);
      ahora = (long) t[0];
      ((Runnable) t[1]).run();
    }
    ahora = fin;
  }

  private Object[] proxima(long fin) {
    Object[] p = null;
    // Strict < keeps the task added first when two are due at the same time.
    for (Object[] t : tareas) if ((long) t[0] <= fin && (p == null || (long) t[0] < (long) p[0])) p = t;
    return p;
  }

  private long cuantos(String prefijo) {
    return eventos.stream().filter(e -> e.startsWith(prefijo)).count();
  }

  private String ultimo(String tipo) {
    String u = null;
    for (String e : eventos) if (e.startsWith(tipo + " ")) u = e;
    return u;
  }

  private void arrancar(String dispositivo, boolean enLinea) {
    m.configurar(dispositivo, enLinea);
    m.iniciar(true);
    // pasar(0) runs only the tasks already due, such as the first recognizer creation.
    pasar(0);
  }

  @Test
  public void laEscaleraPasaDeMotorConErroresDeRedYElEnLineaReintentaHastaLaCuarta() {
    arrancar("es-419", true);
    m.onError(VozMotor.E_NETWORK);
    pasar(300);
    m.onError(VozMotor.E_SERVER);
    pasar(300);
    // A network error moves from the device engine to the system engine online, and a server error
    // then moves to the same engine offline: three options created, two motor events.
    assertEquals(Arrays.asList("dispositivo es-419 true", "sistema es-AR true", "sistema es-AR false"), nombres());
    assertEquals(2, cuantos("motor "));
    for (int i = 0; i < 4; i++) {
      m.onError(VozMotor.E_NETWORK);
      pasar(2000);
    }
    // Four network errors on the last engine each produce an error event with code 2. After the
    // fourth, the engine is inactive in state error with no new recognizer, and escuchar has been
    // called six times in all.
    assertEquals(4, cuantos("error {\"codigo\":2,"));
    assertEquals(6, escuchas);
    assertFalse(m.activo());
    assertEquals("error", m.estado());
    assertEquals(3, creados.size());
  }

  private List<String> nombres() {
    List<String> n = new ArrayList<>();
    for (VozMotor.Opcion o : creados) n.add(o.motor + " " + o.idioma + " " + o.sinConexion);
    return n;
  }

  @Test
  public void silencioONoEntendidoAvisanYSoloElContinuoSigue() {
    arrancar(null, false);
    m.onError(VozMotor.E_NO_MATCH);
    // No match reports the not-understood notice and keeps listening, so escuchar reaches 2. After
    // unaVez, a speech timeout reports silence and stops in detenido.
    pasar(250);
    assertTrue(ultimo("aviso").contains("No te entendí"));
    assertTrue(m.activo());
    assertEquals(2, escuchas);
    m.unaVez();
    pasar(0);
    m.onError(VozMotor.E_SPEECH_TIMEOUT);
    pasar(250);
    assertTrue(ultimo("aviso").contains("No escuché nada"));
    assertFalse(m.activo());
    assertEquals("detenido", m.estado());
    assertEquals(3, escuchas);
  }

  @Test
  public void sinAudioOSinPermisoSeDetiene() {
    // The same engine is restarted for each code. Six seconds pass with no new escuchar, because
    // audio and permission errors stop without retrying.
    for (int codigo : new int[] { VozMotor.E_AUDIO, VozMotor.E_PERMISSIONS }) {
      arrancar(null, false);
      int antes = escuchas;
      m.onError(codigo);
      pasar(6000);
      assertFalse(m.activo());
      assertEquals("error", m.estado());
      assertTrue(ultimo("error").startsWith("error {\"codigo\":" + codigo + ","));
      assertEquals(antes, escuchas);
    }
  }

  @Test
  public void idiomaPasaDeMotorYOcupadoReintentaHastaLaCuarta() {
    arrancar("es-ES", false);
    m.onError(VozMotor.E_LANG_UNAVAILABLE);
    pasar(300);
    assertEquals("sistema", creados.get(1).motor);
    // After the restart, creados index 2 is the new start and indices 3 to 5 are the three
    // retries. All stay on the device engine while three reintentando states are emitted, and the
    // fourth busy error switches to the system engine at index 6.
    arrancar("es-ES", false);
    for (int i = 0; i < 3; i++) {
      m.onError(i == 0 ? VozMotor.E_CLIENT : VozMotor.E_BUSY);
      pasar(1200);
    }
    assertEquals(3, cuantos("estado {\"estado\":\"reintentando\""));
    assertEquals(Arrays.asList("dispositivo", "dispositivo", "dispositivo", "dispositivo"),
        Arrays.asList(creados.get(2).motor, creados.get(3).motor, creados.get(4).motor, creados.get(5).motor));
    m.onError(VozMotor.E_BUSY);
    pasar(300);
    assertEquals("sistema", creados.get(6).motor);
  }

  @Test
  public void unReconocedorQueNoAvisaQueEstaListoEn5sSeRecrea() {
    arrancar(null, false);
    m.onListo();
    // After onListo, five seconds pass without a recreation. After the empty result, more than
    // five seconds without a ready signal create a second recognizer, for a total of three
    // escuchar calls.
    pasar(5000);
    assertEquals(1, creados.size());
    m.onResultado("", -1f);
    pasar(300);
    pasar(5400);
    assertEquals(2, creados.size());
    assertEquals(3, escuchas);
  }

  @Test
  public void losResultadosEnPausaOTrasDetenerSeIgnoran() {
    arrancar(null, false);
    m.pausar();
    m.onResultado("mi propia voz", 0.9f);
    m.reanudar();
    pasar(150);
    // The result during the pause is dropped. Here the blank alternative is left out, the
    // confidence is printed with three decimals, and the result after detener is dropped too,
    // leaving one resultado event.
    m.onResultado("subo", 0.5f, Arrays.asList("subo", " ", "sube"));
    assertTrue(ultimo("resultado").startsWith(
        "resultado {\"texto\":\"subo\",\"confianza\":0.500,\"alternativas\":[\"subo\",\"sube\"],\"motor\":{\"motor\":\"sistema\""));
    m.detener();
    m.onResultado("tarde", 0.9f);
    assertEquals(1, cuantos("resultado "));
  }

  @Test
  public void sinMasMotoresSeOfreceElEnLineaSoloSiNoEstabaAutorizadoYIniciarVuelveAlPrimero() {
    arrancar(null, false);
    m.onError(VozMotor.E_NETWORK);
    // Without online permission, running out of engines reports sin-motor with necesitaEnLinea
    // true. With permission already given, the same end reports false.
    assertTrue(ultimo("error").contains("\"codigo\":\"sin-motor\",\"necesitaEnLinea\":true"));
    arrancar(null, true);
    m.onError(VozMotor.E_NETWORK);
    pasar(300);
    m.onError(VozMotor.E_LANG_NOT_SUPPORTED);
    assertTrue(ultimo("error").contains("\"codigo\":\"sin-motor\",\"necesitaEnLinea\":false"));
    assertFalse(m.activo());
    m.iniciar(true);
    pasar(0);
    assertEquals("iniciando", m.estado());
    // Index 3 is the option created by the new iniciar: it goes back to the first option for no
    // device language, the online system engine in es-AR.
    assertEquals("sistema es-AR true", nombres().get(3));
  }
}
