/*
 * File filter that accepts a file when any of its regular expressions matches the whole name. The
 * constructors compile the patterns once, from an array or a list. Matching ignores case only when
 * the IOCase passed is not case sensitive; a null IOCase keeps it case sensitive. The two accept
 * methods test different strings: (dir, name) tests the bare name, and accept(File) tests the
 * absolute path.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.singletons.IgnoreFilesList;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AbstractFileFilter;

public class RegexFilter extends AbstractFileFilter implements Serializable {

    /** The patterns for matching file names. */
    private final Pattern[] patterns;

    public RegexFilter(final String[] patterns) {
		      this(patterns, null);
    }

    /**
     * A null array throws; an empty array gives a filter that accepts nothing.
     */
    public RegexFilter(final String[] patterns, final IOCase caseSensitivity) {
		      if (patterns == null) {
		          throw new IllegalArgumentException("The pattern array must not be null");
		      }
		      this.patterns = new Pattern[patterns.length];
		      int flags = 0;
		      if (caseSensitivity != null && !caseSensitivity.isCaseSensitive()) {
		          flags = Pattern.CASE_INSENSITIVE;
		      }
		      int i = 0;
		      for (final String p : patterns) {
        this.patterns[i++] = Pattern.compile(p, flags);
    }
        }

    public RegexFilter(final List<String> patternList) {
        this(patternList, null);
    }


    /**
     * Same rules as the array form: a null list throws, and an empty list accepts nothing.
     */
    public RegexFilter(final List<String> patternList, final IOCase caseSensitivity) {
        if (patternList == null) {
            throw new IllegalArgumentException("The patterns list must not be null");
        }
        this.patterns = new Pattern[patternList.size()];
        int flags = 0;
        if (caseSensitivity != null && !caseSensitivity.isCaseSensitive()) {
            flags = Pattern.CASE_INSENSITIVE;
        }
        int i = 0;
        for (final String p : patternList) {
            this.patterns[i++] = Pattern.compile(p, flags);
        }
    }

    @Override
    public boolean accept(final File dir, final String name) {
        for (final Pattern pattern : this.patterns) {
        			// matches needs the whole name to fit, so finding log inside a name takes a
        			// pattern such as .*log.*.
        			if (pattern.matcher(name).matches()) {
            return true;
        }
        }
        return false;
    }

    
    @Override
    public boolean accept(final File file) {
 	  // The absolute path is tested, so alert.*\.log matches a bare name but not /logs/alert_x.log
 	  // unless it starts with .*.
 	  final String name = file.getAbsolutePath();
        for (final Pattern pattern : this.patterns) {
        			if (pattern.matcher(name).matches()) {
            return true;
        }
        }
        return false;
    }
    
    /**
     * Compiles the IgnoreFilesList patterns and discards the filter, so a bad expression there
     * surfaces as a PatternSyntaxException.
     */
    public static void main(String[] args) {
    	RegexFilter rf = new RegexFilter(IgnoreFilesList.getInstance().getPatterns());
    }

}
