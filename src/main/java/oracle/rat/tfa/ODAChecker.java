package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * Runs on an ODA VM guest and checks that the Dom0 answers on the private network: for each
 * stored Dom0 address it finds the port of the Dom0's PrivateConnAcceptor and checks it answers
 * "CheckOK". It checks at start, every 5 minutes, and within 5 seconds of isDomIPUpdated being
 * set (an address added or removed). Nothing stops it from outside, so it ends when its thread is
 * interrupted or when the daemon is being stopped (first line of the status file "stop", or
 * "stopped" written after this thread started).
 */
public class ODAChecker implements Runnable {

    /**
     * Set when a Dom0 address is added or removed, so the next pass checks the new list.
     */
    public static volatile boolean isDomIPUpdated = false;

    /**
     * Milliseconds between two passes over the stop conditions and the flag.
     */
    private static final long POLL_INTERVAL = 5000L;

    /**
     * Milliseconds between two checks of the Dom0 addresses when none changed.
     */
    private static final long CHECK_INTERVAL = 5L * 60L * 1000L;

    /**
     * Milliseconds a Dom0 is given to answer.
     */
    private static final int READ_TIMEOUT = 10000;

    /**
     * Private port on which each reachable Dom0 address answered last.
     */
    private final Map<String, Integer> dom0Ports = new HashMap<String, Integer>();

    public void run() {
        long startTime = System.currentTimeMillis();
        long nextCheck = 0;
        Output.printTrace("ODAChecker started", 3);

        while (!Thread.currentThread().isInterrupted() && !isDaemonStopping(startTime)) {
            if (isDomIPUpdated || System.currentTimeMillis() >= nextCheck) {
                isDomIPUpdated = false;
                try {
                    checkDom0();
                } catch (Exception e) {
                    Output.print("ODAChecker : Exception while checking the Dom0 : " + e);
                }
                nextCheck = System.currentTimeMillis() + CHECK_INTERVAL;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }
        Output.printTrace("ODAChecker stopped", 3);
    }

    private void checkDom0() {
        List<String> addresses = getDom0Addresses();
        dom0Ports.keySet().retainAll(addresses);
        if (addresses.isEmpty()) {
            Output.printTrace("ODAChecker : no Dom0 address stored", 3);
            return;
        }

        for (String address : addresses) {
            Integer port = dom0Ports.get(address);
            if (port != null && answers(address, port.intValue())) {
                Output.printTrace("ODAChecker : Dom0 " + address + " answers on port " + port, 3);
                continue;
            }
            String found = SocketManager.getPrivatePort(address);
            if (found != null) {
                dom0Ports.put(address, Integer.valueOf(found));
                Output.print("ODAChecker : Dom0 " + address + " answers on port " + found);
            } else {
                dom0Ports.remove(address);
                Output.print("ODAChecker : Dom0 " + address + " does not answer on the private network");
            }
        }
    }

    /**
     * Sends the PrivateConnAcceptor probe to one port and tells whether "CheckOK" came back.
     */
    private boolean answers(String address, int port) {
        Socket socket = SocketManager.getSocketConnectionWithIP(address, port);
        if (socket == null) {
            return false;
        }
        boolean ok = false;
        try {
            socket.setSoTimeout(READ_TIMEOUT);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(new Host().getHostname().trim() + ":checkPrivateConnAcceptor");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("CheckOK")) {
                    ok = true;
                    break;
                }
            }
        } catch (IOException e) {
            Output.printTrace("ODAChecker : IOException probing " + address + ":" + port + " : " + e.getMessage(), 3);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do with this socket
            }
        }
        return ok;
    }

    private List<String> getDom0Addresses() {
        List<String> addresses = new ArrayList<String>();
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        EntityCursor<Dom0PrivateNetwork> cursor =
            DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class).entities(null, cc);
        try {
            for (Dom0PrivateNetwork dom0 : cursor) {
                addresses.add(dom0.getIP());
            }
        } finally {
            cursor.close();
        }
        return addresses;
    }

    /**
     * True when the status file asks the daemon to stop, or says it stopped after startTime.
     */
    private boolean isDaemonStopping(long startTime) {
        File statusFile = new File(Properties.statusFileName);
        try {
            BufferedReader br = new BufferedReader(new FileReader(statusFile));
            String line = br.readLine();
            br.close();
            if (line == null) {
                return false;
            }
            line = line.trim();
            return line.equalsIgnoreCase("stop")
                    || (line.equalsIgnoreCase("stopped") && statusFile.lastModified() >= startTime);
        } catch (IOException e) {
            return false;
        }
    }
}
