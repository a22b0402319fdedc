package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * One base directory per test JVM, made by the README's setup script, with the daemon (TFAMain)
 * started on it in this JVM, and the client side of a MessageHandler connection.
 */
public final class TestHome {
    private static String home;

    private TestHome() {
    }

    /** A fresh base directory on a free port, with the daemon started on it. */
    public static synchronized String home() throws Exception {
        if (home == null) {
            String dir = setup(Files.createTempDirectory("tfa-test-home").toString());
            Thread daemon = new Thread(() -> TFAMain.main(new String[] { dir }), "TestTFAMain");
            daemon.setDaemon(true);
            daemon.start();
            long end = System.currentTimeMillis() + 60000;
            while (Global.getSocketPort() <= 0 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            // the start-up rediscovery reads tfa_setup.txt, which some tests change
            while ((Global.getPeriodicCheckerThread() == null
                    || Global.getPeriodicCheckerThread().getLastRediscoveryRun() == null
                    || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("RediscoveryThread")))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            home = dir;
        }
        return home;
    }

    /** Runs setup.sh on a fresh dir with a free port; returns the dir. */
    public static String setup(String dir) throws Exception {
        run(new File(dir), "rm", "-rf", dir);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        run(new File("."), "bash", "setup.sh", dir, Integer.toString(port));
        return dir;
    }

    private static void run(File cwd, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(cwd.exists() ? cwd : new File(".")).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", cmd) + " failed");
        }
    }

    /** Sends one client line to a MessageHandler and returns every line it answers. */
    public static List<String> send(String line) throws Exception {
        home();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            Thread handler = new Thread(new MessageHandler(server.accept()));
            handler.start();
            new PrintWriter(client.getOutputStream(), true).println(line);
            // the handler reads lines until the client closes its side
            client.shutdownOutput();
            List<String> answer = new ArrayList<String>();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            for (String l = in.readLine(); l != null; l = in.readLine()) {
                answer.add(l);
            }
            handler.join(60000);
            return answer;
        }
    }
}
