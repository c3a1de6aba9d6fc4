import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JPanel;

/**
* Display für die Simulation.
*/
public class SimulationBoard extends JPanel
{
	static final long serialVersionUID = 1L;
	/**
	 * Konstante Breite der Straßen
	 */
	public static final int streetWidth = 15;
	/**
	 * Konstante Breite der Fahrräder
	 */
	public static final int bikeSize = 8;
	/**
	 * Konstante Breite der Autos
	 */
	public static final int carSize = 10;
	/**
	 * Frage, ob der JList auch ein neues Objekt hinzugefügt wurde, z.B. ein Auto
	 */
	public boolean hasNewVehicle = true;
	/**
	 * Der Zoomfaktor
	 */
	private double zoom;
	/**
	 * Liste aller Straßen - sowohl A-B als auch B-A
	 */
	private ArrayList<Street> arlStreets = null;
	/**
	 * Liste aller Knotenpunkte.
	 */
	private ArrayList<Point> arlCrossings = null;
	/**
	 * Liste aller Fahrzeuge
	 */
	private ArrayList<Vehicle> arlVehicles = null;
	
	
	/**
	 * Konstruktor für ein SimulationBoard-Objekt. Hier werden auch die Listen für die Komponenten angelegt.
	 */
	public SimulationBoard()
	{
		arlStreets = new ArrayList<Street>();
		arlCrossings = new ArrayList<Point>();
		arlVehicles = new ArrayList<Vehicle>();
	}

	/**
	 * Es wird ein neues Street-Objekt gefüllt und zur List hinzugefügt.
	 * @param stTokenizer Der Tokenizer, der die Informationen zu der Straße enthält, also
	 * Name, Name der Gegenrichtung, Länge, Anzahl der Punkte und die Punkte selbst
	 */
	public void readStreet(StringTokenizer stTokenizer)
	{
		String sName = stTokenizer.nextToken();
		String sNameRev = stTokenizer.nextToken();
		int iLength = (int) (Double.parseDouble(stTokenizer.nextToken()));
		int numPoints = (int) (Double.parseDouble(stTokenizer.nextToken()));
		// The remaining tokens must hold two values per point, so 3 points need at least 6.
		// Otherwise nothing is added and the street list stays paired. Extra tokens are ignored.
		if(numPoints < 1 || numPoints > stTokenizer.countTokens() / 2) //Jeder Punkt benötigt zwei weitere Werte
		{
			return;
		}
		
		Street st = new Street(sName, iLength, numPoints);
		Street stRev = new Street(sNameRev, iLength, numPoints);
		for(int i = 0; i < numPoints; i++) //Punkte durchlaufen, Start und Zielpunkte im Stringtokenizer.
		{
			int px = (int) (Double.parseDouble(stTokenizer.nextToken()));
			int py = (int) (Double.parseDouble(stTokenizer.nextToken()));
			st.setPoint(px, py, i);
			// The reverse street gets the same points in reverse order: with 3 points, point 0
			// goes to index 2.
			stRev.setPoint(px, py, st.getNumPoints()-1-i);
		}
		// Only the forward street gets polygon corners. calcStreetCoords must run before fill,
		// which copies the pixel lengths computed there into the reverse street.
		st.calcStreetCoords(streetWidth);
		st.fill(stRev);
		// Forward and reverse streets are always added together, with the forward one at an even
		// index; paintComponent relies on this.
		arlStreets.add(st);
		arlStreets.add(stRev);
	}
	
	/**
	 * Es wird ein neuer Punkt hinzugefügt.
	 * @param stTokenizer Der Tokenizer, der Informationen über einen Knotenpunkt enthält.
	 */
	public void readCrossing(StringTokenizer stTokenizer)
	{
		int x = (int) (Double.parseDouble(stTokenizer.nextToken()));
		int y = (int) (Double.parseDouble(stTokenizer.nextToken()));
		arlCrossings.add(new Point(x,y));
	}
	
	/**
	 * Hier wird ein Fahrzeug-Element gefüllt, d.h. Position, Verbrauch, Geschwindigkeit usw.
	 * @param stTokenizer Der Tokenizer, der die Informationen über ein Fahrzeug enthält.
	 * @param isCar Ob es sich um ein Auto handelt, was der Faktor für die entsprechende Malmethode ist
	 */
	public int setVehicle(StringTokenizer stTokenizer, boolean isCar)
	{
		//Attribute: Name, Strasse, d, v
		String sName;
		sName = stTokenizer.nextToken();
		
		String streetName;
		streetName = stTokenizer.nextToken();
				
		double dRelPosition; // Relative Position auf dem Weg
		double dSpeed; // Geschwindigkeit in km/h
		dRelPosition = Double.parseDouble(stTokenizer.nextToken());
		dSpeed = Double.parseDouble(stTokenizer.nextToken());
		Vehicle veh = null;
		int iIndex = -1;
		
		//Erst einmal finden, ob das Fahrzeug schon bekannt ist
		for(int i = 0; i < arlVehicles.size(); i++)
		{
			if(arlVehicles.get(i).sName.equals(sName))
			{
				veh = arlVehicles.get(i);
				hasNewVehicle = false;
				iIndex = i;
				break;
			}
		}
		
		//Neues Element ggf. hinzufügen
		if(veh == null)
		{
			veh = new Vehicle(sName, dSpeed);
			arlVehicles.add(veh);
			hasNewVehicle = true;
			iIndex = arlVehicles.size()-1;
		}
		
		//Stelle Straße ein, es sei denn...
		if(veh.stHomeStreet == null || !streetName.equals(veh.stHomeStreet.getName()) || dRelPosition == 0)
		{
			// The street is (re)assigned when the vehicle has none, when the name changes, or when
			// position 0 is reported. A name that is not found leaves the old street in place,
			// which may be null.
			for(int i = 0; i < arlStreets.size(); i++)
			{
				if(arlStreets.get(i).getName().equals(streetName))
				{
					veh.stHomeStreet = arlStreets.get(i);
					veh.dRelPosition = 0;
					break; 
				}
			}
		}

		//Wenn es eigentlich noch nicht weitergehen muss, z.B. Ampel
		if(dRelPosition-veh.dRelPosition == 0)
		{
			// After a street switch the stored position is 0, so a report at position 0 returns
			// here. Speed, tank and pXY then keep their earlier values, and for cars the tank
			// token is left unread.
			return iIndex;
		}
		
		//Erst ab hier werden Position und Geschwindigkeit übernommen:
		veh.dRelPosition = dRelPosition;
		veh.dSpeed = dSpeed;
		if(isCar)
		{
			veh.dTankInhalt = Double.parseDouble(stTokenizer.nextToken());
			veh.isCar = true;
			// calcVehicleCoords returns null past the end of the street; paintComponent then skips
			// the vehicle.
			veh.pXY = veh.stHomeStreet.calcVehicleCoords(veh.dRelPosition, SimulationBoard.carSize);
		}
		else
		{
			veh.isCar = false;
			veh.pXY = veh.stHomeStreet.calcVehicleCoords(veh.dRelPosition, SimulationBoard.bikeSize);
		}
		return iIndex;
	}

	
	/**
	 * Holt das Vehicle an der entsprechenden Stelle
	 * @param index Gesuchter Index
	 * @return Das gesuchte Vehicle
	 */
	public Vehicle getVehicle(int index)
	{
		// index is the position in arlVehicles as returned by setVehicle.
		return arlVehicles.get(index); 
	}
	
	/**
	 * Diese Methode zeichnet alle Elemente neu.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		//Male Straßen; Liste der Streets wird so durchlaufen, dass immer ein richtiger und ein diesem gegenläufiger liegen, um die PolyPoints auszulesen
		g.setColor(Color.BLACK);
		for(int i = 0; i < arlStreets.size(); i += 2)
		{
			Street st = arlStreets.get(i);
			// getXPoly and getYPoly return copies, so scaling them in place leaves the stored
			// corners unchanged. Only even entries are drawn; the reverse streets have no polygon
			// corners.
			for(int n = 0; n < st.getNumPolyPoints(); n+=4)
			{
				int[] xArr = st.getXPoly(n);
				int[] yArr = st.getYPoly(n);
				for(int counter = 0; counter < 4; counter++)
				{
					xArr[counter] = (int) (xArr[counter] * zoom);
					yArr[counter] = (int) (yArr[counter] * zoom);
				}
				g.fillPolygon(xArr, yArr, 4);
			}
			for(int n = 0; n < st.getNumPoints(); n++)
			{
				// A circle of radius streetWidth on each point covers the joints between sections.
				// At zoom 0.8 its diameter is (int) 12.0 << 1 = 24.
				g.fillOval((int)((st.getX()[n]-streetWidth)*zoom), (int)((st.getY()[n]-streetWidth)*zoom), (int) ((streetWidth*zoom)) << 1, (int) ((streetWidth*zoom)) << 1);
			}
		}
		//Male Mittellinien
		g.setColor(Color.WHITE);
		for(int i = 0; i < arlStreets.size(); i+=2)
		{
			Street st = arlStreets.get(i);
			int[] xArr = new int[st.getX().length];
			int[] yArr = new int[st.getY().length];
			for(int n = 0; n < xArr.length; n++)
			{
				xArr[n] = (int) (st.getX(n) * zoom);
				yArr[n] = (int) (st.getY(n) * zoom);
			}
			g.drawPolyline(xArr, yArr, st.getNumPoints());
		}
		//Male Knotenpunkte: schwarzes Quadrat mit weißer, gestrichelter Umrandung
		for(int i = 0; i < arlCrossings.size(); i++)
		{
			g.setColor(Color.BLACK);
			Point p = arlCrossings.get(i);
			g.fillRect((int)(((p.x-streetWidth)*zoom)), (int)(((p.y-streetWidth)*zoom)), (int)(streetWidth*zoom)*2, (int)(streetWidth*zoom)*2);
			//Gestrichelte Linien
			g.setColor(Color.WHITE);
			final double streifenLen = 2 * 3;
			int left = p.x - streetWidth, right = p.x + streetWidth;
			int upper = p.y - streetWidth, lower = p.y + streetWidth;

			// With streetWidth 15, dashes of length 6 with a period of 12 start at n = 0, 12 and
			// 24 along each 30-wide side. Each of the four lines walks one side, starting from a
			// different corner.
			for(int n = 0; n + streifenLen <= streetWidth * 2; n += (int) streifenLen * 2)
			{
				g.drawLine((int)((left+n)*zoom), (int)(upper*zoom), (int)((left+n+streifenLen)*zoom), (int) (upper*zoom));
				g.drawLine((int)(left*zoom), (int)((upper+n)*zoom), (int)(left*zoom), (int) ((upper+n+streifenLen)*zoom));
				g.drawLine((int)((right-n)*zoom), (int)(lower*zoom), (int)((right-n-streifenLen)*zoom), (int) (lower*zoom));
				g.drawLine((int)(right*zoom), (int)((lower-n)*zoom), (int)(right*zoom), (int) ((lower-n-streifenLen)*zoom));
			}
		}
		//Male Fahrzeuge
		for(int i = 0; i < arlVehicles.size(); i++)
		{
			int iSize;
			Vehicle veh = arlVehicles.get(i);
			if(veh.isCar)
			{
				g.setColor(Color.RED);
				iSize = (int) (SimulationBoard.carSize*zoom);
			}
			else
			{
				g.setColor(Color.GREEN);
				iSize = (int) (SimulationBoard.bikeSize*zoom);
			}
			if(veh.isActive)
			{
				// The selected vehicle is drawn cyan, whatever its type.
				g.setColor(Color.CYAN);
			}
			if(veh.pXY != null)
			{
				g.fillOval((int)((veh.pXY.x*zoom)), (int)((veh.pXY.y*zoom)), iSize, iSize);
			}
		}
	}

	/**
	 * Sorgt dafür, dass die Simulationsoberfläche neu gezeichnet wird.
	 */
	public void forceRepaint()
	{
		// Changing the width by one and back triggers a relayout. The sleep then blocks the
		// calling thread for 100 ms.
		setSize( getWidth()+1, getHeight() );
		setSize( getWidth()-1, getHeight() );
		try {Thread.sleep(100);}
		catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Liste aller Fahrzeugnamen
	 * @return String-Liste der Namen
	 */
	public String[] getNameList()
	{
		String[] names = new String[arlVehicles.size()];
		for(int i = 0; i < names.length; i++)
		{
			// The order matches arlVehicles, so any JList row index is a valid vehicle index.
			names[i] = arlVehicles.get(i).sName;
		}
		return names;
	}
	
	/**
	 * Ändert den Zoomfaktor
	 * @param zoom Neue Zahl
	 */
	public void updateZoom(double zoom)
	{
		// Only the factor is stored; nothing is redrawn here.
		this.zoom = zoom;
	}
}
