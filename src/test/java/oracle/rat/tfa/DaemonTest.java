package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The daemon started on a fresh base directory answers its peers' probes. */
class DaemonTest {
    @Test
    void answersChecks() throws Exception {
        TestHome.home();
        assertEquals(List.of("CheckOK"), TestHome.send("client:checkTFAMain"));
        assertTrue(TestHome.send("client:checkTFAStatus").get(0).startsWith("CheckOK!"));
    }
}
