import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * "close" beendet das Programm mit System.exit, daher läuft der SimuServer hier als eigener Prozess,
 * gestartet wie im README. Surefire gibt jeder Testklasse eine eigene JVM; Port 7654 ist dann frei.
 */
public class CloseTest
{
    @Test
    void closeBeendetDasProgramm() throws Exception
    {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the compiled main classes from target/classes, so they must be built before this
        // test; inheritIO puts the server's output in the test log.
        Process prozess = new ProcessBuilder(java, "-cp", "target/classes", "SimuServer").inheritIO().start();
        try(Socket verbindung = verbinde())
        {
            verbindung.getOutputStream().write("close\n".getBytes());
            // waitFor returns false after 20 seconds, so a server that ignores "close" fails here
            // instead of hanging the build.
            assertTrue(prozess.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, prozess.exitValue());
        }
        finally
        {
            // Kills a server that is still running, so it does not keep port 7654 busy.
            prozess.destroyForcibly();
        }
    }

    private static Socket verbinde() throws Exception
    {
        // The new process needs time to open the port: retry every 100 ms for up to 20 seconds,
        // then rethrow the last refusal.
        long ende = System.currentTimeMillis() + 20000;
        while(true)
        {
            try
            {
                return new Socket("localhost", 7654);
            }
            catch(ConnectException e)
            {
                if(System.currentTimeMillis() > ende) { throw e; }
                Thread.sleep(100);
            }
        }
    }
}
