/*
 * Runs the station's main window and starts the reading thread. Pressing Enter in the code field
 * copies its text into Codigo. SaveResults inserts Codigo with a result into the resultados table.
 * SetResult shows the result in large type, waits, and then clears both the field and Codigo. main
 * opens this window and the Manual window, then starts ads1115 with this window.
 */
package view;

import controller.ads1115;

import java.awt.BorderLayout;
import java.awt.Font;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Ventana principal: el operador escribe su codigo y presiona Enter; el resultado ESD se muestra y
 * se guarda en MariaDB.
 */
public class Principal extends JFrame {
    /**
     * Volatile because the Enter listener writes it on the event thread and SetResult clears it on
     * the reading thread; an empty string means no operator code is pending.
     */
    public volatile String Codigo = "";
    final JTextField codigo = new JTextField(15);
    final JLabel resultado = new JLabel(" ", SwingConstants.CENTER);

    public Principal() {
        super("Estacion ESD");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        codigo.addActionListener(e -> Codigo = codigo.getText());
        resultado.setFont(resultado.getFont().deriveFont(Font.BOLD, 72f));
        JPanel panel = new JPanel();
        panel.add(new JLabel("Codigo del operador:"));
        panel.add(codigo);
        add(panel, BorderLayout.NORTH);
        add(resultado, BorderLayout.CENTER);
        setSize(500, 250);
    }

    public void SaveResults(String Result) throws ClassNotFoundException, SQLException {
        // Loads the MariaDB driver before connecting; if the driver is absent, this throws
        // ClassNotFoundException to the caller.
        Class.forName("org.mariadb.jdbc.Driver");
        // Settings come from the db.url, db.user and db.password system properties, with local
        // defaults; both resources close whether the insert succeeds or throws.
        try (Connection con = DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:mariadb://localhost:3306/esd"),
                System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
             PreparedStatement ps = con.prepareStatement("INSERT INTO resultados (codigo, resultado) VALUES (?, ?)")) {
            // Stores whatever Codigo holds at this moment, so this call must come before SetResult
            // empties it.
            ps.setString(1, Codigo);
            ps.setString(2, Result);
            ps.executeUpdate();
        }
    }

    /**
     * Muestra el resultado, espera 3 s en el hilo de lectura y deja listo el codigo para el
     * siguiente operador.
     */
    public void SetResult(String Result) throws InterruptedException {
        resultado.setText(Result);
        // Blocks the calling thread, so the result stays on screen 3 s and that thread does
        // nothing else meanwhile.
        Thread.sleep(3000);
        // Codigo turns empty only after the wait, which is the signal EstacionTest polls for.
        Codigo = "";
        codigo.setText("");
    }

    public static void main(String[] args) throws Exception {
        Principal principal = new Principal();
        principal.setVisible(true);
        Manual.getInstance().setVisible(true);
        ads1115.getInstance(principal).start();
    }
}
