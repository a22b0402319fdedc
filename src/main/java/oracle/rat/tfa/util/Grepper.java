/*
 * Tests whether a file contains a line matching a regular expression. grepFile compiles the
 * expression into the static pattern, maps at most the first 1,000,000 bytes of the file and
 * decodes them as ISO-8859-15. It then scans line by line, printing the first matching line with
 * its line number. The pattern and decoder are static fields, so every call shares them.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Grep a CharBuffer for a regular expression.
 */
public class Grepper {

    private static Charset charset;
    private static CharsetDecoder decoder;
    private static Pattern linePattern;
    private static Pattern pattern;

    static {
        charset = Charset.forName("ISO-8859-15");
        decoder = charset.newDecoder();
        // A line is a run ending in LF or CRLF; text after the last newline does not count as a
        // line and is never searched.
        linePattern = Pattern.compile(".*\r?\n");
    }

    private static void compile(String regex) {
        try {
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException x) {
            System.err.println(x.getMessage());
            // An invalid expression ends the whole JVM instead of returning false.
            System.exit(1);
        }
    }

    private static boolean grep(File file, CharBuffer cb) {
	Matcher lm = linePattern.matcher(cb);
	Matcher pm = null;
	int lines = 0;
	while (lm.find()) {
	    lines++;
	    CharSequence cs = lm.group();
	    // One pattern matcher is created and then reset for each later line.
	    if (pm == null)
		pm = pattern.matcher(cs);
	    else
		pm.reset(cs);
	    if (pm.find()) {
                // Prints file:lineNumber:line; cs keeps its own newline, so print adds none.
                System.out.print(file + ":" + lines + ":" + cs);
		return true;
	    }
	}

        return false;
    }

    private static boolean grep(File file) throws IOException {
	FileChannel fc = new FileInputStream(file).getChannel();
	long sz = fc.size();
        int M = 1000000; //-- ex. 1 000 000
        // For a 3,000,000-byte file, w is 1,000,000, so only bytes 0..999,999 are mapped and
        // searched.
        int w = (int)(( sz < M) ? sz : M);
	MappedByteBuffer bb
	    = fc.map(FileChannel.MapMode.READ_ONLY, 0, w);
	CharBuffer cb = decoder.decode(bb);
	boolean rc = grep(file, cb);
	fc.close();
        return rc;
    }

    public static boolean grepFile(File file, String regex) {
        boolean rc = false;
        compile(regex);
        try {
            rc = grep(file);
        } catch (IOException x) {
            x.printStackTrace();
        }
        return rc;
    }

    public static void main(String[] args) {
        compile("foo.*.txt"); 
        File f = new File("C:\\temp\\real1.txt");
        try {
           grep(f);
        } catch (IOException x) {
            System.err.println(f + ": " + x);
        }        


    }

}
