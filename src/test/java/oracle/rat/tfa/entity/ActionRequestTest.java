/*
 * Stores two startdiagcollection actions that share name, host and client and differ only in
 * arguments, marked FAILED-INTERRUPTED so getIncompleteActions returns them. A unique host name
 * keeps other records out of the count. The finally block marks both complete and stores them
 * again, so later runs do not find them.
 */
package oracle.rat.tfa.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.TestHome;

import org.junit.jupiter.api.Test;

/** Requests of one name, host and client are separate records. */
class ActionRequestTest {
    @Test
    void sameRequestTwiceIsKeptInRequestOrder() throws Exception {
        TestHome.home();
        String host = "requestor" + System.nanoTime();
        List<Action> requests = new ArrayList<Action>();
        for (String args : List.of("-first", "-second")) {
            Action action = new Action("startdiagcollection", host, "tfactl", args);
            List<Map<String, String>> metadata = new ArrayList<Map<String, String>>();
            metadata.add(new HashMap<String, String>());
            action.setMetadata(metadata);
            action.setActionStatus("FAILED-INTERRUPTED");
            action.store();
            requests.add(action);
        }
        try {
            List<String> found = new ArrayList<String>();
            for (Action action : Action.getIncompleteActions()) {
                if (action.getActionRequestHost().equals(host)) {
                    found.add(action.getActionRequestArgs());
                }
            }
            // Both records come back as separate entries, the first request before the second.
            assertEquals(List.of("-first", "-second"), found);
        } finally {
            for (Action action : requests) {
                action.setActionComplete();
                action.store();
            }
        }
    }
}
