import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
* Dies ist die Serveroberfläche des SimuServers. Von hier wird die Serververbindung aufgebaut und dort wird auch alles angezeigt.
*/
public class SimuServer extends JFrame implements ListSelectionListener, ActionListener
{
    /**
     * These components are built lazily by their getters. lblServerInfo is only created in
     * getPnlContentPane, so showServerStatus must not be called before initGraphics.
     */
    private JPanel pnlContentPane = null;
    private JComboBox cbxZoom = null;
    private JLabel lblServerInfo = null;
    private JScrollPane scrVehicles = null;
    private JList lstVehicles = null;
    private JTextArea txtVehicleInfo = null;
	private SimulationBoard pnlGround = null;
    
    /**
     * Unique ID für Serialisierung
     */
    private static final long serialVersionUID = 1L;
    /**
     * Der ServerSocket, über den die Verbindung zum Client abgewickelt wird.
     */
    private ServerSocket sktSocket = null;
    /**
     * Die Nummer des aktuell ausgewählten Fahrzeuges
     */
    public int iSelVeh = 0;
    /**
     * Die Anfangsbreite des Fensters, die der Client übermittelt
     */
    private int initWidth;
    /**
     * Die Anfangshöhe des Fensters, die der Client übermittelt
     */
    private int initHeight;
    /**
     * Der Standardzoom
     */
    private double defaultZoom;
    

    /**
	 * Diese Methode initialisiert cbxZoom.
	 * @return	javax.swing.JComboBox
	 */
	private JComboBox getCbxZoom()
    {
		if(cbxZoom == null)
        {
			cbxZoom = new JComboBox();
            cbxZoom.addItem( "Zoom 100%" );
            cbxZoom.addItem( "Zoom 80%" );
            cbxZoom.addItem( "Zoom 60%" );
            cbxZoom.addItem( "Zoom 40%" );
            cbxZoom.addItem( "Zoom 20%" );
            // The initial selection is made before the listener is registered, so it fires no
            // action event. defaultZoom 0.8 must match index 1, the "Zoom 80%" item.
            cbxZoom.setSelectedIndex( 1 );
            defaultZoom = 0.8;
            // pnlGround must already exist here; getPnlContentPane ensures this by adding the
            // board before the combo box.
            pnlGround.updateZoom(defaultZoom);
            cbxZoom.addActionListener( this );
		}
		return cbxZoom;
	}
    
	/**
	 * Diese Methode initialisiert scrVehicles, indem sie lstVehicles als Viewport verwendet.
	 * @return	javax.swing.JScrollPane
	 */
    private JScrollPane getScrVehicles()
    {
    	if(scrVehicles == null)
        {
    		scrVehicles = new JScrollPane();
    		scrVehicles.setViewportView( getLstVehicles() );
    		scrVehicles.setPreferredSize(new Dimension(150,100));
    	}
    	return scrVehicles;
    }
    
	/**
	 * Diese Methode initialisiert lstVehicles und gibt das Objekt auf Anfrage zurück.
	 * @return	javax.swing.JList
	 */
    private JList getLstVehicles()
    {
    	if(lstVehicles == null)
        {
    		lstVehicles = new JList();
    		// updateList selects row 0, which calls valueChanged through this listener.
    		lstVehicles.addListSelectionListener(this);
    	}
    	return lstVehicles;
    }
    
	/**
	 * Diese Methode initialisiert txtVehicleInfo und gibt das Objekt auf Anfrage zurück.
	 * @return	javax.swing.JTextArea
	 */
    private JTextArea getTxtVehicleInfo()
    {
    	if(txtVehicleInfo == null)
        {
    		txtVehicleInfo = new JTextArea();
    		txtVehicleInfo.setPreferredSize(new Dimension(149,180));
            txtVehicleInfo.setBorder(BorderFactory.createLineBorder(new Color(122, 138, 153), 1));
    	}
    	return txtVehicleInfo;
    }
    
	/**
	 * Diese Methode initialisiert pnlGround und gibt das Objekt auf Anfrage zurück.
	 * @return	javax.swing.JPanel
	 */
    private JPanel getPnlGround()
    {
    	if(pnlGround == null)
        {
    		pnlGround = new SimulationBoard();
    		pnlGround.setPreferredSize(new Dimension(30,30));
    	}
    	return pnlGround;
    }
	
	/**
	 * Diese Methode initialisiert die Komponenten.
	 */
    private void initGraphics()
    {
        setContentPane(getPnlContentPane());
    }
    
	/**
	 * Diese Methode initialisiert pnlContentPane.
	 * @return	javax.swing.JPanel
	 */
    private JPanel getPnlContentPane()
    {
        if (pnlContentPane == null)
        {
            // Grid: in column 0 the zoom box is at row 0, the board at rows 1 to 2 and the status
            // label at row 3. In column 2 the vehicle list is at row 1 and the info text at row 2.
            // Only the list has vertical weight and only the zoom box has horizontal weight, so
            // they take the extra space.
            GridBagConstraints gbcVehicleInfo = new GridBagConstraints();
            gbcVehicleInfo.fill = GridBagConstraints.NONE;
            gbcVehicleInfo.gridy = 2;
            gbcVehicleInfo.weightx = 0.0;
            gbcVehicleInfo.weighty = 0.0D;
            gbcVehicleInfo.anchor = GridBagConstraints.NORTHEAST;
            gbcVehicleInfo.insets = new Insets(0, 0, 0, 3);
            gbcVehicleInfo.ipadx = 0;
            gbcVehicleInfo.gridx = 2;
            
            GridBagConstraints gbcGround = new GridBagConstraints();
            gbcGround.gridx = 0;
            gbcGround.fill = GridBagConstraints.BOTH;
            gbcGround.gridheight = 2;
            gbcGround.anchor = GridBagConstraints.NORTHWEST;
            gbcGround.gridwidth = 1;
            gbcGround.weightx = 0.0D;
            gbcGround.insets = new Insets(5, 5, 5, 5);
            gbcGround.gridy = 1;
            
            GridBagConstraints gbcVehicles = new GridBagConstraints();
            gbcVehicles.fill = GridBagConstraints.VERTICAL;
            gbcVehicles.gridy = 1;
            gbcVehicles.weightx = 0.0D;
            gbcVehicles.weighty = 1.0D;
            gbcVehicles.anchor = GridBagConstraints.NORTHEAST;
            gbcVehicles.insets = new Insets(0, 0, 3, 2);
            gbcVehicles.gridx = 2;
            
            GridBagConstraints gbcServerInfo = new GridBagConstraints();
            gbcServerInfo.gridx = 0;
            gbcServerInfo.anchor = GridBagConstraints.SOUTHWEST;
            gbcServerInfo.fill = GridBagConstraints.HORIZONTAL;
            gbcServerInfo.insets = new Insets(0, 3, 3, 0);
            gbcServerInfo.gridwidth = 1;
            gbcServerInfo.gridy = 3;
            
            GridBagConstraints gbcZoom = new GridBagConstraints();
            gbcZoom.fill = GridBagConstraints.VERTICAL;
            gbcZoom.gridy = 0;
            gbcZoom.weightx = 1.0D;
            gbcZoom.anchor = GridBagConstraints.NORTHWEST;
            gbcZoom.insets = new Insets(3, 3, 0, 0);
            gbcZoom.gridx = 0;
            lblServerInfo = new JLabel();
            pnlContentPane = new JPanel();

            pnlContentPane.setLayout(new GridBagLayout());
            pnlContentPane.add(lblServerInfo, gbcServerInfo);
            pnlContentPane.add(getScrVehicles(), gbcVehicles);
            pnlContentPane.add(getPnlGround(), gbcGround);
            pnlContentPane.add(getCbxZoom(), gbcZoom);
            pnlContentPane.add(getTxtVehicleInfo(), gbcVehicleInfo);
        }
        return pnlContentPane;
    }

    /**
	 * Konstruktor des SimuServers. Er initialisiert die Grafik und den Server.
	 */
    public SimuServer()
    {
        // Order matters: the content pane, the label and the board must exist before initServer
        // starts the MainServer thread, which writes to the label at once and then fills the
        // board.
        this.initGraphics();
        initServer();
    }
    
    /**
	 * Hauptmethode des SimuServers.
	 */
    public static void main(String[] args)
    {
        SimuServer simServer = new SimuServer();
        simServer.setTitle("erweiterter SimuServer");
        simServer.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        simServer.setVisible(true);
        simServer.setSize(400,400);
    }

	/**
	 * (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
    @Override
    public void valueChanged(ListSelectionEvent evt)
    {
        // The selected row is used directly as an index into the board's vehicle list; both follow
        // arlVehicles order as produced by getNameList.
        int ind = lstVehicles.getSelectedIndex();
        if(ind >= 0) //wenn ein String ausgewählt ist
        {
            // iSelVeh starts at 0, so the first call expects vehicle 0 to exist. It does, because
            // a row can only be selected after updateList has filled the list. When the old and
            // new index are equal, that vehicle ends up active.
            Vehicle vehOld = pnlGround.getVehicle(iSelVeh); //altes bekommen
            Vehicle veh = pnlGround.getVehicle(ind); //neues bekommen

            vehOld.isActive = false; //altes deaktivieren
            veh.isActive = true; //neues aktivieren

            iSelVeh = ind; //Index auf neues einstellen
            
            txtVehicleInfo.setText("Faehrt auf:\n" + veh.stHomeStreet.getName() + "\n\n");
            txtVehicleInfo.append("Rel. Position auf Weg:\n" + veh.dRelPosition + "\n\n");
            txtVehicleInfo.append("Geschwindigkeit:\n" + (int) veh.dSpeed + "km/h\n\n");
            if(veh.isCar)
            {
                // dTankInhalt is only filled in for cars; bikes keep -1.
                txtVehicleInfo.append("Tankinhalt:\n" + veh.dTankInhalt + "L");
            }
        }
    }

	/**
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed( ActionEvent evt )
    {
		int index = cbxZoom.getSelectedIndex();
		// Index i maps to zoom 1.0 - 0.2 * i. The cases must stay in the order in which getCbxZoom
		// adds the items.
		switch (index)
		{
            case 0:
                pnlGround.updateZoom(1);
                scaleWindow(1);
                break;
            case 1:
                pnlGround.updateZoom(0.8);
                scaleWindow(0.8);
                break;
            case 2:
                pnlGround.updateZoom(0.6);
                scaleWindow(0.6);
                break;
            case 3:
                pnlGround.updateZoom(0.4);
                scaleWindow(0.4);
                break;
            case 4:
                pnlGround.updateZoom(0.2);
                scaleWindow(0.2);
                break;
            default:
                System.out.println("Wrong index for Zoomfactor: " + index);
                break;
        }
    }
    
    /**
     * Starte den Server für eine Verbindung mit dem Client bzw. der Simulation.
     */
    private void initServer()
    {
        int iPort; //Port, auf dem der Server gestartet werden soll
        try
        {
            iPort = 7654; //Standard-Port
            // Port 7654 with a backlog of 2000. If binding fails, only the status is shown and no
            // MainServer thread is started, so the window stays open without a server.
            sktSocket = new ServerSocket(iPort, 2000);
            new MainServer(sktSocket, iPort, pnlGround, this); //Lauscht auf neue Verbindungsanfragen
        } //ENDE: Try
        catch (IOException ioException)
        {
            showServerStatus("Initialisierung des Servers fehlgeschlagen.");
        }//ENDE: Catch
    }
    
    /**
     * Schliesse den Server.
     */
    public void closeServer()
    {
        try
        {
            // The process exits even when closing the socket fails.
            sktSocket.close();
        } //ENDE: Try
        catch (IOException ioException)
        {
            showServerStatus( "Schliessen des Servers fehlgeschlagen.");
        }//ENDE: Catch
    
        System.exit(0);
    }
    
    /**
	 * Diese Methode schreibt eine String in das lblServerInfo.
     * @param sText Der anzuzeigende Text
	 */
    public void showServerStatus(String sText)
    {
        lblServerInfo.setText(sText);
    }
    
    /**
	 * Initialisiert aufgrund der vom Client gesendeten Daten die Fenstergröße.
     * @param stTokenizer Der Tokenizer, der auf dem Empfangsdaten basiert
	 */
    public void initGraphics(StringTokenizer stTokenizer)
    {
        // Sizes are parsed as double and truncated, so "640.9" becomes 640. The window is scaled
        // with defaultZoom, not with the current combo selection.
        initWidth = (int) (Double.parseDouble(stTokenizer.nextToken()));
        initHeight = (int) (Double.parseDouble(stTokenizer.nextToken()));
        scaleWindow(defaultZoom);
    }
    
    /**
	 * Diese Methode ermittelt die benötigte Fenstergröße aufgrund der Größenangaben des Clients und des Zoomfaktors und stellt diese ein.
     * @param zoom Der jetzige Zoom als Double
	 */
    private void scaleWindow(double zoom)
    {
        // initWidth stays 0 until an init command arrives; until then, and for a non-positive
        // width, 400 x 400 is used. Example: width 500, height 300 and zoom 0.8 give 400 + 162 =
        // 562 by 240 + 57 = 297.
        if(initWidth > 0)
        {
            this.setSize(((int)(initWidth*zoom))+150+12,((int)(initHeight*zoom))+40+17);
        }
        else
        {
            this.setSize(400,400);
        }
    }
    
    /**
	 * Diese Methode aktualisiert die angezeigte Fahrzeugliste und wählt das erste Fahrzeug aus.
     * @param stNames Array der Namen der Fahrzeuge
	 */
    public void updateList(String[] stNames)
    {
        lstVehicles.setListData(stNames);
        // Each update resets the selection to the first vehicle, and valueChanged then makes that
        // vehicle the active one.
        lstVehicles.setSelectedIndex(0);
    }
    
    /**
	 * Diese Methode erhält eine Zeitangabe und updated damit den Titel des Fensters.
     * @param stTokenizer Der Tokenizer, der mit der Zeit gefüllt ist
	 */
    public void changeTime(StringTokenizer stTokenizer)
    {
        // The time is shown as a double, so "12" appears as 12.0.
        double d = Double.parseDouble(stTokenizer.nextToken());
        this.setTitle("erweiterter SimuServer - " + d);
    }
    
    /**
	 * Zeigt eine empfangene Nachricht als Fehlerdialog an.
     * @param stTokenizer Der Tokenizer, der mit der Nachricht gefüllt ist
	 */
    public void showMessage(StringTokenizer stTokenizer)
    {
        if(stTokenizer.countTokens() > 0)
        {
            // Switching the delimiter to '#' alone returns the rest of the line, spaces included.
            // MainServer already cut the line at '#', so this is the whole remainder. The token
            // begins at the space after "message": "message Strasse gesperrt" gives " Strasse
            // gesperrt".
            JOptionPane.showMessageDialog(this, stTokenizer.nextToken("#"), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
}
