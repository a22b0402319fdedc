package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An inventory run left RUNNING by a crash is closed as FAILED-INTERRUPTED when the daemon starts
 * again, and the store keeps its records across restarts. Each step runs in its own JVM on one
 * base directory, as the daemon runs after a crash.
 */
class InterruptedInventoryTest {

    /** In a child JVM: "mark" stores this host's run as RUNNING, as an inventory does; "print" prints the runs. */
    public static void main(String[] args) {
        Properties.getInstance(args[0]);
        if (args[1].equals("mark")) {
            InventoryRun run = new InventoryRun(new Host().getHostname());
            run.setStatus("RUNNING");
            run.store();
        } else {
            PrintWriter out = new PrintWriter(System.out, true);
            InventoryRun.print(out);
            out.flush();
        }
        System.exit(0);
    }

    @Test
    void runningRunIsFailedAtStart(@TempDir Path tmp) throws Exception {
        String dir = TestHome.setup(tmp.resolve("h").toString());
        String host = new Host().getHostname();
        java(tmp, dir, "mark");
        assertEquals(List.of(host + "!RUNNING!"), java(tmp, dir, "print"));

        Process daemon = start(tmp, "daemon", TFAMain.class.getName(), dir);
        int port = Integer.parseInt(Files.readString(Path.of(dir, "internal", "usableports.txt")).trim());
        Path status = Path.of(dir, "internal", "runstatus.txt");
        long end = System.currentTimeMillis() + 60000;
        try {
            // The acceptor starts after the start-up "stop" check, so a "stop" written now ends
            // the run only after start-up has finished.
            while (!accepts(port) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            Files.writeString(status, "stop\n");
            while (!Files.readString(status).startsWith("stopped") && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        } finally {
            daemon.destroyForcibly().waitFor(15, TimeUnit.SECONDS);
        }

        assertEquals(List.of(host + "!FAILED-INTERRUPTED!"), java(tmp, dir, "print"));
    }

    private static boolean accepts(int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs this class's main in a child JVM; returns the run lines it printed. */
    private static List<String> java(Path tmp, String dir, String mode) throws Exception {
        assertTrue(start(tmp, mode, InterruptedInventoryTest.class.getName(), dir, mode).waitFor(60, TimeUnit.SECONDS));
        String host = new Host().getHostname();
        return Files.readAllLines(tmp.resolve(mode + ".out")).stream().filter(l -> l.startsWith(host + "!")).toList();
    }

    private static Process start(Path tmp, String name, String... mainAndArgs) throws Exception {
        List<String> cmd = new ArrayList<String>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(mainAndArgs));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.resolve(name + ".out").toFile())
                .start();
    }
}
