/*
 * Loads the ignored file endings once per JVM, on the first getInstance call, from the file named
 * by Properties.extensionsFile, and answers whether a file name ends in one of them. The endings
 * are gathered in a local list and only then published as an unmodifiable list, so callers of
 * getExtensions cannot change it.
 */
package oracle.rat.tfa.singletons;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * File name endings the inventory skips, read once from ignore_extensions.txt: one ending per
 * line (e.g. ".dmp"); blank lines and lines starting with '#' are left out. Case is ignored.
 */
public class IgnoreExtensions {

    static public IgnoreExtensions getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final IgnoreExtensions instance = new IgnoreExtensions();
    }

    private List<String> extensions = new ArrayList<String>();

    private IgnoreExtensions() {
        setup();
    }

    private void setup() {
        // Lines read before an IOException are kept, because the list is wrapped afterwards either
        // way.
        List<String> read = new ArrayList<String>();
        if (Properties.extensionsFile != null && new File(Properties.extensionsFile).exists()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(Properties.extensionsFile));
                String line;
                while ((line = in.readLine()) != null) {
                    // Trimming comes first, so "  .trc  " is stored as ".trc" and an indented "#"
                    // line still counts as a comment.
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#"))
                        read.add(line);
                }
            } catch (IOException e) {
                Output.printTrace("IgnoreExtensions : cannot read " + Properties.extensionsFile + " : "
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
            Output.printTrace("IgnoreExtensions : no file " + Properties.extensionsFile, 2);
        }
        extensions = Collections.unmodifiableList(read);
        Output.printTrace("IgnoreExtensions : " + extensions.size() + " extensions", 3);
    }

    /**
     * True when the file name ends with one of the endings, case ignored.
     */
    public boolean ignoreThisFile(String fileName) {
        // A null name matches nothing, and an empty list makes every name return false.
        if (fileName == null)
            return false;
        String lower = fileName.toLowerCase();
        for (String ext : extensions) {
            // Matching is by plain suffix, so ".trc" matches "ora_123.TRC", and an ending without
            // a dot such as "log" would also match "catalog".
            if (lower.endsWith(ext.toLowerCase()))
                return true;
        }
        return false;
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
