/*
 * Drives client command lines through TestHome.send and checks each answer against the state it
 * should read or change in Properties and Global. ask appends a client:Bye line so every exchange
 * ends, then strips that closing Bye, so most expectations list only the command's own lines,
 * usually ending in DONE, SUCCESS or FAILED. Tests that change settings, users, log limits or
 * stored events put the old values back in finally blocks, because those values live in static
 * fields and files that later tests read. The taillog test alone opens its own socket and
 * MessageHandler, since its command keeps streaming.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client jobs of configuration, tracing, users, logs, actions, tasks, timeline and remote commands. */
class ClientJobsTest {

    /** The answer to one client line, without the "Bye" of the line that ends the connection. */
    private static List<String> ask(String line) throws Exception {
        // The trailing client:Bye makes the exchange end once the real command is answered.
        List<String> answer = new ArrayList<String>(TestHome.send(line + "\nclient:Bye"));
        // The Bye is removed only when it is the last line; a connection that closes without
        // answering it gives an empty list, which the wrong-argument test relies on.
        if (!answer.isEmpty() && answer.get(answer.size() - 1).equals("Bye")) {
            answer.remove(answer.size() - 1);
        }
        return answer;
    }

    private static String host() throws Exception {
        TestHome.home();
        // Trimmed because the answers compare the host name as plain text.
        return new Host().getHostname().trim();
    }

    @Test
    void printsConfigVersionBuildAndHome() throws Exception {
        // printconfig answers one line of "!"-separated fields; index 0 is the version, 7
        // trimfiles, 15 the host, 16 and 17 the log size and count.
        String[] config = ask("client:printconfig").get(0).split("!");
        assertEquals(18, config.length);
        assertEquals(Properties.tfaVersion, config[0]);
        assertEquals(host(), config[15]);
        // Only the first four lines are fixed: each value line is followed by an empty line.
        assertEquals(List.of("Number of Threads to inventory files in parallel : " + Global.getThreadPoolSizeForInventory(),
                "", "File Count to switch inventory to parallel file processing : " + Global.getFileCountInventorySwitch(),
                ""), ask("client:printinternalconfig").subList(0, 4));
        assertEquals(List.of("TFA Version : " + Properties.tfaVersion, "DONE"), ask("client:checkversion"));
        assertEquals(List.of(Properties.getTFABuildID(), "DONE"), ask("client:printbuildversion"));
        assertEquals(List.of(TestHome.home(), "DONE"), ask("client:printtfahome"));
        assertEquals(List.of("Valid FileTypePatternXML", "DONE"), ask("client:validatefiletypepattern"));
        // These two answer a bare "host!flag" line without DONE.
        assertEquals(List.of(host() + "!" + Properties.isAutoPatchingEnabled()), ask("client:checkautopatchingenabled"));
        assertEquals(List.of(host() + "!" + Properties.isKeystoresUpdated()), ask("client:checkkeystoresupdated"));
    }

    @Test
    void setconfigRewritesConfigFileReadAtStart() throws Exception {
        // Saved so the finally block can write the original value back through setconfig.
        long minTime = Global.getMinTimeForAutoDiagCollection();
        try {
            assertEquals(List.of("DONE"), ask("client:setconfig:trimfiles=false"));
            assertEquals(List.of("DONE"), ask("client:setconfig:minTimeForAutoDiagCollection=901"));
            // Field 7 of printconfig is the trimfiles setting, so "false" shows the change reached
            // the live config.
            assertEquals("false", ask("client:printconfig").get(0).split("!")[7]);
            List<String> file = Files.readAllLines(Path.of(Properties.configFile));
            assertTrue(file.contains("trimfiles=false") && file.contains("minTimeForAutoDiagCollection=901"));
            // Trimming is switched on by hand first, so a false value after the re-read can only
            // have come from the rewritten file.
            Global.setTrimmingOn(true);
            // readConfigFile is private; reflection makes the config file be read again as at
            // start.
            Method read = Properties.class.getDeclaredMethod("readConfigFile");
            read.setAccessible(true);
            read.invoke(Properties.getInstance());
            assertFalse(Global.isTrimmingOn());
        } finally {
            // Restored through setconfig so both the file and the live value go back.
            ask("client:setconfig:minTimeForAutoDiagCollection=" + minTime);
            ask("client:setconfig:trimfiles=true");
        }
    }

    @Test
    void traceLevelsAndTracingAreSet() throws Exception {
        int level = Global.getTraceLevel();
        int inventory = Global.getInventorytraceLevel();
        try {
            // The INVENTORY form sets the inventory trace level to 4, checked on the next line.
            assertEquals(List.of("DONE"), ask("client:setconfig:tracelevel=INVENTORY:4:0"));
            assertEquals(4, Global.getInventorytraceLevel());
            assertEquals(List.of("SUCCESS"), ask("client:settracingoff"));
            assertFalse(Global.tracingOn);
            assertEquals(List.of("SUCCESS"), ask("client:settracingon"));
            assertTrue(Global.tracingOn);
            // One above the saved level, so the check cannot pass by leaving the level as it was.
            assertEquals(List.of("SUCCESS"), ask("client:settracelevel:" + (level + 1)));
            assertEquals(level + 1, Global.getTraceLevel());
        } finally {
            // Restored directly in Global, since the client commands were the thing under test.
            Global.setTraceLevel(level);
            Global.setInventorytraceLevel(inventory);
            Global.setTracingOn();
        }
    }

    @Test
    void cookieAndWalletPasswordAreStored() throws Exception {
        // nanoTime makes the value unique, so a value stored by an earlier run cannot satisfy the
        // check.
        String cookie = "cookie" + System.nanoTime();
        assertEquals(List.of("DONE"), ask("client:setconfig:cookie=" + cookie));
        assertEquals(List.of(cookie, "DONE"), ask("client:printcookie"));
        assertEquals(List.of("DONE"), ask("client:setconfig:walletpassword=" + cookie + "w"));
        assertEquals(List.of(cookie + "w", "DONE"), ask("client:printwalletpassword"));
    }

    @Test
    void userIsAddedCheckedUnblockedAndRemoved() throws Exception {
        // The last field false adds the user blocked, which is why the first access check fails.
        assertEquals(List.of("ADDED", "DONE"), ask("client:addtfauser:-l:jobuser:USER:false"));
        assertTrue(ask("client:listtfausers").contains("jobuser!USER!false"));
        assertEquals(List.of("FAILED"), ask("client:checktfaaccess:jobuser:nogroup"));
        assertEquals(List.of("UNBLOCKED", "DONE"), ask("client:unblocktfauser:-l:jobuser"));
        assertEquals(List.of("SUCCESS"), ask("client:checktfaaccess:jobuser:nogroup"));
        assertEquals(List.of("ACCESS GRANTED", "DONE"), ask("client:checkuseraccess:jobuser:nogroup"));
        assertEquals(List.of("REMOVED", "DONE"), ask("client:removetfauser:-l:jobuser"));
        // After removal no row for the user may remain, in its unblocked form either.
        assertFalse(ask("client:listtfausers").contains("jobuser!USER!true"));
        // Removing a user who is no longer there answers only DONE, without REMOVED.
        assertEquals(List.of("DONE"), ask("client:removetfauser:-l:jobuser"));
    }

    @Test
    void groupDecidesOnlyForUserWithoutRecord() throws Exception {
        ask("client:addtfauser:-l:jobgroup:GROUP:true");
        ask("client:addtfauser:-l:jobblocked:USER:false");
        try {
            // A user with no record of its own is granted through its allowed group.
            assertEquals(List.of("ACCESS GRANTED", "DONE"), ask("client:checkuseraccess:jobnobody:jobgroup"));
            // A user with its own blocked record gets no ACCESS GRANTED even though its group is
            // allowed.
            assertEquals(List.of("DONE"), ask("client:checkuseraccess:jobblocked:jobgroup"));
        } finally {
            ask("client:removetfauser:-l:jobgroup");
            ask("client:removetfauser:-l:jobblocked");
        }
    }

    @Test
    void defaultUsersComeFromCrsSettings(@TempDir Path crs) throws Exception {
        Files.createDirectories(crs.resolve("crs/install"));
        // defaultusers reads the owner and DBA group from this params file under crsHome, giving
        // one USER and one GROUP row.
        Files.writeString(crs.resolve("crs/install/crsconfig_params"), "ORACLE_OWNER=jobgrid\nORA_DBA_GROUP=jobdba\n");
        TestHome.home();
        String saved = Properties.crsHome;
        // Pointed at the temp directory for the test only; restored and all users removed in
        // finally.
        Properties.crsHome = crs.toString();
        try {
            assertEquals(List.of("REMOVED", "DONE"), ask("client:removeallusers:-l"));
            // With every user removed the list answers only DONE.
            assertEquals(List.of("DONE"), ask("client:listtfausers"));
            assertEquals(List.of("SUCCESS", "DONE"), ask("client:defaultusers:-l"));
            List<String> defaults = List.of("jobdba!GROUP!true", "jobgrid!USER!true", "DONE");
            assertEquals(defaults, ask("client:listtfausers"));
            ask("client:addtfauser:-l:jobextra:USER:true");
            // resettfausers drops the extra user and leaves just the defaults again.
            assertEquals(List.of("RESET", "DONE"), ask("client:resettfausers:-l"));
            assertEquals(defaults, ask("client:listtfausers"));
        } finally {
            Properties.crsHome = saved;
            ask("client:removeallusers:-l");
        }
    }

    @Test
    void logIsPrintedAndItsLimitsStored() throws Exception {
        String marker = "printlog marker " + System.nanoTime();
        // A unique marker in the log proves printlog prints current lines, not a stale copy.
        LogFile.writeLog(marker);
        List<String> log = ask(host() + ":printlog");
        assertEquals("Node: " + host(), log.get(0));
        assertTrue(log.stream().anyMatch(l -> l.endsWith(marker)));
        assertEquals(List.of(Properties.logDir + "!", "DONE"), ask("client:getLogDirectory"));
        // The size is kept in bytes but set and printed in megabytes; 52428800 bytes gives 50, so
        // the update sends 51.
        int size = Properties.getMaxLogSize() / (1024 * 1024);
        int count = Properties.getMaxLogCount();
        try {
            assertEquals(List.of("UPDATED", "DONE"), ask("client:updateMaxLogSize:" + (size + 1) + ":-l"));
            assertEquals(List.of("UPDATED", "DONE"), ask("client:updateMaxLogCount:" + (count + 1) + ":-l"));
            String[] config = ask("client:printconfig").get(0).split("!");
            // size + 1 is summed before the string is appended, so 50 becomes "51", not "501".
            assertEquals(List.of(size + 1 + "", count + 1 + ""), List.of(config[16], config[17]));
        } finally {
            ask("client:updateMaxLogSize:" + size + ":-l");
            ask("client:updateMaxLogCount:" + count + ":-l");
        }
    }

    @Test
    void taillogStreamsNewLogLines() throws Exception {
        TestHome.home();
        // An ephemeral loopback port with a backlog of one; the handler is run directly on the
        // accepted socket.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            Thread handler = new Thread(new MessageHandler(server.accept()));
            // Daemon thread, because the handler keeps streaming tail output and must not keep the
            // JVM alive.
            handler.setDaemon(true);
            handler.start();
            new PrintWriter(client.getOutputStream(), true).println("client:taillog");
            // Each readLine fails after 20 seconds without data instead of blocking the build.
            client.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            assertEquals("Executing command : tail -f " + Properties.logFile, in.readLine());
            String marker = "taillog marker " + System.nanoTime();
            LogFile.writeLog(marker);
            String line = in.readLine();
            // Other log lines may come first; reading stops at the line ending in the marker.
            while (!line.endsWith(marker)) {
                line = in.readLine();
            }
        } finally {
            // tail -f never ends on its own, so any child process running it on the log file is
            // destroyed.
            ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("")
                    .endsWith("tail -f " + Properties.logFile)).forEach(ProcessHandle::destroy);
        }
    }

    @Test
    void requestedActionIsListed() throws Exception {
        assertEquals(List.of("SUCCESS"), ask("client:runinventory"));
        String row = "Run inventory!" + host() + "!tfactl!";
        // All four states and a one-day window, so the inventory request is listed whatever stage
        // it has reached.
        List<String> actions = ask("client:printactions:COMPLETE,FAILED,RUNNING,REQUESTED:1d");
        assertTrue(actions.stream().anyMatch(l -> l.startsWith(row)));
        assertEquals("DONE", actions.get(actions.size() - 1));
        // showactionmonitor must list the same request row.
        assertTrue(ask("client:showactionmonitor").stream().anyMatch(l -> l.startsWith(row)));
    }

    @Test
    void problemSetTasksAreRun() throws Exception {
        assertEquals(List.of("Problem Sets :", "1. Node load (tasks : UPTIME, MEMORY)",
                "2. Disk space (tasks : DISK_USAGE, INODE_USAGE)", "DONE"), ask("client:printproblemsets"));
        // Set 1 runs its tasks in order, UPTIME first with its command, then MEMORY.
        List<String> run = ask("client:runtasks:1");
        assertEquals(List.of("Task UPTIME : Uptime and load averages", "Command : uptime"), run.subList(0, 2));
        assertTrue(run.contains("Task MEMORY : Memory use in MB"));
        assertEquals("DONE", run.get(run.size() - 1));
        // A set number that does not exist is refused.
        assertEquals(List.of("INVALID INPUT", "FAILED"), ask("client:runtasks:999"));
    }

    @Test
    void timelineIsWrittenFromStoredEvents(@TempDir Path tmp) throws Exception {
        String file = tmp.resolve("crsd.log").toString();
        TestHome.home();
        // The event is stored keyed by the file name, which is also how the finally block deletes
        // it.
        new AlertClusterReconfiguration(file, new Date(), "jobnode1 jobnode2", "CRS-1601", "reconfig").store();
        try {
            assertEquals(List.of("SUCCESS"), ask("client:createSimileTimeline"));
            // The timeline is written as JSON despite the XML name of its path property.
            String timeline = Files.readString(Path.of(Properties.simileTimelineXMLFile));
            assertTrue(timeline.startsWith("{\"events\":[") && timeline.contains("Reconfiguration: jobnode1 jobnode2"));
        } finally {
            AlertClusterReconfiguration.deleteClusterReconfigurartionEvent(file);
        }
    }

    @Test
    void commandsRunInHostAndByTag() throws Exception {
        // only the commands of the TFA command tags run
        assertEquals(List.of("DONE"), ask("client:runcommandinhost:/bin/echo hello"));
        // executecommand runs for root only
        assumeTrue("root".equals(System.getProperty("user.name")));
        Path wallet = Path.of(Properties.internalDir, "tfawallet");
        assertEquals(List.of("DONE"), ask("client:executecommand:" + host() + ":maketfawallet"));
        // The answer can come before the wallet exists, so the check polls up to 50 times 100 ms.
        for (int i = 0; i < 50 && !Files.isDirectory(wallet); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.isDirectory(wallet));
        assertEquals(List.of("DONE"), ask("client:executecommand:" + host() + ":removewallet"));
        for (int i = 0; i < 50 && Files.exists(wallet); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(wallet));
        // A command that is not among the command tags is refused by name.
        assertEquals(List.of("ERROR: Unauthorized TFA command : rm", "DONE"), ask("client:executecommand:" + host() + ":rm"));
        String tfactl = TestHome.home() + "/bin/tfactl";
        // executecommandprint accepts only the tfactl path as its command.
        assertEquals(List.of("ERROR: Unexpected command echo", "DONE"), ask("client:executecommandprint:" + host() + ":echo:x"));
        // Only the tfahome line may come back; the "; echo injected" part must not run as a second
        // command.
        List<String> printed = ask("client:executecommandprint:" + host() + ":" + tfactl + ":print tfahome; echo injected");
        assertEquals(List.of(TestHome.home(), "DONE"), printed);
    }

    @Test
    void executeCommandIsRefusedToOtherUsers() throws Exception {
        String host = host(), user = System.getProperty("user.name");
        // The refusal is decided by this JVM's user.name property, so it is swapped for a non-root
        // name and restored in finally.
        System.setProperty("user.name", "tfauser");
        try {
            assertEquals(List.of("User 'tfauser' do not have permissions to run executecommand.", "DONE"),
                    ask("client:executecommand:" + host + ":maketfawallet"));
        } finally {
            System.setProperty("user.name", user);
        }
    }

    @Test
    void wrongArgumentEndsTheConnectionUnanswered() {
        int level = Global.getTraceLevel();
        // A malformed argument must end the connection rather than hang; the timeout aborts the
        // test if it does not.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // An empty list means not even the appended Bye was answered: "high" is not a number
            // and runtasks lacks its set number.
            assertEquals(List.of(), ask("client:settracelevel:high"));
            assertEquals(List.of(), ask("client:runtasks"));
        });
        // The rejected level must not have reached the stored trace level.
        assertEquals(level, Global.getTraceLevel());
    }
}
