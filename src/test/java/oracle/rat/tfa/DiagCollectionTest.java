/*
 * Registers a temp trace directory once for the whole class, writes trace files whose "***"
 * timestamps lie set numbers of minutes in the past, and waits until the inventory holds them.
 * Each test then starts a collection through a client line and reads the finished zip from the
 * repository with zip, which waits for the summary entry ending in ".zip.txt" before the contents
 * are checked. Together the tests cover the time window, concurrent collections, string masking,
 * inventory before collection, repository commands, collections started by critical events, the
 * date forms and trimming. The files, the inventory and the repository are shared by all tests.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Collections of inventoried logs for a time window into the repository, and the rules they rest on. */
class DiagCollectionTest {
    /**
     * Static, so the directory made in registerLogs stays for every test of the class.
     */
    @TempDir
    static Path logs;
    static Path trace;

    private static List<String> send(String line) throws Exception {
        // Unlike the other test classes' ask, the closing Bye stays in the answer, so expectations
        // end with "Bye".
        return TestHome.send(line + "\nclient:Bye");
    }

    private static String host() {
        return new Host().getHostname().trim();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 450 polls of 200 ms, about 90 seconds; the final call is asserted so a timeout
        // fails with the condition still false.
        for (int i = 0; i < 450 && !done.call(); i++) {
            Thread.sleep(200);
        }
        assertTrue(done.call());
    }

    /** A trace file with one "*** <time>" entry per age in minutes, each followed by "entry <age>". */
    private static void write(String name, int... minutesAgo) throws Exception {
        StringBuilder text = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        for (int m : minutesAgo) {
            // 60000L keeps the product in long; write("x", 40) gives the entry "*** <now minus 40
            // min>" and "entry 40 maskme_h10".
            text.append("*** ").append(format.format(new Date(System.currentTimeMillis() - m * 60000L)))
                    .append("\nentry ").append(m).append(m < 60 ? " maskme_h10\n" : "\n");
        }
        Files.writeString(trace.resolve(name), text);
    }

    @BeforeAll
    static void registerLogs() throws Exception {
        trace = Files.createDirectories(logs.resolve("diag/rdbms/coldb/coldb/trace"));
        // File 1 lies nine to ten hours back, outside a one-hour window; file 2 lies inside it.
        write("coldb_ora_1.trc", 600, 540);
        write("coldb_ora_2.trc", 40, 20, 10);
        // Entries every 30 minutes from 4320 down to 30; the iteration stops before 0, giving 144
        // entries.
        write("coldb_ora_3.trc", java.util.stream.IntStream.iterate(4320, m -> m > 0, m -> m - 30).toArray());
        // The directory is added with the coldb tags that later collections select by -database.
        assertTrue(send("client:adddirectory:" + trace + ":-d coldb:-i coldb").contains("SUCCESS"));
        // The last file written is awaited, so every test starts with all three files inventoried.
        await(() -> TFAInventoryManager.getFileEntity(trace.resolve("coldb_ora_3.trc").toString()) != null);
    }

    /** The finished zip of the repository (or its tag directory) as entry name -> text. */
    private static Map<String, String> zip(String path) throws Exception {
        Map<String, String> entries = new HashMap<String, String>();
        await(() -> {
            // A zip that is missing or still being written fails to open and counts as not ready;
            // entries read earlier are overwritten on the next try.
            try (ZipFile z = new ZipFile(path)) {
                for (ZipEntry e : java.util.Collections.list(z.entries())) {
                    entries.put(e.getName(), new String(z.getInputStream(e).readAllBytes()));
                }
                // The summary entry is taken as the sign the zip is complete.
                return entries.keySet().stream().anyMatch(n -> n.endsWith(".zip.txt"));
            } catch (Exception e) {
                return false;
            }
        });
        return entries;
    }

    private static String repo(String zipName) {
        // Collections are named with the host name in front of the zip name given by -z.
        return RepositoryManager.getRepository().getDirectory() + File.separator + host() + "." + zipName;
    }

    private static String entry(Map<String, String> zip, String file) {
        // Matches by the file name after the last slash, whatever directory the zip puts it under;
        // null if absent.
        return zip.keySet().stream().filter(n -> n.endsWith("/" + file)).map(zip::get).findFirst().orElse(null);
    }

    @Test
    void collectionHoldsTheFilesOfItsWindow() throws Exception {
        assertEquals(List.of("SUCCESS", "Bye"), send(host() + ":startdiagcollection:-since 1h -database coldb -node local -z h10win"));
        Map<String, String> zip = zip(repo("h10win.zip"));
        // File 2's newest entry is ten minutes old, inside the one-hour window.
        assertTrue(entry(zip, "coldb_ora_2.trc").contains("entry 10"));
        assertEquals(null, entry(zip, "coldb_ora_1.trc"));
        // A copy of the summary is also kept next to the zip in the repository.
        assertTrue(new File(repo("h10win.zip.txt")).exists());
        assertTrue(send("client:printcollections").stream().anyMatch(l -> l.contains(repo("h10win.zip"))));
    }

    /** Two collections at once, neither with a log id, both complete. */
    @Test
    void twoCollectionsAtOnceBothComplete() throws Exception {
        // The second collection runs on its own thread so both are requested at the same time.
        Thread other = new Thread(() -> {
            try {
                send(host() + ":startdiagcollection:-since 1h -database coldb -node local -z h10twoa");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        other.start();
        send(host() + ":startdiagcollection:-since 1h -database coldb -node local -z h10twob");
        other.join();
        // "-z h10two" matches both names, so the wait ends when both have finished either way.
        await(() -> send("client:printactions:COMPLETE,FAILED:1d").stream().filter(l -> l.contains("-z h10two")).count() == 2);
        assertTrue(send("client:printactions:FAILED:1d").stream().noneMatch(l -> l.contains("-z h10two")));
    }

    @Test
    void maskedStringsAreReplacedInCollectedCopies() throws Exception {
        Path xml = Path.of(Properties.maskStringsXml);
        String shortHost = host().split("\\.")[0];
        // Two mappings: the marker string in recent entries, and the short host name, which also
        // renames the zip.
        Files.writeString(xml, "<mask_strings><mask_string><original>maskme_h10</original>"
                + "<replacement>masked_h10</replacement></mask_string><mask_string><original>" + shortHost
                + "</original><replacement>h10host</replacement></mask_string></mask_strings>");
        Field instance = MaskStrings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        try {
            // Clearing the singleton field makes getInstance read the new XML file.
            instance.set(null, null);
            MaskStrings.getInstance();
            assertEquals(List.of("SUCCESS", "Bye"), send("client:ziptracesfordates:-since 1h -database coldb -node local -z h10mask"));
            // The zip is named with the masked host instead of the real one.
            Map<String, String> zip = zip(RepositoryManager.getRepository().getDirectory() + File.separator + "h10host.h10mask.zip");
            String copy = entry(zip, "coldb_ora_2.trc");
            assertTrue(copy.contains("entry 10 masked_h10"));
            assertFalse(copy.contains("maskme_h10"));
            // the extra files too go under the masked host name
            assertTrue(zip.keySet().stream().noneMatch(n -> n.startsWith(shortHost + "/")));
        } finally {
            Files.delete(xml);
            instance.set(null, null);
            // Masking is switched off so later collections are not masked.
            Global.maskingOn = false;
        }
    }

    /** A component given first is inventoried too, so a file written since the last run is collected. */
    @Test
    void componentGivenFirstIsInventoried() throws Exception {
        // The inventory must be idle first, so the new file can only come in through the
        // collection's own inventory run.
        await(() -> send("client:printinvrunstat").get(0).startsWith(host() + "!NOTRUNNING!"));
        write("coldb_ora_4.trc", 5);
        assertEquals(List.of("SUCCESS", "Bye"), send(host() + ":startdiagcollection:-database coldb -os -since 1h -node local -z h10first"));
        assertTrue(entry(zip(repo("h10first.zip")), "coldb_ora_4.trc").contains("entry 5"));
    }

    @Test
    void repositoryIsReportedAndChanged() throws Exception {
        String dir = RepositoryManager.getRepository().getDirectory();
        long size = RepositoryManager.getRepository().getMaxSizeMegabytes();
        assertEquals(List.of(dir, "DONE", "Bye"), send("client:printlocationofrepository"));
        assertEquals(List.of(dir + "!", "DONE", "Bye"), send("client:getRepositoryLocation:" + host()));
        assertEquals(List.of("Repository is open", "DONE", "Bye"), send("client:checkrepositoryisopen"));
        Files.createDirectories(Path.of(dir, "h10tag"));
        assertEquals(List.of("Tag already exists in host " + host(), "DONE", "Bye"), send("client:checktagexists:h10tag"));
        assertEquals(List.of("DONE", "Bye"), send("client:checktagexists:h10none"));
        // The size change is applied in the background, hence the wait for the repository to
        // report it.
        assertEquals(List.of("SUCCESS", "Bye"), send("client:changerepositorysize:CURRENT 4321"));
        await(() -> RepositoryManager.getRepository().getMaxSizeMegabytes() == 4321);
        assertEquals(List.of("4321", "DONE", "Bye"), send("client:printmaxsizeofrepository"));
        // The original size is written back and awaited so later tests see it.
        send("client:changerepositorysize:CURRENT " + size);
        await(() -> RepositoryManager.getRepository().getMaxSizeMegabytes() == size);
    }

    /** A critical event leads TrimZipHandler to a collection around it, whose summary names the event. */
    @Test
    void criticalEventLeadsToACollection() throws Exception {
        long minTime = Global.getMinTimeForAutoDiagCollection();
        // Ten minutes back, cut to whole seconds so the zip name formatted to seconds matches the
        // event's time.
        Date time = new Date(System.currentTimeMillis() / 1000 * 1000 - 600000L);
        String zipName = new SimpleDateFormat("yyyy_MM_dd'T'HH:mm:ss").format(time) + ".zip";
        // A minimum of zero lets the event lead to a collection at once.
        Global.setMinTimeForAutoDiagCollection(0);
        try {
            Global.addToCriticalEvents(new EventMapEntity(time, "Instance terminated by USER, pid = 1",
                    "Instance terminated by", 600000L, 300000L, trace.resolve("coldb_ora_2.trc").toString(), null));
            String[] found = new String[1];
            await(() -> send("client:printcollections").stream().filter(l -> l.contains("." + zipName + "!"))
                    .peek(l -> found[0] = l.split("!")[2]).count() > 0);
            Map<String, String> zip = zip(found[0]);
            assertTrue(zip.get(host() + "." + zipName + ".txt").contains("Event time: " + time));
            assertTrue(entry(zip, "coldb_ora_2.trc").contains("entry 10"));
        } finally {
            Global.setMinTimeForAutoDiagCollection(minTime);
        }
    }

    /** Events that follow each other closely after the first group's window go into one collection. */
    @Test
    void closeEventsAfterTheWindowShareOneCollection() throws Exception {
        long minTime = Global.getMinTimeForAutoDiagCollection();
        // Fifteen minutes back, with the minimum time set to five.
        Date time = new Date(System.currentTimeMillis() / 1000 * 1000 - 900000L);
        String zipName = new SimpleDateFormat("yyyy_MM_dd'T'HH:mm:ss").format(time) + ".zip";
        Global.setMinTimeForAutoDiagCollection(5);
        try {
            // Events 0, 10 and 35 seconds after the first are added together.
            for (long s : new long[] { 0, 10, 35 }) {
                Global.addToCriticalEvents(new EventMapEntity(new Date(time.getTime() + s * 1000), "Instance terminated by USER, pid = " + s,
                        "Instance terminated by", 600000L, 300000L, trace.resolve("coldb_ora_2.trc").toString(), null));
            }
            String[] found = new String[1];
            await(() -> send("client:printcollections").stream().filter(l -> l.contains("." + zipName + "!"))
                    .peek(l -> found[0] = l.split("!")[2]).count() > 0);
            // The collection named after the first event's time reports the last event's time, so
            // all three went into one collection.
            assertTrue(zip(found[0]).get(host() + "." + zipName + ".txt").contains("Event time: " + new Date(time.getTime() + 35000)));
        } finally {
            Global.setMinTimeForAutoDiagCollection(minTime);
        }
    }

    @Test
    void timeWindowsAreParsedFromEachForm() throws Exception {
        send("client:ziptracesfordates:-from 2026-01-05 10:00:00 -to 2026-01-05 11:30:00 -database coldb -node local -z h10from");
        String from = zip(repo("h10from.zip")).get(host() + ".h10from.zip.txt");
        // The second collection is requested before the first summary is checked, so both run
        // while the checks wait.
        send("client:ziptracesfordates:-for 01/06/2026 -database coldb -node local -z h10for");
        assertTrue(from.contains("Start date : " + new GregorianCalendar(2026, 0, 5, 10, 0, 0).getTime()));
        assertTrue(from.contains("End date : " + new GregorianCalendar(2026, 0, 5, 11, 30, 0).getTime()));
        String day = zip(repo("h10for.zip")).get(host() + ".h10for.zip.txt");
        assertTrue(day.contains("Start date : " + new GregorianCalendar(2026, 0, 6, 0, 0, 0).getTime()));
        // -for covers its whole day, from midnight to 23:59:59.
        assertTrue(day.contains("End date : " + new GregorianCalendar(2026, 0, 6, 23, 59, 59).getTime()));
    }

    @Test
    void fileIsTrimmedToTheWindow(@TempDir Path out) throws Exception {
        Calendar start = Calendar.getInstance();
        // A window from two hours ago to now.
        start.add(Calendar.HOUR_OF_DAY, -2);
        String trimmed = Files.readString(Path.of(TFAInventoryManager.getFileEntity(trace.resolve("coldb_ora_3.trc").toString())
                .createTrimmedFile(start.getTime(), new Date(), out.toFile()).getFileName()));
        // Entries 90 and 30 minutes old fall inside the window; the marker string stays because
        // trimming alone does not mask.
        assertTrue(trimmed.contains("entry 90\n") && trimmed.contains("entry 30 maskme_h10\n"));
        // Entries three hours and three days old are cut away.
        assertFalse(trimmed.contains("entry 180\n") || trimmed.contains("entry 4320\n"));
    }
}
