package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.hAlrtCluEviction;
import oracle.rat.tfa.analysis.Globals.hAlrtDbGenErr;
import oracle.rat.tfa.analysis.Globals.hAlrtDbParam;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.analysis.Globals.hGeneric;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.db.DbPut;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;

/**
 * Base of the analysis handle* classes, which the scanners create by name from a search string's
 * class and call with the matching line. Each handler overrides the one overload whose state holder
 * it needs; every other overload ignores the line, because a scanner may call a form the handler
 * does not handle (crsAlertLog calls the six-argument form on every class).
 */
public class ClassWrapper {

    public void run(FileEntity fileEntity, DbPut dbPut, DbGet dbGet, String line, Date timestamp,
            SearchString searchString) {
        ignored(line, "plain");
    }

    public void run(FileEntity fileEntity, DbPut dbPut, DbGet dbGet, String line, Date timestamp,
            SearchString searchString, hAlrtCluEviction eviction) {
        ignored(line, "hAlrtCluEviction");
    }

    public void run(FileEntity fileEntity, DbPut dbPut, DbGet dbGet, String line, Date timestamp,
            SearchString searchString, hAlrtDbGenErr error, hAlrtDbStartShut startShut) {
        ignored(line, "hAlrtDbGenErr");
    }

    public void run(FileEntity fileEntity, DbPut dbPut, DbGet dbGet, String line, Date timestamp,
            SearchString searchString, hAlrtDbParam param, hAlrtDbStartShut startShut) {
        ignored(line, "hAlrtDbParam");
    }

    public void run(FileEntity fileEntity, DbPut dbPut, DbGet dbGet, String line, Date timestamp,
            SearchString searchString, hAlrtDbStartShut startShut) {
        ignored(line, "hAlrtDbStartShut");
    }

    public void run(FileEntity fileEntity, DbPut dbPut, DbGet dbGet, String line, Date timestamp,
            SearchString searchString, hGeneric generic) {
        ignored(line, "hGeneric");
    }

    /**
     * Nothing is stored for a form the handler does not override; the skip is only traced.
     */
    private void ignored(String line, String form) {
        Output.printTrace(getClass().getName() + " does not handle the " + form + " form; line ignored: " + line, 4);
    }
}
