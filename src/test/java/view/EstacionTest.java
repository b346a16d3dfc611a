/*
 * Tests the whole station end to end. Each test writes converter volts to a temporary properties
 * file that the stub converters read. The program is started once through Principal.main, and the
 * tests check the Manual labels, Principal's fields and the MariaDB resultados table. All tests
 * share one reading thread and one pair of windows. So each test writes the full channel set it
 * needs, then polls, with a 20 s limit, until the labels reflect it.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.ads1115;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Los trabajos de la estacion, con un solo hilo de lectura iniciado por Principal.main sobre los
 * convertidores de stubs/ y MariaDB.
 */
class EstacionTest {
    static Path canales;
    static Principal principal;
    static ads1115 ads;
    static final Manual manual = Manual.getInstance();

    @BeforeAll
    static void arrancar() throws Exception {
        canales = Files.createTempFile("canales", ".properties");
        // Must be set before main starts reading, because the stub takes the file path from this
        // property on every conversion.
        System.setProperty("canales", canales.toString());
        voltios("0x48.01=0", "0x48.23=0", "0x49.01=0", "0x49.23=0", "0x4A.01=0", "0x4A.23=0", "0x4B.01=0", "0x4B.23=0");
        Principal.main(new String[0]);
        // main does not return its window, so the test picks it from the open frames.
        principal = (Principal) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Principal).findFirst().get();
        ads = ads1115.getInstance(principal);
    }

    static void voltios(String... lineas) throws Exception {
        Path nuevo = Files.write(Files.createTempFile("canales", ".tmp"), List.of(lineas));
        // Writing a separate file and moving it over atomically means the stub, which reopens the
        // file for each read, never sees a half-written one.
        Files.move(nuevo, canales, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static void esperar(Callable<Boolean> condicion) throws Exception {
        // Polls every 50 ms and fails the test once 20 s pass without the condition holding.
        long limite = System.currentTimeMillis() + 20000;
        while (!condicion.call()) {
            assertTrue(System.currentTimeMillis() < limite, "tiempo agotado");
            Thread.sleep(50);
        }
    }

    static String consultar(String sql, String codigo) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/esd", "root", "");
             PreparedStatement ps = con.prepareStatement(sql)) {
            // A null code means the query takes no parameter, as with the COUNT queries.
            if (codigo != null) {
                ps.setString(1, codigo);
            }
            ResultSet rs = ps.executeQuery();
            // Returns the first column of the first row, or null when no row matches.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Pone los voltajes, espera el texto en Manual y entra el codigo como el operador. */
    static String verificar(String esperado, String... lineas) throws Exception {
        voltios(lineas);
        esperar(() -> manual.esdresult.getText().equals(esperado));
        // A nanoTime-based code keeps this call's row apart from rows left in the shared table by
        // earlier runs.
        String codigo = "T" + System.nanoTime();
        principal.codigo.setText(codigo);
        // Fires the same listener as Enter, copying the field's text into Codigo.
        principal.codigo.postActionEvent();
        // Codigo turning empty means the result was shown, the 3 s wait ended and the row can be
        // queried.
        esperar(() -> principal.Codigo.isEmpty());
        assertEquals("", principal.codigo.getText());
        return consultar("SELECT resultado FROM resultados WHERE codigo = ?", codigo);
    }

    @Test
    void arranque() {
        assertTrue(principal.isShowing() && manual.isShowing());
        assertTrue(ads.isAlive());
    }

    @Test
    void verificacionEsd() throws Exception {
        // With no code entered, changing readings must not add rows, so the count must be the same
        // afterwards.
        String filas = consultar("SELECT COUNT(*) FROM resultados", null);
        voltios("0x48.01=0", "0x48.23=1.8", "0x49.01=0", "0x49.23=0");
        esperar(() -> manual.esdresult.getText().equals("FAIL: 1.8V"));
        voltios("0x48.01=1.9", "0x48.23=0", "0x49.01=0", "0x49.23=0");
        esperar(() -> manual.esdresult.getText().equals("PASS: 1.9V"));
        assertEquals(filas, consultar("SELECT COUNT(*) FROM resultados", null));

        assertEquals("PASS", verificar("PASS: 1.9V", "0x48.01=1.9", "0x48.23=0", "0x49.01=0", "0x49.23=0"));
        assertEquals("PASS", principal.resultado.getText());
        assertEquals("FAIL", verificar("FAIL: 2.0V", "0x48.01=1.9", "0x48.23=2.0", "0x49.01=0", "0x49.23=0"));
        assertEquals("FAIL", verificar("FAIL: 1.7V", "0x48.01=0", "0x48.23=0", "0x49.01=1.7", "0x49.23=0"));

        // ESD LOW sin leer (0x49 no responde) con ESD OK activo: no es PASS
        voltios("0x48.01=0", "0x48.23=0", "0x4A.01=0", "0x4A.23=0");
        // With no 0x49 keys that converter gives no reading, and band 1 shows -1.0, while band 2
        // on 0x4A shows 0.0 at 0 V.
        esperar(() -> manual.pulsera1.getText().equals("-1.0") && manual.pulsera2.getText().equals("0.0"));
        principal.codigo.setText("SIN-LOW");
        principal.codigo.postActionEvent();
        voltios("0x48.01=1.9", "0x48.23=0", "0x4A.01=1.8", "0x4A.23=0");
        esperar(() -> manual.pulsera2.getText().equals("1.8"));
        // The code stays pending because no result is saved while 0x49 gives no reading, even with
        // ESD OK at 1.9 V.
        assertEquals("SIN-LOW", principal.Codigo);
        assertEquals(null, consultar("SELECT resultado FROM resultados WHERE codigo = ?", "SIN-LOW"));
        // Posting an empty field clears Codigo, so the shared station has no pending code for
        // later tests.
        principal.codigo.setText("");
        principal.codigo.postActionEvent();
    }

    @Test
    void pulseras() throws Exception {
        // Band 1 reads 0x49.23 and bands 2 and 3 read 0x4A; 0.5 V is below the default 1.6 V
        // threshold, so band 2 shows 0.0 and is not counted. The missing 0x4B keys make bands 4
        // and 5 show -1.0, which leaves two bands connected.
        voltios("0x48.01=0", "0x48.23=0", "0x49.01=0", "0x49.23=1.8", "0x4A.01=0.5", "0x4A.23=1.8");
        esperar(() -> manual.pulsera1.getText().equals("1.8") && manual.pulsera2.getText().equals("0.0")
            && manual.pulsera3.getText().equals("1.8") && manual.pulsera4.getText().equals("-1.0")
            && manual.pulsera5.getText().equals("-1.0") && ads.getPulserasConectadas() == 2);
    }

    @Test
    void umbral() throws Exception {
        voltios("0x48.01=0", "0x48.23=0", "0x49.01=0", "0x49.23=1.8", "0x4A.01=1.8", "0x4A.23=2.5");
        esperar(() -> ads.getPulserasConectadas() == 3);
        // At 2.0 V the two 1.8 V bands drop out, leaving only the 2.5 V one; finally restores 1.6
        // V, which other tests rely on.
        ads.setUmbral(2.0);
        try {
            esperar(() -> manual.pulsera1.getText().equals("0.0") && ads.getPulserasConectadas() == 1);
        } finally {
            ads.setUmbral(1.6);
        }
    }

    @Test
    void ganancia() throws Exception {
        voltios("0x48.01=0", "0x48.23=0", "0x49.01=0", "0x49.23=3.0");
        // At the ±2.048 V range, 3.0 V clamps to raw 32767, about 2.0479 V, shown as 2.05. At
        // ±4.096 V the raw value is 24000, which gives 3.0.
        esperar(() -> manual.pulsera1.getText().equals("2.05"));
        ads1115.setPGA(ads1115.PGA.FS_4_096V);
        try {
            esperar(() -> manual.pulsera1.getText().equals("3.0"));
        } finally {
            ads1115.setPGA(ads1115.PGA.FS_2_048V);
        }
    }
}
