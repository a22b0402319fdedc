package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * Keeps the TFAHost records (one per node of this TFA cluster) and the list of removed hosts in
 * internal/removed_hosts.txt. Requests go to other nodes only, never to the host named like this
 * one. The only request passed on, removehost, is passed on by the node it was asked of, and only
 * when that node still held the host, so a removal cannot travel around the nodes in a loop.
 */
public class TFAHostManager {

    /**
     * Milliseconds a node is given to answer one request.
     */
    private static final int REPLY_TIMEOUT = 30000;

    private TFAHostManager() {
    }

    /**
     * Stores this node as a TFAHost under its short lower-case name, with the user running the
     * daemon, no password and the base directory without a trailing separator. A record of the
     * same name is replaced.
     */
    public static synchronized void registerHost(Host host, String tfaBase) {
        String hostname = host.getHostname().trim();
        String tfaHome = tfaBase.replaceAll(File.separator + "$", "");
        TFAHost localHost = new TFAHost(hostname, System.getProperty("user.name"), "NONE", tfaHome);
        DbManager.getInstance().getDbPut().storeTFAHostEntity(localHost);
        Output.printTrace("TFAHostManager : registered local host " + hostname + " with TFA home " + tfaHome, 3);
    }

    /**
     * Adds a host, then tells the other nodes with hostsync and tells the new host of every node
     * already known, this one included. Returns "SUCCESS" or a line starting with "FAILED - ".
     */
    public static String addHost(String host, String user, String pass, String tfaHome) {
        String hostname = (host == null) ? "" : host.trim();
        List<String> knownHosts = TFAHost.getHostsInTFA();
        String result = addHostOnly(hostname, user, pass, tfaHome);
        if (!result.equals("SUCCESS")) {
            return result;
        }

        String localHost = getLocalHostName();
        for (String known : knownHosts) {
            if (known.equalsIgnoreCase(localHost) || known.equalsIgnoreCase(hostname)) {
                continue;
            }
            Output.printTrace("TFAHostManager : sending hostsync for " + hostname + " to " + known, 3);
            sendRequest(known, localHost + ":hostsync:" + hostname, null);
        }
        for (String known : knownHosts) {
            if (known.equalsIgnoreCase(hostname)) {
                continue;
            }
            Output.printTrace("TFAHostManager : sending hostsync for " + known + " to " + hostname, 3);
            if (sendRequest(hostname, localHost + ":hostsync:" + known, null) == null) {
                break;
            }
        }
        return result;
    }

    /**
     * Adds a host without telling any other node; a host added again is taken off the removed
     * hosts list. The local host and a host already held (names compared ignoring case) are not
     * added.
     */
    public static synchronized String addHostOnly(String host, String user, String pass, String tfaHome) {
        String hostname = (host == null) ? "" : host.trim();
        if (hostname.length() == 0) {
            return "FAILED - No host name given";
        }
        if (hostname.equalsIgnoreCase(getLocalHostName())) {
            return "FAILED - " + hostname + " is the local host";
        }
        if (findHost(hostname) != null) {
            Output.printTrace("TFAHostManager : host " + hostname + " is already part of TFA", 3);
            return "FAILED - Host " + hostname + " is already part of TFA";
        }
        TFAHost newHost = new TFAHost(hostname, user, (pass == null) ? "NONE" : pass, tfaHome);
        DbManager.getInstance().getDbPut().storeTFAHostEntity(newHost);
        removeFromRemovedHosts(hostname);
        Output.printTrace("TFAHostManager : added host " + hostname, 3);
        return "SUCCESS";
    }

    /**
     * Deletes the host's record and lists it in removed_hosts.txt, so AddNodesThread does not add
     * it back. Asked from this node, the request is passed on to the other nodes the host was
     * deleted from here. Returns "SUCCESS" or a line starting with "FAILED - ".
     */
    public static String removeHost(String host, String requestingHost) {
        String hostname = (host == null) ? "" : host.trim();
        String localHost = getLocalHostName();
        if (hostname.length() == 0) {
            return "FAILED - No host name given";
        }
        if (hostname.equalsIgnoreCase(localHost)) {
            return "FAILED - The local host " + hostname + " cannot be removed";
        }

        boolean deleted = false;
        synchronized (TFAHostManager.class) {
            String stored = findHost(hostname);
            if (stored == null) {
                Output.printTrace("TFAHostManager : host " + hostname + " is not part of TFA", 3);
                return "FAILED - Host " + hostname + " is not part of TFA";
            }
            deleted = new TFAHostDA(DbManager.getInstance().getEntityStore()).pIdx.delete(stored);
            addToRemovedHosts(hostname.toLowerCase());
        }
        Output.printTrace("TFAHostManager : removed host " + hostname + " requested by " + requestingHost + " : " + deleted, 3);

        if (deleted && requestingHost != null && requestingHost.trim().equalsIgnoreCase(localHost)) {
            for (String known : TFAHost.getHostsInTFA()) {
                if (known.equalsIgnoreCase(localHost) || known.equalsIgnoreCase(hostname)) {
                    continue;
                }
                List<String> reply = sendRequest(known, localHost + ":removehost:" + hostname, null);
                Output.printTrace("TFAHostManager : removehost " + hostname + " on " + known + " : " + reply, 3);
            }
        }
        return deleted ? "SUCCESS" : "FAILED - Unable to remove host " + hostname;
    }

    /**
     * Looks up each other node's TFA port again and records the ports found in the port mapping
     * (Global and internal/portmapping.txt). A node that does not answer keeps its old entry.
     */
    public static String updateHost() {
        String localHost = getLocalHostName();
        Map<String, Integer> ports = Global.getPortMapping();
        if (ports == null) {
            ports = new HashMap<String, Integer>();
            Global.setPortMapping(ports);
        }
        List<String> notFound = new ArrayList<String>();

        for (String known : TFAHost.getHostsInTFA()) {
            if (known.equalsIgnoreCase(localHost)) {
                continue;
            }
            // A mapped port replaces every port SocketManager tries, so the entry is taken out
            // while the node is probed.
            Integer oldPort = ports.remove(known);
            String port = SocketManager.getTFAPort(known);
            if (port != null) {
                ports.put(known, Integer.valueOf(port));
                Output.printTrace("TFAHostManager : TFA port of " + known + " is " + port, 3);
            } else {
                if (oldPort != null) {
                    ports.put(known, oldPort);
                }
                notFound.add(known);
                Output.printTrace("TFAHostManager : could not determine the TFA port of " + known, 3);
            }
        }
        Properties.writePortMappingToFile(ports);

        if (notFound.isEmpty()) {
            return "SUCCESS";
        }
        return "FAILED - Could not determine TFA port on : " + String.join(",", notFound);
    }

    /**
     * True when removed_hosts.txt lists the host (names trimmed, compared ignoring case).
     */
    public static synchronized boolean isRemoteNodeRemovedFromTFA(String host) {
        if (host == null) {
            return false;
        }
        for (String removed : readRemovedHosts()) {
            if (removed.trim().equalsIgnoreCase(host.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks every other node whether it lists this node as removed; true when one answers REMOVED.
     * Nodes that cannot be reached are skipped.
     */
    public static boolean isLocalNodeRemovedFromTFA() {
        String localHost = getLocalHostName();
        boolean removed = false;
        for (String known : TFAHost.getHostsInTFA()) {
            if (known.equalsIgnoreCase(localHost)) {
                continue;
            }
            List<String> reply = sendRequest(known, localHost + ":checkremovedhost:" + localHost, "DONE");
            if (reply != null && reply.contains("REMOVED")) {
                Output.printTrace("TFAHostManager : " + localHost + " has been removed from TFA on " + known, 2);
                removed = true;
            }
        }
        return removed;
    }

    private static String getLocalHostName() {
        return new Host().getHostname().trim();
    }

    /**
     * Returns the stored host name equal to the given one ignoring case, or null.
     */
    private static String findHost(String hostname) {
        for (String known : TFAHost.getHostsInTFA()) {
            if (known.equalsIgnoreCase(hostname)) {
                return known;
            }
        }
        return null;
    }

    /**
     * Sends one request over TLS and returns the reply lines, up to and including lastLine, or
     * only the first line when lastLine is null. Null when the node cannot be reached.
     */
    private static List<String> sendRequest(String host, String request, String lastLine) {
        SSLSocket socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(),
                Properties.trustStore, Properties.trustStorePassword);
        if (socket == null) {
            Output.printTrace("TFAHostManager : unable to connect to " + host, 2);
            return null;
        }
        List<String> reply = new ArrayList<String>();
        try {
            socket.setSoTimeout(REPLY_TIMEOUT);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(request);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                reply.add(line);
                if (lastLine == null || line.equals(lastLine)) {
                    break;
                }
            }
        } catch (IOException e) {
            Output.printTrace("TFAHostManager : IOException in request to " + host + " : " + e.getMessage(), 2);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do with this socket
            }
        }
        return reply;
    }

    private static List<String> readRemovedHosts() {
        List<String> hosts = new ArrayList<String>();
        File file = new File(Properties.removedHostsFile);
        if (!file.exists()) {
            return hosts;
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                hosts.add(line);
            }
            br.close();
        } catch (IOException e) {
            Output.print("TFAHostManager : IOException reading " + Properties.removedHostsFile);
        }
        return hosts;
    }

    private static void writeRemovedHosts(List<String> hosts) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(Properties.removedHostsFile));
            for (String h : hosts) {
                bw.write(h + "\n");
            }
            bw.close();
        } catch (IOException e) {
            Output.print("TFAHostManager : IOException writing " + Properties.removedHostsFile);
        }
    }

    private static void addToRemovedHosts(String hostname) {
        List<String> hosts = readRemovedHosts();
        for (String h : hosts) {
            if (h.trim().equalsIgnoreCase(hostname)) {
                return;
            }
        }
        hosts.add(hostname);
        writeRemovedHosts(hosts);
    }

    private static void removeFromRemovedHosts(String hostname) {
        List<String> hosts = readRemovedHosts();
        List<String> kept = new ArrayList<String>();
        for (String h : hosts) {
            if (!h.trim().equalsIgnoreCase(hostname)) {
                kept.add(h);
            }
        }
        if (kept.size() != hosts.size()) {
            writeRemovedHosts(kept);
        }
    }
}
