package oracle.rat.tfa.analysis.Globals;

/**
 * Per-scan state a search string consults while matching lines. The base holder, given to rules
 * without a global class, never asks for continuation lines: both forms answer "FALSE".
 * hAlrtDbParam and hGeneric override them with their own state.
 */
public class GlobalWrapper {

    public String getParamValue() {
        return "FALSE";
    }

    /**
     * The event id is ignored in the base.
     */
    public String getParamValue(String eventId) {
        return "FALSE";
    }
}
