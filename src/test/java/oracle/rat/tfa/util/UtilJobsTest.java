/*
 * Drives the util helpers the way the daemon's jobs do: reading the end of a file, finding the
 * offset of a timestamp, parsing a date, measuring time zone differences, serving a taillog
 * client, grepping a file past 2 GiB, zipping the database directory and probing ports. Tests that
 * change static settings (Properties fields, the default TimeZone, the port list) restore them in
 * finally, so later tests see the shipped values. Several call TestHome.home() before using
 * classes that need it.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipFile;

import oracle.rat.tfa.MessageHandler;
import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The util helpers as the daemon's jobs use them. */
class UtilJobsTest {
    @TempDir
    File dir;

    @Test
    void tailReturnsTheLastLinesBeyondOneWindow() throws Exception {
        File file = new File(dir, "trace.trc");
        List<String> lines = new ArrayList<String>();
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            // Each line is "line NN " (8 characters) plus 991 x's, 1000 bytes with its newline, so
            // the file is 30000 bytes; inserting at index 0 keeps the list newest first.
            lines.add(0, String.format("line %02d ", i) + "x".repeat(991));
            text.append(lines.get(0)).append('\n');
        }
        Files.writeString(file.toPath(), text);
        assertEquals(lines.subList(0, 20), FileHelper.tail(file.getPath(), 20));

        // a last line longer than the window
        Files.writeString(file.toPath(), "first\n" + "y".repeat(20000) + "\n");
        Vector tail = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> FileHelper.tail(file.getPath(), 2));
        assertEquals(List.of("y".repeat(20000), "first"), tail);
    }

    @Test
    void nextHigherTimestampIsTheNextDatedLine() throws Exception {
        TestHome.home();
        File file = new File(dir, "alert.trc");
        // Each line is 28 bytes: "*** " (4), the date (10), a space (1), the time (12) and a
        // newline.
        Files.writeString(file.toPath(), "*** 2026-01-01 10:00:00.000\n*** 2026-01-01 11:00:00.000\n*** 2026-01-01 12:00:00.000\n");
        long offset = new RandomFileReader(new FileEntity(file))
                .getNextHigherTimestampOffset(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-01 10:30"), 0);
        // 2 × 28 = 56 is where the 12:00 line starts, just after the end of the 11:00 line, for a
        // 10:30 target searched from offset 0.
        assertEquals(2 * "*** 2026-01-01 10:00:00.000\n".length(), offset);
    }

    @Test
    void numericMonthOfForDate() {
        Calendar c = Calendar.getInstance();
        // The string is read as month/day/year; Calendar months count from zero, so MARCH is 2.
        c.setTime(StringUtil.getDateFromString("03/15/2026"));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
    }

    @Test
    void sessionZoneOnTheDayBefore() {
        TimeZone zone = TimeZone.getDefault();
        String session = Properties.timezone;
        try {
            // Etc/GMT-14 is UTC+14 and Etc/GMT+12 is UTC-12 (the Etc names flip the sign), 26
            // hours apart, so the session zone is often on the previous calendar day; the test
            // expects 26, not a value folded into one day such as 2.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            Properties.timezone = "Etc/GMT+12";
            assertEquals(26, TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ());
        } finally {
            TimeZone.setDefault(zone);
            Properties.timezone = session;
        }
    }

    @Test
    void taillogEndsWhenTheClientIsGone() throws Exception {
        TestHome.home();
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Port 0 takes any free port, with a backlog of one, on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, lo)) {
            Socket client = new Socket(lo, server.getLocalPort());
            Thread handler = new Thread(new MessageHandler(server.accept()));
            handler.start();
            new PrintWriter(client.getOutputStream(), true).println("client:taillog");
            // The handler's first reply line must begin with "Executing" before the client goes
            // away.
            assertTrue(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine().startsWith("Executing"));
            client.close();
            // Log lines are written every 200 ms, at most 50 times (10 s), while the handler runs;
            // it must have ended by the last check.
            for (int i = 0; i < 50 && handler.isAlive(); i++) {
                LogFile.writeLog("taillog test " + i);
                Thread.sleep(200);
            }
            assertFalse(handler.isAlive());
        }
    }

    @Test
    void grepFileOverTwoGigabytes() throws Exception {
        File file = new File(dir, "big.log");
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.write("ORA-00600: internal error\n".getBytes());
            // 3L << 30 is 3221225472 bytes, past Integer.MAX_VALUE (2147483647); the only match
            // sits in the first line.
            f.setLength(3L << 30);
        }
        assertTrue(Grepper.grepFile(file, "ORA-00600"));
    }

    @Test
    void zipDatabaseWithASubdirectory() throws Exception {
        TestHome.home();
        File db = new File(dir, "db");
        // The database directory holds one record file and an empty subdirectory, which must not
        // stop the zip.
        new File(db, "sub").mkdirs();
        Files.writeString(new File(db, "00000000.jdb").toPath(), "records");
        File home = Properties.dbHome;
        String zipDir = Properties.dbzipDir;
        String zipName = Properties.getDbZipName();
        try {
            Properties.dbHome = db;
            // The zip directory is given with a trailing separator; the zip is then looked for as
            // db.zip in dir.
            Properties.dbzipDir = dir + File.separator;
            Properties.setDbZipName("db.zip");
            Zip.zipDatabase();
        } finally {
            Properties.dbHome = home;
            Properties.dbzipDir = zipDir;
            Properties.setDbZipName(zipName);
        }
        try (ZipFile zip = new ZipFile(new File(dir, "db.zip"))) {
            // The record file must sit at the root of the zip, not under a directory name.
            assertNotNull(zip.getEntry("00000000.jdb"));
        }
    }

    @Test
    void portProbePassesASilentPort() throws Exception {
        TestHome.home();
        // This socket accepts connections into its backlog but never answers, as a port held by
        // something else would.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Integer> ports = Properties.getInstance().getUsablePorts();
            // The silent port goes to the head of the list getUsablePorts returns, so it is probed
            // first, and it is taken out again in finally.
            ports.add(0, silent.getLocalPort());
            try {
                // The probe must pass over the silent port and return the daemon's own port as a
                // string within 60 seconds.
                assertEquals(Integer.toString(Global.getSocketPort()),
                        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> SocketManager.getTFAPort("localhost")));
            } finally {
                ports.remove(0);
            }
        }
    }
}
