/*
 * Runs node-to-node commands through TestHome.send with the local host name as the target node, so
 * the one daemon in this JVM is both sender and receiver. Transferred files are checked byte for
 * byte against random data from a fixed seed. Copies finish asynchronously, so waitFor polls until
 * the destination reaches the expected size. Host records get System.nanoTime in their names so
 * repeated runs never collide with earlier records.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.entity.Host;

/** Node-to-node jobs with the one test daemon standing for both nodes. */
class HostJobsTest {
    @TempDir
    Path tmp;

    @Test
    void copyFileToNodeCopiesByteForByte() throws Exception {
        // A fixed seed gives the same 50000 bytes on every run.
        byte[] data = new byte[50000];
        new Random(12).nextBytes(data);
        Path src = Files.write(tmp.resolve("src.bin"), data);
        Path dest = tmp.resolve("dest.bin");
        String local = new Host().getHostname().trim();
        // DONE can come back before the copy finishes, so the test waits for the full size before
        // comparing.
        assertEquals(List.of("DONE"), TestHome.send("client:copyfiletonode:" + src + ":" + dest + ":" + local));
        waitFor(dest, data.length);
        assertArrayEquals(data, Files.readAllBytes(dest));
    }

    @Test
    void remoteDiagCollectionZipLandsInLocalRepository() throws Exception {
        // Starts the daemon before RepositoryManager is asked for its directory.
        TestHome.home();
        String local = new Host().getHostname().trim();
        byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        // a collection is sent only from the repository it was written to
        assertEquals(List.of(), TestHome.send(local + ":dodiagcollectiontransfer:" + Files.write(tmp.resolve("h12diag.zip"), data)));
        Path zip = Files.write(Path.of(RepositoryManager.getRepository().getDirectory(), "h12diag.zip"), data);
        // The command carries the zip path and its byte length; the copy lands in the repository
        // as host name, a dot and the original name, and the original stays in place.
        assertEquals(List.of("SUCCESS"), TestHome.send(local + ":completeddiagcollection:" + zip + ":" + data.length));
        Path copy = Path.of(RepositoryManager.getRepository().getDirectory(), local + ".h12diag.zip");
        waitFor(copy, data.length);
        assertArrayEquals(data, Files.readAllBytes(copy));
        assertArrayEquals(data, Files.readAllBytes(zip));
    }

    @Test
    void namedNodeAnswersRepositoryAndConfig() throws Exception {
        TestHome.home();
        String local = new Host().getHostname().trim();
        // The repository line starts with the repository directory followed by '!'.
        assertTrue(TestHome.send(local + ":printrepository:" + local).get(0).startsWith(RepositoryManager.getRepository().getDirectory() + "!"));
        String[] config = TestHome.send("client:printconfig:" + local).get(0).split("!");
        // printconfig answers one '!'-separated line of 18 fields, and field 15 holds the host
        // name.
        assertEquals(18, config.length);
        assertEquals(local, config[15]);
    }

    @Test
    void hostSyncAddsAndRemoveHostIsReported() throws Exception {
        String name = "h12sync" + System.nanoTime();
        assertEquals(List.of("SUCCESS"), TestHome.send("client:hostsync:" + name));
        assertTrue(TestHome.send("client:printhosts").contains("Host Name : " + name));
        // A host still present answers NOT REMOVED; after removehost the same check answers
        // REMOVED.
        assertEquals(List.of("NOT REMOVED", "DONE"), TestHome.send("client:checkremovedhost:" + name));
        assertEquals(List.of("SUCCESS"), TestHome.send("client:removehost:" + name));
        assertFalse(TestHome.send("client:printhosts").contains("Host Name : " + name));
        assertEquals(List.of("REMOVED", "DONE"), TestHome.send("client:checkremovedhost:" + name));
    }

    @Test
    void addHostWithoutPortIsNotAdded() throws Exception {
        // The reserved .invalid top-level name never resolves in DNS.
        String name = "h12noport" + System.nanoTime() + ".invalid";
        assertEquals(List.of("FAILED - Could not determine TFA port"), TestHome.send("client:addhost:" + name + ":0:-1"));
        assertFalse(TestHome.send("client:printhosts").contains("Host Name : " + name));
    }

    /**
     * Polls up to 150 times, 200 ms apart (about 30 seconds), until the file exists at the given
     * size; it asserts nothing, so a timeout surfaces as the byte comparison failing.
     */
    private static void waitFor(Path file, long size) throws Exception {
        for (int i = 0; i < 150 && !(Files.exists(file) && Files.size(file) == size); i++) {
            Thread.sleep(200);
        }
    }
}
