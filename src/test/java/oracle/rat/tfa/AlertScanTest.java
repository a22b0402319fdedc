/*
 * Checks alert-log scanning end to end: tests either drive the running analyzer through client
 * commands (send, whose reply is a list of lines) or call DriverClassMT and the handlers directly,
 * then read the stored events back through the print commands. The records helper cuts a print
 * reply into one string per record and keeps only those naming a given file, so tests can share
 * stored state and still see only their own events. The real-time scan is switched off before
 * on-demand scans, since runodscan is refused while it runs.
 */
package oracle.rat.tfa;

import static oracle.rat.tfa.TestHome.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hAlrtCluEviction;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.analysis.Globals.hGeneric;
import oracle.rat.tfa.analysis.handleAlertClusterEviction;
import oracle.rat.tfa.analysis.handleAlertDbGeneralError;
import oracle.rat.tfa.analysis.handleAlertDbParameter;
import oracle.rat.tfa.analysis.handleAlertDbStartShut;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** Alert logs scanned in real time and on demand with the shipped rules, read back by the print commands. */
class AlertScanTest {
    /**
     * JUnit gives each test method a fresh directory, so a relative path such as
     * grid/log/vm/alertvm.log becomes a different absolute path in each test, and records never
     * picks up events stored by another test.
     */
    @TempDir
    Path tmp;

    /**
     * Dropping the milliseconds makes every ago value a whole second, so a time written with
     * second precision and read back equals ago(n) exactly; for example 1700000000123 becomes
     * 1700000000000.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    /** The time some minutes ago, whole seconds. */
    private static Date ago(int minutes) {
        // The long literal makes the product long, so large minute counts such as 20 * 1440 cannot
        // overflow int arithmetic.
        return new Date(NOW - minutes * 60000L);
    }

    private static String db(int minutes) {
        // Database alert-log timestamp pattern "EEE MMM dd HH:mm:ss yyyy"; Locale.ENGLISH keeps
        // day and month names English whatever the default locale is.
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH).format(ago(minutes));
    }

    private static String crs(int minutes) {
        // Clusterware alert-log pattern with milliseconds; the fraction is always .000 because NOW
        // is whole seconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(ago(minutes));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 300 times with a 200 ms sleep, about 60 seconds, for work done on other
        // threads; an exception thrown by done.call() ends the wait at once.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(200);
        }
        // The condition is checked once more, so a timeout fails the test instead of passing
        // silently.
        assertTrue(done.call());
    }

    /** The records a print command lists for one file, each as its joined lines. */
    private static List<String> records(String command, Path file) throws Exception {
        return Arrays.stream(String.join("\n", send("client:" + command)).split("\\+{6} [^+]* Start \\+{5}"))
                .filter(r -> r.contains(": " + file + "\n")).collect(Collectors.toList());
    }

    private static Path write(Path file, String... lines) throws Exception {
        Files.createDirectories(file.getParent());
        // Each line ends with a newline, including the last, and the returned path is the written
        // file.
        return Files.writeString(file, String.join("\n", lines) + "\n");
    }

    @Test
    void realTimeScanTurnsAppendedLinesIntoEventsUntilSwitchedOff() throws Exception {
        // Real-time scanning is switched on before the directory is added, so the new file is
        // scanned as it appears.
        send("client:setconfig:rtscan=true");
        Path alert = write(tmp.resolve("diag/rdbms/rtdb/rtdb1/trace/alert_rtdb1.log"),
                db(30), "Starting ORACLE instance (normal)");
        assertTrue(send("client:adddirectory:" + alert.getParent()).contains("SUCCESS"));
        // The scan runs on its own thread, so the startup is awaited rather than read at once.
        await(() -> records("printstartups", alert).size() == 1);

        // A newly dated line with an ORA error is appended; the real-time scan must notice the
        // growth and store the error.
        Files.writeString(alert, db(0) + "\nORA-01555: snapshot too old\n", StandardOpenOption.APPEND);
        await(() -> records("printerrors", alert).stream().anyMatch(r -> r.contains("ORA-01555")));
        // While the real-time scan runs, an on-demand scan is refused with this two-line reply.
        assertEquals(List.of("Real Time scan is running", "FAILED"), send("client:runodscan"));

        send("client:setconfig:rtscan=false");
        // The flag reads false as soon as the command returns, but the thread ends later, hence
        // the wait below.
        assertFalse(Global.isRtScanRunning());
        await(() -> !Global.getRtScanThread().isAlive());
    }

    @Test
    void onDemandScanFindsTheEventsOfAlertLogs() throws Exception {
        send("client:setconfig:rtscan=false");
        // Stopping the real-time scan first keeps runodscan from being refused as in the test
        // above.
        await(() -> !Global.getRtScanThread().isAlive());
        // Startup at 300 minutes ago, a non-default parameter at 299, an error with an incident
        // file at 200, and an immediate shutdown at 100 completing at 99.
        Path alert = write(tmp.resolve("diag/rdbms/oddb/oddb1/trace/alert_oddb1.log"),
                db(300), "Starting ORACLE instance (normal)",
                db(299), "System parameters with non-default values:", "  processes                = 300",
                "Starting background process PMON",
                db(200), "Errors in file /u01/diag/rdbms/oddb/oddb1/trace/oddb1_ora_1.trc  (incident=1):",
                "ORA-00600: internal error code, arguments: [kdsgrp1]",
                "Incident details in: /u01/diag/rdbms/oddb/oddb1/incident/incdir_1/oddb1_ora_1_i1.trc",
                db(100), "Shutting down instance (immediate)", db(99), "Instance shutdown complete");
        // Clusterware alert log: a missed-heartbeat warning for odnode2 at 60, its eviction at 59
        // and a reconfiguration at 58.
        Path crsAlert = write(tmp.resolve("grid/log/vm/alertvm.log"),
                crs(60), "[cssd(1234)]CRS-1612:Network communication with node odnode2 (2) missing for 50% of timeout"
                        + " interval.  Removal of this node from cluster in 14.340 seconds",
                crs(59), "[cssd(1234)]CRS-1607:Node odnode2 is being evicted in cluster incarnation 1; details at"
                        + " (:CSSNM00007:) in /u01/app/11.2.0/grid/log/node1/cssd/ocssd.log.",
                crs(58), "[cssd(1234)]CRS-1601:CSSD Reconfiguration complete. Active nodes are vm .");
        assertTrue(send("client:adddirectory:" + alert.getParent()).contains("SUCCESS"));
        assertTrue(send("client:adddirectory:" + crsAlert.getParent() + ":-r CRS:-d crs:-i crs").contains("SUCCESS"));
        // The inventory line of a file starts with its path and '!', so both files are listed once
        // the count reaches 2.
        await(() -> send("client:printinventory").stream().filter(l -> l.startsWith(alert + "!") || l.startsWith(crsAlert + "!")).count() == 2);

        // The scan runs twice with the same assertions, so a rescan must not store any event a
        // second time.
        for (int scan = 0; scan < 2; scan++) {
            send("client:setconfig:odscan=true");
            assertEquals(List.of("SUCCESS"), send("client:runodscan"));
            // If no "Run On Demand scan!" line exists yet, get() throws and the wait fails instead
            // of retrying.
            await(() -> send("client:printactions").stream().filter(l -> l.startsWith("Run On Demand scan!")).findFirst()
                    .get().endsWith("!COMPLETE!"));

            List<String> startups = records("printstartups", alert);
            List<String> shutdowns = records("printshutdowns", alert);
            assertEquals(1, startups.size());
            // Compares against Date.toString, which matches only because the stored time equals
            // ago(300) to the second.
            assertTrue(startups.get(0).contains("Startup Time  : " + ago(300)));
            assertEquals(1, shutdowns.size());
            assertTrue(shutdowns.get(0).contains("Shutdown Time    : " + ago(100)));
            // The shutdown record carries the time of the startup it closed.
            assertTrue(shutdowns.get(0).contains("Startup Time     : " + ago(300)));
            assertEquals(1, records("printparameters", alert).size());
            assertTrue(records("printparameters", alert).get(0).contains("Parameter Value :  300"));
            assertEquals(1, records("printerrors", alert).size());
            assertTrue(records("printerrors", alert).get(0).contains("Error Code   : ORA-00600"));
            assertEquals(1, records("printadrincidents", alert).size());
            assertTrue(records("printadrincidents", alert).get(0).contains("incdir_1/oddb1_ora_1_i1.trc"));
            List<String> evictions = records("printclustereviction", crsAlert);
            assertEquals(1, evictions.size());
            assertTrue(evictions.get(0).contains("Node             : odnode2"));
            // The completion time is that of the CRS-1607 line (59), not of the warning (60).
            assertTrue(evictions.get(0).contains("Complete Time    : " + ago(59)));
            assertEquals(1, records("printclusterreconfig", crsAlert).size());
            assertTrue(records("printclusterreconfig", crsAlert).get(0).contains("Nodes         : vm"));
        }
        // Each event line holds "!<type>!" and ends with "!" and the file path, and the reply ends
        // with DONE.
        List<String> events = send("client:printevents:-since 1d");
        assertEquals("DONE", events.get(events.size() - 1));
        for (String type : List.of("Instance Startup", "Instance Shutdown", "Database Error", "ADR Incident")) {
            assertTrue(events.stream().anyMatch(l -> l.contains("!" + type + "!") && l.endsWith("!" + alert)), type);
        }
        assertTrue(events.stream().anyMatch(l -> l.contains("!Cluster Eviction!") && l.endsWith("!" + crsAlert)));
    }

    /** Lines before the first date of a file take the file's first time. */
    @Test
    void undatedLineBeforeAnyDateTakesTheFilesFirstTime() throws Exception {
        TestHome.home();
        Path alert = write(tmp.resolve("diag/rdbms/nodate/nodate1/trace/alert_nodate1.log"),
                "Starting ORACLE instance (normal)", db(50), "Shutting down instance (abort)");
        FileEntity fe = new FileEntity(alert.toFile());
        fe.setFileType();
        fe.setFirstTimestamp(ago(50));
        // run() is called directly, so the scan completes on this thread before the assertions.
        new DriverClassMT(fe, AllSearchStrings.getInstance().getSearchStrings(), MatchDates.getInstance(), "OD").run();
        assertEquals(ago(50), InstanceStartup.getLastStartup(alert.toString()).getStartupTime());
        // Captures the word after "Shutdown Type" and its padding.
        assertEquals("abort", records("printshutdowns", alert).get(0).replaceAll("(?s).*Shutdown Type *: (\\w+).*", "$1"));
    }

    /** A startup after a startup is a crash of the first; a shutdown belongs to the last startup. */
    @Test
    void shutdownIsPairedWithTheLastStartupOfItsFile() throws Exception {
        TestHome.home();
        FileEntity fe = new FileEntity(write(tmp.resolve("alert_pair1.log"), "x").toFile());
        // The state starts with both flags FALSE and empty entities before any line is handled.
        hAlrtDbStartShut state = new hAlrtDbStartShut();
        state.setFoundStartup("FALSE");
        state.setFoundShutdown("FALSE");
        state.setStartup(new InstanceStartup());
        state.setShutdown(new InstanceShutdown());
        String[] lines = { "Starting ORACLE instance (normal)", "Starting ORACLE instance (normal)", "Shutting down instance (immediate)" };
        for (int i = 0; i < lines.length; i++) {
            // Lines are 30, 20 and 10 minutes ago for i = 0, 1 and 2.
            new handleAlertDbStartShut().run(fe, null, null, lines[i], ago(30 - 10 * i), null, state);
        }
        List<String> shutdowns = records("printshutdowns", Path.of(fe.getFileName()));
        assertEquals(2, shutdowns.size());
        // The second startup closes the first one as a crash.
        assertTrue(shutdowns.get(0).contains("Startup Time     : " + ago(30)) && shutdowns.get(0).contains(": crash"));
        // The immediate shutdown pairs with the startup of 20 minutes ago, the last one open.
        assertTrue(shutdowns.get(1).contains("Startup Time     : " + ago(20)) && shutdowns.get(1).contains(": immediate"));
    }

    /** A CRS-1607 line completes the node's saved eviction, or stands as a completed one of its own. */
    @Test
    void evictionLineCompletesItsNodesEviction() throws Exception {
        TestHome.home();
        FileEntity fe = new FileEntity(write(tmp.resolve("grid/log/vm/alertvm.log"), "x").toFile());
        hAlrtCluEviction state = new hAlrtCluEviction();
        String warning = "[cssd(1)]CRS-1612:Network communication with node evnodea (2) missing for 50% of timeout interval."
                + "  Removal of this node from cluster in 14.340 seconds";
        // Saves a 50% heartbeat warning for evnodea, 20 minutes ago.
        new handleAlertClusterEviction().run(fe, null, null, warning, ago(20), null, state);
        // evnodeb has no saved warning and stands alone, while evnodea completes its saved
        // eviction.
        for (String node : List.of("evnodeb", "evnodea")) {
            new handleAlertClusterEviction().run(fe, null, null, "[cssd(1)]CRS-1607:Node " + node
                    + " is being evicted in cluster incarnation 1; details at (:CSSNM00007:) in /u01/grid/log/node1/cssd/ocssd.log.",
                    ago(10), null, state);
        }
        List<String> evictions = records("printclustereviction", Path.of(fe.getFileName()));
        assertEquals(2, evictions.size());
        assertTrue(evictions.stream().anyMatch(r -> r.contains(": evnodea") && r.contains("Heartbeat %      : 50")
                && r.contains("Complete Time    : " + ago(10))));
        // An eviction without a warning reports 100 as its heartbeat percentage.
        assertTrue(evictions.stream().anyMatch(r -> r.contains(": evnodeb") && r.contains("Heartbeat %      : 100")));
    }

    /** Startups older than a week are all kept; the timeline draws each file and quotes in error texts. */
    @Test
    void oldStartupsAreKeptAndTheTimelineDrawsThem() throws Exception {
        send("client:setconfig:rtscan=false");
        await(() -> !Global.getRtScanThread().isAlive());
        // Minutes in a day, so 20 * day is twenty days ago.
        int day = 24 * 60;
        Path alert = write(tmp.resolve("diag/rdbms/olddb/olddb1/trace/alert_olddb1.log"),
                db(20 * day), "Starting ORACLE instance (normal)", db(19 * day), "Shutting down instance (immediate)",
                db(18 * day), "Starting ORACLE instance (normal)", db(17 * day), "Starting ORACLE instance (normal)",
                db(30), "ORA-01555: snapshot too old: rollback segment number 7 with name \"_SYSSMU7\" too small");
        assertTrue(send("client:adddirectory:" + alert.getParent()).contains("SUCCESS"));
        await(() -> send("client:printinventory").stream().anyMatch(l -> l.startsWith(alert + "!")));
        FileEntity fe = new FileEntity(alert.toFile());
        fe.setFileType();
        fe.setFirstTimestamp(ago(20 * day));
        new DriverClassMT(fe, AllSearchStrings.getInstance().getSearchStrings(), MatchDates.getInstance(), "OD").run();
        // Startups 20, 18 and 17 days ago are all kept, though older than a week.
        assertEquals(3, records("printstartups", alert).size());
        // a shutdown whose startup is not stored
        new InstanceShutdown(alert.toString(), ago(16 * day), ago(21 * day), "crash", "", 0).store();
        send("client:createSimileTimeline");
        String timeline = Files.readString(Path.of(Properties.simileTimelineXMLFile));
        assertTrue(timeline.contains("\"title\":\"" + alert + "\""));
        // Double quotes in the error text appear as single quotes in the timeline JSON.
        assertTrue(timeline.contains("name '_SYSSMU7' too small"));
    }

    /** A crash found before any startup points at a stored startup. */
    @Test
    void crashBeforeAnyStartupPointsAtAStoredStartup() throws Exception {
        TestHome.home();
        Path file = write(tmp.resolve("alert_crash1.log"), "x");
        FileEntity fe = new FileEntity(file.toFile());
        hAlrtDbStartShut state = new hAlrtDbStartShut();
        // The crash line comes before any startup of this file, 30 minutes ago.
        new handleAlertDbStartShut().run(fe, null, null, "Instance terminated by USER", ago(30), null, state);
        new handleAlertDbStartShut().run(fe, null, null, "Starting ORACLE instance (normal)", ago(20), null, state);
        assertTrue(records("printshutdowns", file).get(0).contains("Startup Time     : " + ago(30)));
        // A startup stored at the crash's own time is what the shutdown points at.
        assertTrue(records("printstartups", file).stream().anyMatch(r -> r.contains("Startup Time  : " + ago(30))));
    }

    /** An eviction line naming no node stands as an eviction of its own. */
    @Test
    void evictionLineWithoutNodeStandsAlone() throws Exception {
        TestHome.home();
        FileEntity fe = new FileEntity(write(tmp.resolve("grid/log/vm/alertvm.log"), "x").toFile());
        hAlrtCluEviction state = new hAlrtCluEviction();
        for (String line : List.of("[cssd(1)]CRS-1607:Node evnodec is being evicted in cluster incarnation 1",
                "[cssd(1)]CRS-1607:Eviction in cluster incarnation 2")) {
            new handleAlertClusterEviction().run(fe, null, null, line, ago(10), null, state);
        }
        assertEquals(2, records("printclustereviction", Path.of(fe.getFileName())).size());
    }

    /** The lines after a generic event are collected whatever other event was opened first. */
    @Test
    void genericEventCollectsItsLinesAfterAnotherEvent() throws Exception {
        TestHome.home();
        hGeneric holder = new hGeneric();
        holder.addEventInfo("DB_FIRST_EVENT", 3, null);
        holder.addEventInfo("DB_SECOND_EVENT", 3, null);
        // The second event's parameter is TRUE although another event was opened first.
        assertEquals("TRUE", holder.getParamValue("DB_SECOND_EVENT"));
    }

    /** The alert-log XML dumps are well-formed, whatever is stored. */
    @Test
    void alertLogXmlDumpsAreWellFormed() throws Exception {
        TestHome.home();
        StringWriter out = new StringWriter();
        BufferedWriter xml = new BufferedWriter(out);
        // A root element around all four dumps makes their output a single document; parse throws
        // on malformed XML and fails the test.
        xml.write("<alertlog>");
        handleAlertDbStartShut.dumpStartXml(xml);
        handleAlertDbStartShut.dumpShutXml(xml);
        handleAlertDbGeneralError.dumpXml(xml);
        handleAlertDbParameter.dumpXml(xml);
        xml.write("</alertlog>");
        xml.close();
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(out.toString())));
    }
}
