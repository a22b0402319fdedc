/*
 * Registers a trace directory through a lite RediscoveryThread run with ORACLE_BASE pointed at
 * tmp, then searches the inventoried alert log through searchusingtnt. tfa_setup.txt and
 * tfa_directories.txt are read first and written back in finally, so other tests on the shared
 * daemon see them unchanged.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A rediscovery (tfactl stand-in) registers a trace directory under ORACLE_BASE and inventories
 * it; searchusingtnt then relays the lines of that file that match in the time range.
 */
class TntSearchTest {
    @Test
    void rediscoveredFileIsSearched(@TempDir Path tmp) throws Exception {
        Path trace = Files.createDirectories(tmp.resolve("diag/rdbms/orcl/orcl1/trace"));
        Path alert = Files.writeString(trace.resolve("alert_orcl1.log"), "Mon Mar 05 14:07:01 2012\n"
                + "ORA-00600: internal error\nTue Mar 06 10:00:00 2012\nORA-01555: snapshot too old\n");
        Path setup = Path.of(TestHome.home(), "tfa_setup.txt");
        Path dirs = Path.of(TestHome.home(), "tfa_directories.txt");
        String savedSetup = Files.readString(setup);
        String savedDirs = Files.readString(dirs);
        try {
            Files.writeString(setup, savedSetup + "\nORACLE_BASE=" + tmp + "\n");
            new RediscoveryThread("lite").run();
            // The directory record names the local node, the RDBMS component with database and
            // instance, and RDBMS_DIAGDEST set to the trace path.
            assertTrue(Files.readString(dirs).contains("localnode%RDBMS|orcl|orcl1%RDBMS_DIAGDEST=" + trace));
        } finally {
            Files.writeString(setup, savedSetup);
            Files.writeString(dirs, savedDirs);
        }
        assertEquals(List.of(alert + ":4:ORA-01555: snapshot too old", "DONE", "Bye"),
                TestHome.send("client:searchusingtnt:rdbms~~ora-~Alert Log~2012-03-06~~0~ \nclient:Bye"));
    }
}
