/*
 * Shows a live-readings window: a six-row, two-column grid pairs an ESD caption and five wristband
 * captions with value labels that start as "-". Callers reach the one window through getInstance
 * and push text through the setters. The value labels are package-visible so code in the same
 * package, such as EstacionTest, can read them back.
 */
package view;

import java.awt.GridLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Pantalla en vivo: resultado ESD y voltaje de cada pulsera.
 */
public class Manual extends JFrame {
    private static Manual manual;
    final JLabel esdresult = new JLabel("-");
    final JLabel pulsera1 = new JLabel("-");
    final JLabel pulsera2 = new JLabel("-");
    final JLabel pulsera3 = new JLabel("-");
    final JLabel pulsera4 = new JLabel("-");
    final JLabel pulsera5 = new JLabel("-");

    private Manual() {
        super("Manual");
        setLayout(new GridLayout(6, 2, 10, 5));
        add(new JLabel("ESD"));
        add(esdresult);
        add(new JLabel("Pulsera 1"));
        add(pulsera1);
        add(new JLabel("Pulsera 2"));
        add(pulsera2);
        add(new JLabel("Pulsera 3"));
        add(pulsera3);
        add(new JLabel("Pulsera 4"));
        add(pulsera4);
        add(new JLabel("Pulsera 5"));
        add(pulsera5);
        setSize(300, 220);
        setLocation(520, 0);
    }

    /**
     * Builds the window on the first call and returns that same window on every later call.
     */
    public static Manual getInstance() {
        if (manual == null) {
            manual = new Manual();
        }
        return manual;
    }

    public void setEsdresult(String texto) {
        esdresult.setText(texto);
    }

    public void setPulsera1(String texto) {
        pulsera1.setText(texto);
    }

    public void setPulsera2(String texto) {
        pulsera2.setText(texto);
    }

    public void setPulsera3(String texto) {
        pulsera3.setText(texto);
    }

    public void setPulsera4(String texto) {
        pulsera4.setText(texto);
    }

    public void setPulsera5(String texto) {
        pulsera5.setText(texto);
    }
}
