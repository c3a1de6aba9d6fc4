import java.awt.Point;

/**
* Straßen-Objekt
*/
public class Street
{
    /**
     * Name der Straße als String
     */
    private String sName;
    /**
     * Länge der Straße in realen Metern
     */
    private int iLength;
    /**
     * Länge der Straße in Pixeln
     */
    private double dTotalPixLen;
    /**
     * Länge zwischen den einzelnen Punkten der Straße in Pixeln als Double-Array
     */
    private double[] dSectionPixLen;
    /**
     * Reale X-Koordinaten der Straße
     */
    private int[] x;
    /**
     * Reale Y-Koordinaten der Straße
     */
    private int[] y;
    
    private int[] xPoly;
    private int[] yPoly;
    /**
     * Anzahl der Punkte der Polylinie
     */
    private int numPolyPoints;
    /**
     * Anzahl der Punkte der Straße
     */
    private int numPoints;
    
    /**
     * Erzeugt ein Streetobjekt und setzt dessen Eigenschaften.
     * @param sName Name der Straße
     * @param lang Länge der Straße, bspw. in Metern
     * @param numPoints Anzahl der Punkte der Straße AB
     */
    public Street(String sName, int lang, int numPoints)
    {
        this.sName = sName;
        this.iLength = lang;
        this.dTotalPixLen = 0;
        
        // numPoints must be at least 1, otherwise this array size is negative. A single point
        // gives no sections.
        this.dSectionPixLen = new double[numPoints-1];
        this.x = new int[numPoints];
        this.y = new int[numPoints];
        
        this.numPoints = numPoints;
    }
    
    /**
	 * Berechnet Koordinaten für die Straße als Polylinie, d.h. wandelt die Punktepaare in vier Punkte der Umrandung um.
     * @param widthStreet Breite der Straße
	 */
    public void calcStreetCoords(int widthStreet)
    {
        // There are four corners per section, so 3 points give 8. dTotalPixLen is accumulated
        // below, so this must run only once per street.
        numPolyPoints = (numPoints-1) << 2;
        xPoly = new int[numPolyPoints];
        yPoly = new int[numPolyPoints];
        
        for(int i = 0; i < numPoints-1; i++)
        {
            int xKath = x[i+1]-x[i];
            int yKath = y[i+1]-y[i];
            double sectionLen = Math.sqrt((xKath*xKath)+(yKath*yKath));

            dTotalPixLen += sectionLen;
            dSectionPixLen[i]= sectionLen;
            
            //Senkrechter Versatz um die Straßenbreite zu beiden Seiten des Abschnitts
            double quotX = widthStreet*(yKath/sectionLen);
            // Example: for the section (0,0) to (100,0) with width 15, quotX is 0 and quotY is 15.
            // The corners are (0,-15), (0,15), (100,15) and (100,-15), a band 30 wide. For two
            // equal consecutive points the length is 0, the quotients are NaN and cast to 0, so
            // the corners collapse onto the point.
            double quotY = widthStreet*(xKath/sectionLen);
            int iQuotX = (int) quotX;
            int iQuotY = (int) quotY;
            
            //{(x_a;y_a),(x_a;y_a),(x_e;y_e),(x_e;y_e)}
            xPoly[i<<2] = x[i]+iQuotX; //x_a
            yPoly[i<<2] = y[i]-iQuotY; //y_a
            
            xPoly[(i<<2)+1] = x[i]-iQuotX; //x_a
            yPoly[(i<<2)+1] = y[i]+iQuotY; //y_a
            
            xPoly[(i<<2)+2] = x[i+1]-iQuotX; //x_e
            yPoly[(i<<2)+2] = y[i+1]+iQuotY; //y_e
            
            xPoly[(i<<2)+3] = x[i+1]+iQuotX; //x_e
            yPoly[(i<<2)+3] = y[i+1]-iQuotY; //y_e          
        }
    }
    
    /**
	 * Speichert einen Punkt als Straßenkoordinate.
     * @param x X-Wert
     * @param y Y-Wert
     * @param iCount Nummer des Punktes in der Polylinie, um den Index für das Array zu filen
	 */
    public void setPoint(int x, int y, int iCount)
    {
        this.x[iCount] = x;
        this.y[iCount] = y;
    }
    
    
    /**
	 * Berechnet Objektkoordinaten für ein Fahrzeug aufgrund d. Streetdaten u der relativen Radlänge des Objekts
     * @param relMeterPos Relativer Meterwert auf dieser Strasse
     * @param length Relative Fahrzeuglänge
     * @return Den daraus ermittelten Punkt
	 */
    public Point calcVehicleCoords(double relMeterPos, int length)
    {
        // relMeterPos is a fraction of the whole length, from 0 to 1. Above 1, or with a single
        // point, no section matches and null is returned.
        double aktLaenge = dTotalPixLen*relMeterPos;
        
        for(int i = 0; i < numPoints-1; i++)
        {
            if(aktLaenge <= dSectionPixLen[i])
            {
                double prozent = aktLaenge/dSectionPixLen[i];
                double xKath = x[i+1]-x[i];
                double yKath = y[i+1]-y[i];
                
                double x = this.x[i] + (xKath*prozent);
                double y = this.y[i] + (yKath*prozent);
                
                // The point is pushed 7 pixels sideways from the centre line, then moved back by
                // half the vehicle size, because the dot is drawn from its top-left corner.
                // Example: section (0,0) to (100,0), position 0.5, car size 10: x is 50 and
                // distFactor 0.07, yKath is replaced by 7, giving (50 - 0.49 - 5, 0 + 7 - 5) =
                // (44, 2).
                double relDist = 7;
                double distFactor = relDist/this.dSectionPixLen[i];
                
                if(xKath == 0)
                {
                    xKath = relDist;
                } else if(yKath == 0)
                {
                    yKath = relDist;
                }
                
                double xRed = x-(yKath*distFactor)-(length/2);
                double yRed = y+(xKath*distFactor)-(length/2);
                
                return new Point((int)xRed, (int)yRed);
            }
            aktLaenge -= dSectionPixLen[i];
        }
        return null;
    }
    
    /**
	 * Diese Methode gleicht zwei Straßen in Straßenpunkte und Abstände in Pixeln ab.
     * @param stRev Straße in umgekehrter Richtung von der aktuellen aus.
	 */
    public void fill(Street stRev)
    {
        // This must follow calcStreetCoords on this street, and stRev must have the same
        // numPoints. Section i here is section numPoints-2-i there, so lengths [a, b] become [b,
        // a].
        stRev.dTotalPixLen = this.dTotalPixLen;
        for(int i = 0; i < numPoints-1; i++)
        {
            stRev.dSectionPixLen[numPoints-2-i] = dSectionPixLen[i];
        }
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getX()
    {
        return x;
    }
    
    public int[] getY()
    {
        return y;
    }
    
    public int getX(int pos)
    {
        return x[pos];
    }
    
    public int getY(int pos)
    {
        return y[pos];
    }
    
    public String getName()
    {
        return sName;
    }
    
    public Point getPoint(int pos)
    {
        return new Point(x[pos],y[pos]);
    }
    
    public int getNumPoints()
    {
        return numPoints;
    }
    
    /**
	 * Gibt die reale Anzahl an Polylinienpunkten zur Straße zurück.
     * @return Anzahl der Eckpunkte
	 */
    public int getNumPolyPoints()
    {
        return numPolyPoints;
    }
    
    /**
     * Returns a copy of the four corners starting at iCurrentCount, which must be a multiple of 4
     * below getNumPolyPoints.
     */
    public int[] getXPoly(int iCurrentCount)
    {
        int[] xPoly = new int[4];
        int i = 0;
        for(int n = iCurrentCount; n < iCurrentCount+4; n++)
        {
            xPoly[i] = this.xPoly[n];
            i++;
            
        }
        return xPoly;
    }
    
    public int[] getYPoly(int iCurrentCount)
    {
        int[] yPoly = new int[4];
        int i = 0;
        for(int n = iCurrentCount; n < iCurrentCount+4; n++)
        {
            yPoly[i] = this.yPoly[n];
            i++;
        }
        return yPoly;
    }
}
