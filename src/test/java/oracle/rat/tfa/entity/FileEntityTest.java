/*
 * Builds a FileEntity over a temporary file of ten dateless lines, after TestHome.home() has run,
 * and checks that its timestamp search ends with no last time.
 */
package oracle.rat.tfa.entity;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import oracle.rat.tfa.TestHome;

import org.junit.jupiter.api.Test;

/** The search for a file's last timestamp ends when no tail holds a date. */
class FileEntityTest {
    @Test
    void tenLinesWithoutDatesEndTheSearch() throws Exception {
        TestHome.home();
        File f = File.createTempFile("nodates", ".trc");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "no date here\n".repeat(10));
        FileEntity fe = new FileEntity(f);
        fe.setNumberOfLines(10);
        // JUnit runs the search in another thread and abandons it after ten seconds, so a search
        // that never ends fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), fe::lookForLastTimestamp);
        assertNull(fe.getLastTime());
    }
}
