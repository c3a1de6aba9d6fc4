import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

/**
 * Regeln der Fahrzeugposition auf Straße A (0,0) - (300,0) - (300,200) und ihrer Gegenrichtung A_rev,
 * so angelegt, wie MainServer es tut. Ein Rad (Größe 8) liegt mit seinem Mittelpunkt 7 Pixel rechts der Mittellinie.
 */
public class StreetTest
{
    private final SimulationBoard board = new SimulationBoard();

    public StreetTest()
    {
        // Street length is 300+200 = 500.
        board.readStreet(new StringTokenizer("A A_rev 500 3 0 0 300 0 300 200"));
    }

    private Point setze(String zeile)
    {
        board.setVehicle(new StringTokenizer(zeile), false);
        return board.getVehicle(0).pXY;
    }

    @Test
    void senkrechterAbschnittUndHinterDemEnde()
    {
        // 0.8 of 500 is 400, i.e. (300,100); 7 px west is centre (293,100), and pXY is that minus
        // half the size 4.
        assertEquals(new Point(289, 96), setze("r1 A 0.8 15")); // nach Süden: rechts ist Westen
        // Past the end the vehicle has no point.
        assertNull(setze("r1 A 1.5 15"));
        board.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics()); // ohne Punkt nicht zeichnen
    }

    @Test
    void strassenwechsel()
    {
        setze("r1 A 0.5 15");
        // 0.1 of 500 back from (300,200) is (300,150); 7 px east minus 4 gives (303,146).
        assertEquals(new Point(303, 146), setze("r1 A_rev 0.1 15")); // nach Norden: rechts ist Osten
        assertEquals("A_rev", board.getVehicle(0).stHomeStreet.getName());
    }
}
