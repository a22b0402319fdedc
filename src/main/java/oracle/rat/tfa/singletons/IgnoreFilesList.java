/*
 * Loads the ignore expressions when getInstance is first called, then answers whether an absolute
 * path matches any of them. setup builds local lists and only at the end swaps them into the
 * fields, so a line enters patterns only after it has compiled, and both lists keep the same order
 * and length. A missing or unreadable file leaves both lists empty, so ignoreThisFile then returns
 * false for every path.
 */
package oracle.rat.tfa.singletons;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Files the inventory skips, read once from ignorefiles.txt: one regular expression per line,
 * matched against the whole absolute path with case ignored; blank lines and lines starting with
 * '#' are left out, and so is an expression that does not compile.
 */
public class IgnoreFilesList {

    static public IgnoreFilesList getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The JVM initialises this holder only when getInstance first reads instance, so setup runs
     * once, and every thread sees the finished object.
     */
    private static class SingletonHolder {
        private static final IgnoreFilesList instance = new IgnoreFilesList();
    }

    private List<String> patterns = new ArrayList<String>();
    private List<Pattern> compiled = new ArrayList<Pattern>();

    private IgnoreFilesList() {
        setup();
    }

    private void setup() {
        List<String> read = new ArrayList<String>();
        List<Pattern> readCompiled = new ArrayList<Pattern>();
        // A null property or an absent file skips reading, is traced at level 2, and leaves no
        // patterns.
        if (Properties.ignorePatternsFile != null && new File(Properties.ignorePatternsFile).exists()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(Properties.ignorePatternsFile));
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#"))
                        continue;
                    try {
                        // Compiling before adding the raw line means a failing expression changes
                        // neither list.
                        readCompiled.add(Pattern.compile(line, Pattern.CASE_INSENSITIVE));
                        read.add(line);
                    } catch (PatternSyntaxException pse) {
                        Output.printTrace("IgnoreFilesList : bad pattern skipped : " + line, 1);
                    }
                }
            } catch (IOException e) {
                Output.printTrace("IgnoreFilesList : cannot read " + Properties.ignorePatternsFile + " : "
                        + e.getMessage(), 1);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing left to do
                    }
                }
            }
        } else {
            Output.printTrace("IgnoreFilesList : no file " + Properties.ignorePatternsFile, 2);
        }
        // Assigned after the loop, so getPatterns callers get a list they cannot modify.
        patterns = Collections.unmodifiableList(read);
        compiled = Collections.unmodifiableList(readCompiled);
        Output.printTrace("IgnoreFilesList : " + patterns.size() + " patterns", 3);
    }

    /**
     * True when one of the expressions matches the whole path, case ignored.
     */
    public boolean ignoreThisFile(String absolutePath) {
        // A null path is never ignored.
        if (absolutePath == null)
            return false;
        for (Pattern p : compiled) {
            // matches needs the whole path: with case ignored, ".*\.trc" matches "/u01/a.TRC", but
            // "trc" alone matches neither.
            if (p.matcher(absolutePath).matches())
                return true;
        }
        return false;
    }

    public List<String> getPatterns() {
        return patterns;
    }
}
