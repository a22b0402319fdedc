/*
 * Checks Exadata cell discovery and the ODA Dom0 private network on the test daemon. Cell names
 * come from running CellDiscoveryThread directly on a written cellip.ora. The private acceptor is
 * started on a free port added to the shared usable-port list and is found through
 * SocketManager.getPrivatePort. Dom0 addresses are added, listed and removed through client lines,
 * and each test undoes what it changed.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Exadata cell discovery and the ODA Dom0 private network, on the test daemon. */
class OdaExadataTest {
    @Test
    void cellNamesAreWrittenFromCellipOra(@TempDir Path tmp) throws Exception {
        // Two active cell lines and one commented out; the first active line holds two addresses
        // separated by ';'.
        Path ora = Files.writeString(tmp.resolve("cellip.ora"),
                "cell=\"127.0.10.3;127.0.10.4\"\n# cell=\"127.0.0.1\"\ncell=\"127.0.10.5\"\n");
        TestHome.home();
        Path names = Path.of(Properties.internalDir, "cellnames.txt");
        try {
            new CellDiscoveryThread(ora.toString()).run();
            assertEquals(List.of("127.0.10.3", "127.0.10.5"), Files.readAllLines(names));
            assertTrue(Properties.isExadataConfigured());
        } finally {
            Files.deleteIfExists(names);
        }
    }

    @Test
    void privateAcceptorAnswersTheDom0Probe() throws Exception {
        TestHome.home();
        int port;
        // Borrows a free port and closes it at once so the acceptor can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<Integer> ports = Properties.getInstance().getUsablePorts();
        ports.add(port);
        Thread acceptor = new Thread(new PrivateConnAcceptor());
        try {
            acceptor.start();
            String found = null;
            // Polls up to 50 times, 100 ms apart, since the acceptor binds after the thread
            // starts.
            for (int i = 0; i < 50 && found == null; i++) {
                Thread.sleep(100);
                found = SocketManager.getPrivatePort("127.0.0.1");
            }
            assertEquals(Integer.toString(port), found);
        } finally {
            acceptor.interrupt();
            acceptor.join(5000);
            // Removes by value through Integer.valueOf, not by index, so the shared port list
            // returns to its earlier contents.
            ports.remove(Integer.valueOf(port));
        }
    }

    @Test
    void dom0IpsAreAddedListedAndRemoved() throws Exception {
        // Cleared first, so the assertion below shows that adddom0ip set it.
        ODAChecker.isDomIPUpdated = false;
        assertEquals(List.of("SUCCESS", "Bye"), TestHome.send("client:adddom0ip:127.0.0.7\nclient:Bye"));
        assertTrue(ODAChecker.isDomIPUpdated);
        assertEquals(List.of("SUCCESS", "Bye"), TestHome.send("client:adddom0ip:127.0.0.5\nclient:Bye"));
        assertEquals(List.of("Dom0 IP : 127.0.0.5", "Dom0 IP : 127.0.0.7", "DONE", "Bye"),
                TestHome.send("client:printdom0ip\nclient:Bye"));
        assertEquals(List.of("SUCCESS", "Bye"), TestHome.send("client:removedom0ip:127.0.0.7\nclient:Bye"));
        // A second removal of the same address fails because it is already gone.
        assertEquals(List.of("FAILED", "Bye"), TestHome.send("client:removedom0ip:127.0.0.7\nclient:Bye"));
        assertEquals(List.of("SUCCESS", "Bye"), TestHome.send("client:removedom0ip:127.0.0.5\nclient:Bye"));
        assertEquals(List.of("DONE", "Bye"), TestHome.send("client:printdom0ip\nclient:Bye"));
    }
}
