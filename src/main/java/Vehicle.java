import java.awt.Point;

/**
* Dieses Objekt representiert ein Fahrzeug, z.B. ein Auto
*/
public class Vehicle
{
    /**
     * Name des Fahrzeugs
     */
    public String sName;
    /**
     * Straße, auf der sich das Fahrzeug gerade befindet
     */
    public Street stHomeStreet = null;
    /**
     * Relative Position auf dem Weg
     */
    public double dRelPosition;
    /**
     * Geschwindigkeit in Kilometern pro Stunde
     */
    public double dSpeed;
    /**
     * Tankinhalt in Litern - Für Fahrräder ggf. -1
     */
    public double dTankInhalt = -1;
    /**
     * Ob das Fahrzeug das aktive ist, d.h. Information auf der SimuServer-Oberfläche
     */
    public boolean isActive;
    /**
     * Ob es sich um ein Auto handelt oder nicht
     */
    public boolean isCar;
    /**
     * Top-left corner of the drawn dot in board coordinates, before zoom. It is (0,0) until a
     * position is computed and null when the position lies past the street's end.
     */
    protected Point pXY = new Point(0,0);
    
    /**
	 * Konstruktor eines Fahrzeugobjektes
     * @param name Name des Fahrzeugs
     * @param speed Geschwindigkeit in km/h
	 */
    public Vehicle(String name, double speed)
    {
        this.sName = name;
        dRelPosition = 0;
        dSpeed = speed;
        pXY = new Point(0,0);
    }
}
