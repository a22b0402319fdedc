/*
 * Checks the shipped rule and pattern files through the singletons that read them. A path is first
 * classified by FileEntity.setFileType, and that type then picks the date formats MatchDates tries
 * and the search strings a line is tested against. The ignore lists are checked apart from the
 * type. TestHome.home() runs once before every test here. The last test instead points the static
 * Properties.searchStringsXml at a hand-written file, and restores it before returning.
 */
package oracle.rat.tfa.singletons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Vector;

import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.analysis.Globals.GlobalWrapper;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.SearchStringPatternXMLReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The shipped resource files classify files, find dates, match scan rules and skip ignored files. */
class ShippedRulesTest {
    /**
     * Trace directory of a database instance; rows below join a file name to it or rewrite its
     * last part.
     */
    private static final String DB = "/u01/app/oracle/diag/rdbms/orcl/orcl1/trace/";

    @BeforeAll
    static void home() throws Exception {
        TestHome.home();
    }

    /** A file as the inventory classifies it. */
    private static FileEntity classified(String path) {
        // setFileType must run before getType, getFileYear or a date search, since all of them
        // here rely on the classification.
        FileEntity fe = new FileEntity(new File(path));
        fe.setFileType();
        return fe;
    }

    /**
     * With '|' as the delimiter, spaces around each value are trimmed, and the empty type of the
     * last row reaches the test as null, so a name no rule knows must get a null type.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "/u01/app/oracle/diag/asm/+asm/+ASM1/trace/alert_+ASM1.log | Alert Log - ASM",
        "/u01/app/oracle/diag/asm/+asm/+ASM1/trace/+ASM1_ora_42.trc | Trace File - ASM",
        DB + "alert_orcl1.log | Alert Log - DB",
        DB + "orcl1_ora_1234.trc | Trace File - DB",
        "/u01/app/grid/log/node1/alertnode1.log | Alert Log - CRS",
        "/u01/app/grid/log/node1/cssd/ocssd.l01 | CRS - CSSD Log",
        "/u01/app/oracle/diag/tnslsnr/node1/listener/trace/listener.log | Listener Log",
        "/var/log/messages.1 | OS Messages",
        "/home/user/notes.txt | " })
    void fileNameGetsItsType(String path, String type) {
        assertEquals(type, classified(path).getType());
    }

    /** Expected dates ending in Z are instants; others are local times, YYYY the file's year. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        DB + "alert_orcl1.log | Mon Mar 05 14:07:01 2012 | 2012-03-05T14:07:01",
        DB + "alert_orcl1.log | 2017-03-05T14:07:01.123+00:00 | 2017-03-05T14:07:01.123Z",
        "/u01/app/grid/log/node1/alertnode1.log | 2012-03-05 14:07:01.123: [cssd(1234)]CRS-1612: | 2012-03-05T14:07:01.123",
        DB + "orcl1_ora_1234.trc | *** 2012-03-05 14:07:01.123 | 2012-03-05T14:07:01.123",
        DB + "orcl1_ora_1234.trc | *** 2017-03-05T14:07:01.123456+01:00 | 2017-03-05T13:07:01.123Z",
        "/u01/app/oracle/diag/tnslsnr/n/listener/trace/listener.log | 05-MAR-2012 14:07:01 * establish * orcl * 0 | 2012-03-05T14:07:01",
        "/u01/app/oracle/diag/tnslsnr/n/listener/trace/listener.log | Mon Mar 05 14:07:01 2012 | 2012-03-05T14:07:01",
        "/u01/app/oracle/diag/tnslsnr/n/listener/trace/listener.log | 2017-03-05T14:07:01.123456Z | 2017-03-05T14:07:01.123Z",
        "/var/log/messages | Mar  5 14:07:01 node1 kernel: eth0 down | YYYY-03-05T14:07:01" })
    void dateOfEachFormatIsFound(String path, String line, String expected) {
        FileEntity fe = classified(path);
        // A syslog line such as "Mar  5 14:07:01" carries no year, so the expected year is
        // whatever getFileYear gives for the file.
        String when = expected.replace("YYYY", Integer.toString(fe.getFileYear()));
        // Example: "*** 2017-03-05T14:07:01.123456+01:00" must give 2017-03-05T13:07:01.123Z, the
        // offset taken off and the microseconds cut to the milliseconds a Date holds; a row
        // without Z is read in the JVM's default zone.
        Instant instant = when.endsWith("Z") ? Instant.parse(when)
                : LocalDateTime.parse(when).atZone(ZoneId.systemDefault()).toInstant();
        // Date.equals compares milliseconds, so the found date must match to the millisecond.
        assertEquals(Date.from(instant), MatchDates.getInstance().searchForDate(line, fe).getDateFound());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "Alert Log - DB | DB_ERROR | ORA-00600: internal error code, arguments: [kdsgrp1]",
        "Alert Log - DB | DB_TERMINATION | Instance terminated by PMON, pid = 4321",
        "Alert Log - ASM | ASM_STARTUP | Starting ORACLE instance (normal)",
        "Alert Log - CRS | CRS_EVICTION | [cssd(1234)]CRS-1607:Node node2 is being evicted" })
    void ruleMatchesItsLineOnly(String file, String eventId, String line) {
        // The first shipped rule for that file type (case ignored) and event id is used; if none
        // exists, orElseThrow fails the test.
        SearchString rule = AllSearchStrings.getInstance().getSearchStrings().stream()
                .filter(s -> file.equalsIgnoreCase(s.getSearchFile()) && s.getEventId().equals(eventId))
                .findFirst().orElseThrow();
        rule.setGlobalWrapper(new GlobalWrapper());
        assertTrue(rule.ismatch(line));
        // An ordinary log-switch line is the negative case for every row, so none of the four
        // rules may match it.
        assertFalse(rule.ismatch("Thread 1 advanced to log sequence 42 (LGWR switch)"));
    }

    @Test
    void ignoredNamesAreSkipped() {
        IgnoreFilesList files = IgnoreFilesList.getInstance();
        IgnoreExtensions extensions = IgnoreExtensions.getInstance();
        // The rewritten path is a core dump directory under the instance, a .log name that the
        // extension list alone would not reject.
        assertTrue(files.ignoreThisFile(DB.replace("trace/", "cdump/core_1/core_1.log")));
        assertTrue(files.ignoreThisFile("/u01/app/grid/core.4321"));
        // The extension list is asked about a bare upper-case file name with no directory.
        assertTrue(extensions.ignoreThisFile("SYSTEM01.DBF"));
        // The alert log must pass both lists.
        assertFalse(files.ignoreThisFile(DB + "alert_orcl1.log") || extensions.ignoreThisFile("alert_orcl1.log"));
    }

    /** An empty generate_trim leaves trimming off, and the rules after it are still read. */
    @Test
    void emptyGenerateTrimIsRead() throws Exception {
        File rules = File.createTempFile("searchStrings", ".xml");
        String rule = "<search_string><search>ORA-</search><file>Alert Log - DB</file><entityclass>c</entityclass>"
                + "<globalclass>NONE</globalclass><eventid>E%s</eventid><linestoprocess>0</linestoprocess>"
                + "<searchend>NONE</searchend>%s</search_string>";
        // Two rules that differ only in their event id and in the first one having an empty
        // generate_trim element and the second none at all.
        Files.writeString(rules.toPath(), "<search_strings>" + String.format(rule, 1, "<generate_trim></generate_trim>")
                + String.format(rule, 2, "") + "</search_strings>");
        // searchStringsXml is static and read by processXML, so it is swapped only for the one
        // call and restored in finally.
        String shipped = Properties.searchStringsXml;
        Vector<SearchString> read = new Vector<SearchString>();
        try {
            Properties.searchStringsXml = rules.getPath();
            SearchStringPatternXMLReader.processXML(read, "ALL");
        } finally {
            Properties.searchStringsXml = shipped;
        }
        // Both rules must be read, showing the empty element stops nothing that follows it.
        assertEquals(2, read.size());
        assertFalse(read.get(0).getGenerateTrim());
    }
}
