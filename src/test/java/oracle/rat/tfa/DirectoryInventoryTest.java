/*
 * Drives the test daemon with client lines sent over a fresh MessageHandler connection and checks
 * what it answers about log directories and their file inventory. The send helper appends a Bye
 * line, so each answer ends with "Bye" and tests compare against that tail. Inventory work
 * finishes in the background, so await polls a condition before a test moves on. The inventory
 * tests remove everything they added under tmp in a finally block, so later listings do not see
 * it.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

/** Log directories added, listed, changed and removed by client lines, and the inventory of their files. */
class DirectoryInventoryTest {
    /**
     * JUnit makes a fresh temporary directory for each test, and every directory a test registers
     * sits under it, so one removesubdirectories on tmp clears them all.
     */
    @TempDir
    Path tmp;

    /**
     * The extra Bye line makes the handler answer with a closing "Bye" after the command's own
     * lines, which the assertions below expect as the last element.
     */
    private static List<String> send(String line) throws Exception {
        return TestHome.send(line + "\nclient:Bye");
    }

    /**
     * The trimmed local host name, as the daemon prints it in directory, inventory and run-status
     * lines; the listener trace path is built from it too.
     */
    private static String host() {
        return new Host().getHostname().trim();
    }

    /**
     * Polls up to 300 times, 200 ms apart (about 60 seconds), then asserts the condition once more
     * so a timeout fails the test instead of passing silently.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(200);
        }
        assertTrue(done.call());
    }

    @Test
    void directoryIsAddedListedChangedAndRemoved() throws Exception {
        // The diag/rdbms/dirdb/dirdb1/trace layout matches the -d dirdb and -i dirdb1 options, and
        // the listing below reports the directory as dirdb, dirdb1, RDBMS.
        Path trace = Files.createDirectories(tmp.resolve("diag/rdbms/dirdb/dirdb1/trace"));
        Files.writeString(trace.resolve("alert_dirdb1.log"), "Mon Mar 05 14:07:01 2012\nStarting ORACLE instance (normal)\n");
        // A listener trace directory named after this host sits under the same root, so the one
        // adddirectory answers with both paths.
        Path lsnr = Files.createDirectories(tmp.resolve("diag/tnslsnr/" + host() + "/listener/trace"));
        Files.writeString(lsnr.resolve("listener.log"), "05-MAR-2012 14:08:01 * service_update * dirdb1 * 0\n");
        List<String> added = send("client:adddirectory:" + tmp + ":-d dirdb:-i dirdb1");
        // Only the last two lines are fixed; the lines before them are the directories found,
        // checked on the next line.
        assertEquals(List.of("SUCCESS", "Bye"), added.subList(added.size() - 2, added.size()));
        assertTrue(added.containsAll(List.of(trace.toString(), lsnr.toString())));
        // Listing fields are '!'-separated: path, host, database, instance, component, then
        // permission and further fields; only the permission changes between the two listings.
        String listed = trace + "!" + host() + "!dirdb!dirdb1!RDBMS!";
        assertTrue(send("client:printdirectories").contains(listed + "public!root!exclusions!false"));
        assertEquals(List.of("SUCCESS. UPDATED PERMISSION", "Bye"), send("client:modifydirectorypermission:" + trace + ":-private"));
        assertTrue(send("client:printdirectories").contains(listed + "private!root!exclusions!false"));
        assertEquals(List.of("DB EXISTS", "DONE", "Bye"), send("client:checkdbexistance:dirdb"));
        // These two commands arrive as node lines prefixed with the host name instead of "client";
        // after donecheckingdirectory with true, the stored record lists this host among its
        // shared hosts.
        assertEquals(List.of("SUCCESS", "Bye"), send(host() + ":checkdirectory:" + trace));
        assertEquals(List.of("SUCCESS", "Bye"), send(host() + ":donecheckingdirectory:" + trace + ":true"));
        // Reads the directory record straight from the store through its primary index, keyed by
        // the path string.
        assertTrue(new TFADirectoryDA(DbManager.getInstance().getEntityStore()).pIdx.get(trace.toString()).getSharedHosts().contains(host()));

        // Removing the listener directory first leaves only the trace directory under tmp, so
        // removesubdirectories reports exactly that one path.
        assertEquals(List.of("SUCCESS", "Bye"), send("client:removedirectory:" + lsnr));
        assertEquals(List.of("The following directories were successfully removed from TFA:", trace.toString(), "DONE", "Bye"),
                send("client:removesubdirectories:" + tmp));
        // Once both are removed, neither the directory listing nor the inventory may mention tmp.
        assertFalse((send("client:printdirectories").toString() + send("client:printinventory")).contains(tmp.toString()));
    }

    @Test
    void missingDirectoryIsRefusedAndTheConnectionEnds() {
        // Without a Bye line the handler ends the connection after the failure line, so that line
        // alone comes back; the timeout fails the test if the connection stays open.
        assertEquals(List.of("FAILED. Directory does not exist."), assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> TestHome.send("client:adddirectory:" + tmp.resolve("none") + ":-d dirdb:-i dirdb1")));
    }

    /** Known types get their first and last times; ignored files are skipped; untyped ones are listed apart. */
    @Test
    void filesAreInventoriedByTypeAndIgnoreLists() throws Exception {
        Path trace = Files.createDirectories(tmp.resolve("diag/rdbms/invdb/invdb1/trace"));
        Files.writeString(trace.resolve("alert_invdb1.log"), "Mon Mar 05 14:07:01 2012\n"
                + "Starting ORACLE instance (normal)\nTue Mar 06 09:15:42 2012\nORA-00600: internal error code\n");
        Path untyped = Files.writeString(trace.resolve("sqlnet.log"), "Fatal NI connect error 12170.\n");
        Files.writeString(trace.resolve("invdb1_ora_1.dmp"), "dump\n");
        Path cdump = Files.createDirectories(tmp.resolve("diag/rdbms/invdb/invdb1/cdump"));
        Files.writeString(cdump.resolve("invdb1_ora_2.trc"), "*** 2012-03-06 09:15:40.123\ncore dump\n");
        try {
            send("client:adddirectory:" + tmp + ":-d invdb:-i invdb1");
            List<String> inventory = new ArrayList<String>();
            for (String line : send("client:printinventory")) {
                if (line.startsWith(tmp.toString())) {
                    // Keeps each line from its second '!' on, dropping the path and the field
                    // after it, so file names do not enter the comparison; "p!x!Alert Log -
                    // DB!..." becomes "!Alert Log - DB!...".
                    inventory.add(line.substring(line.indexOf('!', line.indexOf('!') + 1)));
                }
            }
            // Exactly two lines start with tmp, in this order: the alert log with its first and
            // last timestamps cut to minutes, and a line with no type and empty times.
            assertEquals(List.of("!Alert Log - DB!Mar/05/12 14:07!Mar/06/12 09:15!0!" + host(), "!null!!!0!" + host()), inventory);
            // sqlnet.log has no file type, so its path is written, wrapped in filename tags, to
            // the file named by Properties.filesWithNoFileTypes; that write comes later, hence the
            // wait.
            await(() -> Files.readString(Path.of(Properties.filesWithNoFileTypes)).contains("<filename>" + untyped + "</filename>"));
        } finally {
            send("client:removesubdirectories:" + tmp);
        }
    }

    /** runinventory goes through ActionHandler; the inventory is read back from the store and from inventory.xml. */
    @Test
    void runInventoryPicksUpNewFilesAndWritesInventoryXml() throws Exception {
        Path trace = Files.createDirectories(tmp.resolve("diag/rdbms/rundb/rundb1/trace"));
        Files.writeString(trace.resolve("alert_rundb1.log"), "Mon Mar 05 14:07:01 2012\nStarting ORACLE instance (normal)\n");
        try {
            send("client:adddirectory:" + tmp + ":-d rundb:-i rundb1");
            // a full run that adddirectory resumed skips files written while it runs
            await(() -> send("client:printinvrunstat").get(0).startsWith(host() + "!NOTRUNNING!"));
            // Written only after the first run has ended, so only the explicit runinventory below
            // can pick it up.
            Path newer = Files.writeString(trace.resolve("rundb1_ora_7.trc"), "*** 2012-03-06 09:15:40.123\nsession\n");
            assertEquals(List.of("SUCCESS", "Bye"), send("client:runinventory"));
            // Each stage is awaited on its own: the new file shows in the merged inventory, then
            // the run ends, then inventory.xml lists it.
            await(() -> send("client:printinventorymerge").contains(newer.toString()));
            await(() -> send("client:printinvrunstat").get(0).equals(host() + "!NOTRUNNING!"));
            await(() -> inventoryXmlFiles().contains(newer.toString()));
            // The inventory location comes back as Properties.inventoryDir followed by a single
            // '!'.
            assertEquals(List.of(Properties.inventoryDir + "!", "DONE", "Bye"), send("client:getInventoryLocation:" + host()));
            List<String> rediscovery = send("client:lastrediscoveryrun");
            // The first line, the last rediscovery run, is not compared; only the two lines after
            // it are.
            assertEquals(List.of("DONE", "Bye"), rediscovery.subList(1, 3));
        } finally {
            send("client:removesubdirectories:" + tmp);
        }
    }

    /** A runinventory without arguments that finds a component run going waits for it, then runs in full. */
    @Test
    void fullRunWaitsForAComponentRun() throws Exception {
        // Waits until no inventory run is going on this host before recording one by hand.
        await(() -> send("client:printinvrunstat").get(0).startsWith(host() + "!NOTRUNNING!"));
        // A CRS component run recorded as RUNNING for this host, which the full runinventory below
        // finds in progress.
        InventoryRun crs = new InventoryRun(host());
        crs.setStatus("RUNNING");
        crs.setArguments("CRS");
        crs.store();
        assertEquals(List.of("SUCCESS", "Bye"), send("client:runinventory"));
        // The full run is accepted and shows as a RUNNING "Run inventory" action from tfactl while
        // the CRS record still says RUNNING.
        await(() -> send("client:printactions:RUNNING:1d").stream().anyMatch(l -> l.startsWith("Run inventory!" + host() + "!tfactl!")));
        // Leaves the full run waiting for a moment before the component run completes.
        Thread.sleep(1000);
        crs.setStatusComplete();
        crs.store();
        // The state goes back to NOTRUNNING only after the waiting full run has gone through.
        await(() -> send("client:printinvrunstat").get(0).equals(host() + "!NOTRUNNING!"));
    }

    /** The file names of inventory.xml, read as InventoryXMLReader reads them. */
    private static List<String> inventoryXmlFiles() throws Exception {
        // Collects the text of the first file_name element under each file element, in document
        // order.
        List<String> names = new ArrayList<String>();
        NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(Properties.inventoryXMLFile)).getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            names.add(((org.w3c.dom.Element) files.item(i)).getElementsByTagName("file_name").item(0).getTextContent());
        }
        return names;
    }
}
