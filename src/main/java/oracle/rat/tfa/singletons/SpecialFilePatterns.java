package oracle.rat.tfa.singletons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Names of compressed OS statistics archives whose time span is read from the name rather than
 * from their contents: OSWatcher archives ("..._yy.MM.dd.HHmm.dat.gz") and ExaWatcher archives
 * ("yyyy_MM_dd_HH_mm_ss_...dat.bz2"). Each pattern must match a whole name or path once both are
 * upper-cased, so the patterns use no lower-case escapes such as \d.
 */
public class SpecialFilePatterns {

    static public SpecialFilePatterns getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final SpecialFilePatterns instance = new SpecialFilePatterns();
    }

    private final List<String> namePatterns;

    private SpecialFilePatterns() {
        List<String> p = new ArrayList<String>();
        // OSWatcher: <host>_<tool>_yy.MM.dd.HHmm.dat.gz|bz2
        p.add(".*_[0-9]{2}\\.[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}\\.DAT\\.(GZ|BZ2)");
        // ExaWatcher: yyyy_MM_dd_HH_mm_ss_<collector>_<host>.dat.gz|bz2
        p.add(".*[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[^/]*\\.DAT\\.(GZ|BZ2)");
        namePatterns = Collections.unmodifiableList(p);
    }

    public List<String> getNamePatterns() {
        return namePatterns;
    }
}
