/*
 * Checks that DbGet with the FileEntity argument writes the inventory XML ending with the closing
 * files tag; the old file is deleted first so an earlier one cannot pass the check.
 */
package oracle.rat.tfa.db;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.util.Properties;

import org.junit.jupiter.api.Test;

/** The program's file dump writes the inventory XML from the store. */
class DbGetTest {
    @Test
    void fileEntityArgumentWritesTheInventoryXml() throws Exception {
        TestHome.home();
        File xml = new File(Properties.inventoryXMLFile);
        xml.getParentFile().mkdirs();
        xml.delete();
        DbGet.main(new String[] { "FileEntity" });
        assertTrue(xml.isFile() && new String(Files.readAllBytes(xml.toPath())).endsWith("</files>"));
    }
}
