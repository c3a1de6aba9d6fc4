import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

/**
* Diese Klasse stellt den Hauptthread des SimuServers dar.
*/
public class MainServer extends Thread
{
    /**
     * Der ServerSocket, der zum Serverstart und der Verbindung zu den Clients verwendet wird.
     */
    private ServerSocket sSocket;
    /**
     * Der Socket, über den die Verbindung zum Client abgewickelt wird.
     */
    private Socket sktConnection;
    /**
     * Referenz auf das aktuelle SimulationBoard.
     */
    private SimulationBoard simBoard;
    /**
     * Referenz auf den aktuell genutzten SimuServer.
     */
    private SimuServer simServer;

    /**
     * Erzeugt ein neues Hauptserverobjekt. Diese Verwendung bewirkt ebenfalls, dass ein Thread des MainServer
     * losläuft.
     * @param sSocket Der ServerSocket, der zum Serverstart verwendet wurde.
     * @param iPort Der Port, auf dem der Server gestartet wurde.
     * @param simBoard Das Simulationsfeld des Servers, auf dem die weiteren Daten benötigt werden.
     * @param simServer Der SimuServer, der gestartet wurde.
     */   
    public MainServer(ServerSocket sSocket, int iPort, SimulationBoard simBoard, SimuServer simServer)
    {
        super();
        this.sSocket = sSocket;  
        this.simBoard = simBoard;
        this.simServer = simServer;
        this.simServer.showServerStatus("Server bereit auf Port " + iPort + ".");
        // The thread starts before the constructor returns, so every field must be assigned above
        // this call. showServerStatus needs the status label to exist already, which holds because
        // SimuServer builds its content pane before it creates this server.
        start();
    }
    
    /**
     * Die Methode, die das Lesen der Daten von der Verbindung und die Verarbeitung der Daten abarbeitet.
     * Die Verarbeitung der Daten lagert sie an verschiedene Methoden des SimuServers bzw. des Simulationsfeldes weiter.
     */
    public void runSimu()
    {
        InputStream islStream;
        StringBuffer sbBuffer;
        String sStream = "";
        StringTokenizer stTokenizer = null;
        String sType = null;
        int iCharacter = ' ';
        int id;
        
        try
        {
            // Only one client is accepted. When it disconnects or an error occurs, the loop ends,
            // the socket is closed and this thread finishes without accepting again.
            sktConnection = sSocket.accept(); // Verbindung zum Client aufbauen und Datenstrom speichern
            
            islStream = sktConnection.getInputStream();
            while(true) // BEGIN: Hauptschleife
            {
                sbBuffer = new StringBuffer();

                // A command ends at LF, CR or '#', so "a#b" yields two commands. CRLF yields an
                // extra empty command, which the token check below skips. Each byte becomes one
                // char, so a multibyte UTF-8 character arrives as several chars.
                while((iCharacter = islStream.read()) != '\n' && iCharacter != '\r' && iCharacter != '#' && iCharacter != -1) //BEGIN: In diesem While-Zyklus wird ein Kommandozeile gelesen.
                {
                    // NUL bytes are dropped from the command.
                    if(iCharacter > 0) { sbBuffer.append((char) iCharacter); }
                }//ENDE: While-Schleife
                // Characters read before the end of the stream without a terminator are discarded.
                if(iCharacter == -1) { break; } // Der Client hat die Verbindung beendet
                
                sStream = sbBuffer.toString();
                simServer.showServerStatus("Empfangen: " + sStream);
                stTokenizer = new StringTokenizer(sStream," #\0");
    
                // Blank commands give no tokens and are ignored; unknown command words fall
                // through every check and are ignored as well.
                if(stTokenizer.countTokens() > 0)
                {
                    sType = stTokenizer.nextToken(); // Um Eigenschaften zu identifizieren, z.B. init
                
                    if(sType.equals("sc")) // Auto Setzen
                    {
                        // setVehicle sets hasNewVehicle and returns the vehicle's index in
                        // arlVehicles. That index equals its JList row, because getNameList keeps
                        // the same order.
                        id = simBoard.setVehicle(stTokenizer, true);
                        //Wenn es ein neues Fahrzeug ist, dann wird die Liste geupdatet
                        if(simBoard.hasNewVehicle)
                        {
                            simServer.updateList(simBoard.getNameList());
                        }
                        //Wenn es das gerade angezeigte Fahrzeug ist
                        if(simServer.iSelVeh == id)
                        {
                            // valueChanged ignores its argument and rebuilds the info text from
                            // the currently selected row.
                            simServer.valueChanged(null);
                            
                        }
                        simBoard.repaint();
                    }
                    if(sType.equals("sb")) // Rad Setzen
                    {
                        id = simBoard.setVehicle(stTokenizer, false);
                        //Wenn es ein neues Fahrzeug ist, dann wird die Liste geupdatet
                        if(simBoard.hasNewVehicle)
                        {
                            simServer.updateList(simBoard.getNameList());
                        }
                        //Wenn es das gerade angezeigte Fahrzeug ist
                        if(simServer.iSelVeh == id)
                        {
                            simServer.valueChanged(null);
                            
                        }
                        simBoard.repaint();
                    }
                    if(sType.equals("init")) // Grafik initialisieren
                    {
                        simServer.initGraphics(stTokenizer);
                    }
                    if(sType.equals("crossing")) // Knotenpunkt malen
                    {
                        simBoard.readCrossing(stTokenizer);
                        
                    }
                    if(sType.equals("street")) // Strasse anlegen
                    {
                        simBoard.readStreet(stTokenizer);
                        
                    }
                    if(sType.equals("close")) // Schliessen
                    {
                        // closeServer ends the whole process with System.exit.
                        simServer.closeServer();
                    }
                    if(sType.equals("paint")) // Neu Zeichnen
                    {
                        simBoard.repaint();
                    }
                    if(sType.equals("time")) // Zeit anzeigen
                    {
                        simServer.changeTime(stTokenizer);
                    }
                    if(sType.equals("message")) // Nachricht anzeigen
                    {
                        simServer.showMessage(stTokenizer);
                    }

                }
            } //ENDE: Hauptschleife
        } //ENDE: Try
        catch(IOException ioException)
        {
            // Only IOException is handled here. A malformed number or a missing token throws a
            // runtime exception that ends this thread, and the finally block still closes the
            // connection. sStream holds the last command received.
            simServer.showServerStatus("Exception: " + ioException.getMessage() +
                                       " Tokenizer bei " + sStream);
        }
        finally
        {
            try { if(sktConnection != null) { sktConnection.close(); } }
            catch(IOException ioException) { } // Die Verbindung ist ohnehin beendet
        }
    }

    /**
     * Macht die runSimu()-Methode zur run()-Methode, die den Thread starten soll.
     */
    @Override
    public void run() 
    {
        runSimu();
    }
}
