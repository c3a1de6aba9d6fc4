/*
 * Drives a real SimuServer window the way the simulation does: one socket on port 7654 carries
 * every protocol line, and the tests then inspect the status label, the list, the info text area,
 * the title, the window size and board pixels. The tests depend on each other through static
 * state, so they run in order. Most checks go through warte, which retries an assertion for up to
 * ten seconds. sync proves that earlier lines were handled by waiting for an unknown line to be
 * echoed. All Swing reads and writes go through aufEdt, and farbe paints the board offscreen to
 * read a pixel.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Treibt ein echtes SimuServer-Fenster wie die Simulation: eine Verbindung auf Port 7654, Zeile für Zeile.
 * Der Server nimmt je Programmlauf nur eine Verbindung an, daher bauen die Tests in fester Reihenfolge aufeinander auf.
 * Straße A läuft (100,100) - (400,100) - (400,300); Fahrzeuge fahren 7 Pixel rechts der Mittellinie.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SimuServerTest
{
    /**
     * Matches the default "Zoom 80%"; farbe scales street coordinates by it, so (150,100) becomes
     * pixel (120,80).
     */
    private static final double ZOOM = 0.8;
    /**
     * The colours are held as getRGB ints so they compare directly with BufferedImage.getRGB,
     * which also reports an opaque alpha for TYPE_INT_RGB images.
     */
    private static final int SCHWARZ = Color.BLACK.getRGB(), WEISS = Color.WHITE.getRGB();
    private static final int ROT = Color.RED.getRGB(), GRUEN = Color.GREEN.getRGB(), CYAN = Color.CYAN.getRGB();
    /**
     * Expected info for car c1 after "sc c1 A 0.5 60 35"; auswahl expects the same text again
     * later.
     */
    private static final String AUTO_INFO = "Faehrt auf:\nA\n\nRel. Position auf Weg:\n0.5\n\n"
                                          + "Geschwindigkeit:\n60km/h\n\nTankinhalt:\n35.0L";

    /**
     * These fields are static because JUnit creates a new instance for each test method, while the
     * window and connection must survive across the ordered tests.
     */
    private static SimuServer fenster;
    private static Socket verbindung;
    /**
     * Makes each sync line distinct, so an earlier identical status can never satisfy a later
     * wait.
     */
    private static int syncZaehler = 0;

    @Test @Order(1)
    void start() throws Exception
    {
        SimuServer.main(new String[0]);
        for(Frame f : Frame.getFrames())
        {
            if(f instanceof SimuServer) { fenster = (SimuServer) f; }
        }
        assertEquals("Server bereit auf Port 7654.", status());
        assertEquals("Zoom 80%", aufEdt(() -> suche(JComboBox.class).getSelectedItem()));
        // The only connection; every following test writes to it.
        verbindung = new Socket("localhost", 7654);
    }

    @Test @Order(2)
    void zeilenEndenUndUnbekannteKommandos() throws Exception
    {
        String titel = fenster.getTitle();
        Dimension groesse = fenster.getSize();
        // '#', '\r' and '\n' all end a line, and a lone "\n" gives an empty line. Unknown commands
        // only change the status, so title, size and list stay as they were.
        sende("a 1#");
        warte(() -> assertEquals("Empfangen: a 1", status()));
        sende("b\r");
        warte(() -> assertEquals("Empfangen: b", status()));
        sende("\n");
        warte(() -> assertEquals("Empfangen: ", status()));
        sende("c\n");
        warte(() -> assertEquals("Empfangen: c", status()));
        assertEquals(titel, fenster.getTitle());
        assertEquals(groesse, fenster.getSize());
        assertEquals(List.of(), liste());
    }

    @Test @Order(3)
    void init() throws Exception
    {
        sende("init 800 600\n");
        // The same 802x537 size is expected again in zoom() after switching back to 80%.
        warte(() -> assertEquals(new Dimension(802, 537), fenster.getSize()));
    }

    @Test @Order(4)
    void strasse() throws Exception
    {
        // This line fails while the A line after it is still drawn, and the check below finds only
        // background at (150,350) on X's segment.
        sende("street X X_rev 100 3 50 350 250 350\n"); // drei Punkte angekündigt, nur zwei geliefert
        sende("street A A_rev 500 3 100 100 400 100 400 300\n");
        warte(() -> {
            // White centre line, black road 10 pixels beside it, checked on both the horizontal
            // and the vertical section.
            assertEquals(WEISS, farbe(ZOOM, 150, 100));
            assertEquals(SCHWARZ, farbe(ZOOM, 150, 110));
            assertEquals(WEISS, farbe(ZOOM, 400, 200));
            assertEquals(SCHWARZ, farbe(ZOOM, 410, 200));
        });
        assertEquals(aufEdt(() -> suche(SimulationBoard.class).getBackground().getRGB()), farbe(ZOOM, 150, 350));
    }

    @Test @Order(5)
    void kreuzung() throws Exception
    {
        sende("crossing 100 400\n");
        warte(() -> {
            assertEquals(SCHWARZ, farbe(ZOOM, 100, 400));
            // Around crossing (100,400) the centre is black, and dashes along the top edge
            // alternate with black gaps.
            assertEquals(WEISS, farbe(ZOOM, 87, 385));   // Strich am oberen Rand
            assertEquals(SCHWARZ, farbe(ZOOM, 94, 385)); // Lücke zwischen zwei Strichen
        });
    }

    @Test @Order(6)
    void auto() throws Exception
    {
        sende("sc c1 A 0.3 50 40\n");
        warte(() -> {
            assertEquals(List.of("c1"), liste());
            // A is 300+200 = 500 long, so 0.3 lies 150 along: x = 250. Heading east, "right" is
            // south, so y = 100+7 = 107.
            assertEquals(CYAN, farbe(ZOOM, 250, 107)); // einziges Fahrzeug, also ausgewählt
        });
        sende("sc c1 A 0.5 60 35\n");
        warte(() -> {
            // At 0.5 the car moves to x = 350, and its old spot at 250 is black road again.
            assertEquals(CYAN, farbe(ZOOM, 350, 107));
            assertEquals(SCHWARZ, farbe(ZOOM, 250, 107));
            assertEquals(AUTO_INFO, info());
        });
        // Same position but new speed and fuel; the info must still read 60km/h and 35.0L.
        sende("sc c1 A 0.5 0 20\n"); // gleiche Position, z.B. an der Ampel
        sync();
        assertEquals(CYAN, farbe(ZOOM, 350, 107));
        assertEquals(AUTO_INFO, info());
    }

    @Test @Order(7)
    void rad() throws Exception
    {
        // On A_rev, 0.8 of 500 is 400: 200 up from (400,300), then 200 west from (400,100), which
        // gives x = 200. Heading west, "right" is north, so y = 93. The bike is green because c1
        // is still selected.
        sende("sb b1 A_rev 0.8 15\n"); // Gegenrichtung, schon im zweiten Abschnitt
        warte(() -> {
            assertEquals(List.of("c1", "b1"), liste());
            assertEquals(GRUEN, farbe(ZOOM, 200, 93));
        });
        waehle(1);
        // A bicycle's info ends after the speed, with no fuel line.
        assertEquals("Faehrt auf:\nA_rev\n\nRel. Position auf Weg:\n0.8\n\nGeschwindigkeit:\n15km/h\n\n", info());
    }

    @Test @Order(8)
    void zeit() throws Exception
    {
        sende("time 12.5\n");
        warte(() -> assertEquals("erweiterter SimuServer - 12.5", fenster.getTitle()));
    }

    @Test @Order(9)
    void nachricht() throws Exception
    {
        sende("message Stau auf der A1\n");
        // A message shows a dialog titled "Fehler"; it is disposed on the EDT so that later lines
        // can be handled.
        warte(() -> assertNotNull(aufEdt(SimuServerTest::fehlerDialog)));
        JDialog dialog = aufEdt(SimuServerTest::fehlerDialog);
        assertEquals("Stau auf der A1", suche(dialog.getContentPane(), JOptionPane.class).getMessage().toString().trim());
        aufEdt(() -> { dialog.dispose(); return null; });

        // A bare "message" must open no dialog; the later time update shows that reading went on.
        sende("message\n");
        sende("time 13.5\n"); // ein offener Dialog hielte das Lesen an
        warte(() -> assertEquals("erweiterter SimuServer - 13.5", fenster.getTitle()));
        assertNull(aufEdt(SimuServerTest::fehlerDialog));
    }

    @Test @Order(10)
    void neuZeichnen() throws Exception
    {
        // Robot reads the real screen, so the position is the board's screen location plus the
        // scaled point, e.g. 250*0.8 = 200.
        Robot robot = new Robot();
        Point p = aufEdt(() -> suche(SimulationBoard.class).getLocationOnScreen());
        int x = p.x + (int) (250 * ZOOM), y = p.y + (int) (250 * ZOOM);
        // Offscreen painting via farbe would show the new crossing at once, so only the screen
        // read can tell whether the window repainted.
        sende("crossing 250 250\n"); // crossing allein zeichnet nicht neu
        sync();
        assertNotEquals(Color.BLACK, robot.getPixelColor(x, y));
        sende("paint\n");
        warte(() -> assertEquals(Color.BLACK, robot.getPixelColor(x, y)));
    }

    /**
     * Index 0 is 100%, which gives 962x657 and unscaled pixels; the finally block restores index 1
     * so later tests still see 0.8.
     */
    @Test @Order(12)
    void zoom() throws Exception
    {
        JComboBox<?> zoom = suche(JComboBox.class);
        aufEdt(() -> { zoom.setSelectedIndex(0); return null; });
        try
        {
            assertEquals(new Dimension(962, 657), fenster.getSize());
            assertEquals(WEISS, farbe(1, 150, 100));
            assertEquals(SCHWARZ, farbe(1, 150, 110));
        }
        finally
        {
            aufEdt(() -> { zoom.setSelectedIndex(1); return null; });
        }
        assertEquals(new Dimension(802, 537), fenster.getSize());
    }

    @Test @Order(13)
    void auswahl() throws Exception
    {
        // The selected vehicle is cyan; otherwise the car is red and the bicycle green.
        waehle(0);
        assertEquals(AUTO_INFO, info());
        assertEquals(CYAN, farbe(ZOOM, 350, 107));
        assertEquals(GRUEN, farbe(ZOOM, 200, 93));
        waehle(1);
        assertEquals(ROT, farbe(ZOOM, 350, 107));
        assertEquals(CYAN, farbe(ZOOM, 200, 93));
    }

    @Test @Order(14)
    void verbindungsEnde() throws Exception
    {
        Thread leser = null;
        for(Thread t : Thread.getAllStackTraces().keySet())
        {
            // The reader is found by type among all live threads.
            if(t instanceof MainServer) { leser = t; }
        }
        // Ends the stream toward the server; the reader thread must finish within ten seconds.
        verbindung.shutdownOutput();
        leser.join(10000);
        assertFalse(leser.isAlive());
    }

    // ---- Hilfsmethoden ----

    private static void sende(String text) throws Exception
    {
        // The text goes out as UTF-8 and is flushed at once, so the server sees each line without
        // delay.
        verbindung.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        verbindung.getOutputStream().flush();
    }

    /** Schickt eine unbekannte Zeile und wartet auf sie: alles davor ist dann verarbeitet. */
    private static void sync() throws Exception
    {
        String zeile = "sync " + (++syncZaehler);
        sende(zeile + "\n");
        warte(() -> assertEquals("Empfangen: " + zeile, status()));
    }

    /** Wiederholt die Prüfung, bis sie gelingt, höchstens zehn Sekunden lang. */
    private static void warte(Pruefung pruefung) throws Exception
    {
        // Only AssertionError is retried, every 50 ms; any other exception ends the wait at once.
        long ende = System.currentTimeMillis() + 10000;
        while(true)
        {
            try
            {
                pruefung.pruefe();
                return;
            }
            catch(AssertionError e)
            {
                if(System.currentTimeMillis() > ende) { throw e; }
                Thread.sleep(50);
            }
        }
    }

    private interface Pruefung
    {
        void pruefe() throws Exception;
    }

    private static <T> T aufEdt(Callable<T> aufgabe) throws Exception
    {
        // The AtomicReference carries the result out of the Runnable. A checked exception is
        // wrapped, and invokeAndWait then reports it as an InvocationTargetException.
        AtomicReference<T> ergebnis = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { ergebnis.set(aufgabe.call()); }
            catch(Exception e) { throw new RuntimeException(e); }
        });
        return ergebnis.get();
    }

    private static <T> T suche(Class<T> typ)
    {
        return suche(fenster.getContentPane(), typ);
    }

    /**
     * Depth-first search in component order that returns the first match, or null if none matches.
     */
    private static <T> T suche(Container c, Class<T> typ)
    {
        for(Component k : c.getComponents())
        {
            if(typ.isInstance(k)) { return typ.cast(k); }
            if(k instanceof Container)
            {
                T t = suche((Container) k, typ);
                if(t != null) { return t; }
            }
        }
        return null;
    }

    private static String status() throws Exception
    {
        return aufEdt(() -> suche(JLabel.class).getText());
    }

    private static String info() throws Exception
    {
        return aufEdt(() -> suche(JTextArea.class).getText());
    }

    private static List<Object> liste() throws Exception
    {
        return aufEdt(() -> {
            List<Object> namen = new ArrayList<>();
            ListModel<?> modell = suche(JList.class).getModel();
            for(int i = 0; i < modell.getSize(); i++) { namen.add(modell.getElementAt(i)); }
            return namen;
        });
    }

    private static void waehle(int index) throws Exception
    {
        aufEdt(() -> { suche(JList.class).setSelectedIndex(index); return null; });
    }

    private static JDialog fehlerDialog()
    {
        for(Window w : Window.getWindows())
        {
            // Only a showing dialog with the exact title "Fehler" counts, so a disposed one yields
            // null.
            if(w instanceof JDialog && w.isShowing() && "Fehler".equals(((JDialog) w).getTitle())) { return (JDialog) w; }
        }
        return null;
    }

    /** Zeichnet das Simulationsfeld in ein Bild und liefert die Farbe am Straßenpunkt (x,y) beim Zoom. */
    private static int farbe(double zoom, int x, int y) throws Exception
    {
        return aufEdt(() -> {
            SimulationBoard board = suche(SimulationBoard.class);
            // The board is painted into an image of its own size. Coordinates are scaled and
            // truncated, so (87,385) at 0.8 reads pixel (69,308).
            BufferedImage bild = new BufferedImage(board.getWidth(), board.getHeight(), BufferedImage.TYPE_INT_RGB);
            board.paint(bild.getGraphics());
            return bild.getRGB((int) (x * zoom), (int) (y * zoom));
        });
    }
}
