/*
 * Starts TFAMain as its own JVM on a fresh base directory and checks it from outside: start
 * returns the process, waitForPort watches daemon.out for the listening message and then reads
 * internal/port.txt, and ask sends one line over TLS, trusting the base directory's public.jks.
 * Stopping is done either by writing "stop" into internal/runstatus.txt or by sending SIGINT. Each
 * test ends with destroyForcibly in finally, so a daemon left by a failed check does not outlive
 * the test.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.entity.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The daemon as the README starts it: its own JVM on a fresh base directory, served over TLS. */
class DaemonTest {
    @TempDir
    Path tmp;

    @Test
    void startsAnswersOverTlsAndStops() throws Exception {
        // TestHome.setup prepares a fresh base directory under the JUnit temp folder, so every
        // test gets its own daemon home.
        String home = TestHome.setup(tmp.resolve("h").toString());
        Process daemon = start(home);
        try {
            int port = waitForPort(home);
            assertEquals("CheckOK", ask(home, port, "client:checkTFAMain"));
            String[] status = ask(home, port, "client:checkTFAStatus").split("!");
            assertEquals("CheckOK", status[0]);
            // Field 2 of the status is the daemon's pid and field 3 its port; the pid matches
            // because the wrapper execs java in place.
            assertEquals(Long.toString(daemon.pid()), status[2]);
            assertEquals(Integer.toString(port), status[3]);

            Process second = start(home);
            // The second start must exit on its own within the minute while the first daemon still
            // holds the base directory.
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "a second daemon on the same base directory is refused");

            Files.writeString(Path.of(home, "internal", "runstatus.txt"), "stop\n");
            assertTrue(daemon.waitFor(90, TimeUnit.SECONDS));
            // Once ended, the daemon rewrites the first line of the status file to "stopped".
            assertEquals("stopped", Files.readAllLines(Path.of(home, "internal", "runstatus.txt")).get(0).trim());
        } finally {
            daemon.destroyForcibly();
        }
    }

    @Test
    void endsOnSigint() throws Exception {
        String home = TestHome.setup(tmp.resolve("h").toString());
        Process daemon = start(home);
        try {
            waitForPort(home);
            // The kill command sends SIGINT, as a terminal's Ctrl-C would.
            new ProcessBuilder("kill", "-INT", Long.toString(daemon.pid())).start().waitFor();
            assertTrue(daemon.waitFor(30, TimeUnit.SECONDS), "SIGINT ends the daemon");
            // The shutdown must not log any exception into the combined output.
            assertFalse(Files.readString(Path.of(home, "daemon.out")).contains("Exception"));
            assertFalse(new File(home, "tfa.lock").exists(), "the shutdown hook frees the lock");
        } finally {
            daemon.destroyForcibly();
        }
    }

    @Test
    void stopsWhileAJobWaitsForASlot() throws Exception {
        String home = TestHome.setup(tmp.resolve("h").toString());
        Process daemon = start(home);
        try {
            int port = waitForPort(home);
            // three collections take every job slot; the fourth waits for one
            for (int i = 1; i <= 4; i++) {
                ask(home, port, new Host().getHostname().trim() + ":startdiagcollection:-since 1h -node local -z slot" + i);
            }
            // Gives the fourth collection time to start waiting for a slot before the stop is
            // written.
            Thread.sleep(3000);
            Files.writeString(Path.of(home, "internal", "runstatus.txt"), "stop\n");
            // The daemon must still end while a job is waiting for a slot.
            assertTrue(daemon.waitFor(90, TimeUnit.SECONDS));
        } finally {
            daemon.destroyForcibly();
        }
    }

    @Test
    void endsWithoutErrorWhenItsStatusFileIsMissing() throws Exception {
        String home = TestHome.setup(tmp.resolve("h").toString());
        // Without its status file the daemon cannot start and must leave main with exit code 0.
        Files.delete(Path.of(home, "internal", "runstatus.txt"));
        Process daemon = start(home);
        assertTrue(daemon.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, daemon.exitValue(), "the start's error path ends main normally");
    }

    /** Started with SIGINT at its default, as from a terminal, even when the build ignores it. */
    private static Process start(String home) throws Exception {
        // perl resets SIGINT and then execs java with this JVM's classpath; exec keeps the process
        // id, and stdout and stderr both go to daemon.out.
        return new ProcessBuilder("perl", "-e", "$SIG{INT} = 'DEFAULT'; exec @ARGV", "java", "-cp", System.getProperty("java.class.path"), "oracle.rat.tfa.TFAMain", home)
                .redirectErrorStream(true).redirectOutput(new File(home, "daemon.out")).start();
    }

    private static int waitForPort(String home) throws Exception {
        File log = new File(home, "daemon.out");
        // Up to 300 polls of 200 ms, about a minute, before giving up.
        for (int i = 0; i < 300; i++) {
            if (log.exists() && Files.readString(log.toPath()).contains("listening on port")) {
                // The port is read from port.txt only after the log says the daemon listens, so
                // the file is complete.
                return Integer.parseInt(Files.readAllLines(Path.of(home, "internal", "port.txt")).get(0).trim());
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("daemon did not start");
    }

    /** The first answer line to a client line, over TLS with the base directory's trust store. */
    static String ask(String home, int port, String line) throws Exception {
        // The trust store is loaded afresh on each call from the base directory the daemon was set
        // up with.
        KeyStore trust = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(home, "public.jks"))) {
            trust.load(in, "CHANGE_ME".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        ctx.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
            new PrintWriter(s.getOutputStream(), true).println(line);
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            // A closed connection gives null, which fails here instead of later in a split.
            assertNotEquals(null, answer);
            return answer;
        }
    }
}
