/*
 * Opens plain and TLS client sockets and probes a node's candidate ports to find the one where a
 * listener answers with a "CheckOK" line. getTFAPort and getPrivatePort walk the usable-port list
 * from Properties in order. For each port they open a connection through getSecureSocketConnection
 * or getSocketConnectionWithIP, send "<local hostname>:<command>" and stop at the first port that
 * replies "CheckOK". Connection failures are logged and returned as a null socket rather than
 * thrown, so callers must test for null.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;

public class SocketManager
{
    /**
     * Created lazily by getInstance; the connection and probe methods are all static and never
     * read it.
     */
    private static SocketManager instance = null;

    private SocketManager()
    {
    }

    /**
     * method returning an instance of this class (if exists) or creates anew
     * one.
     * 
     * @return an instance
     */
    public static SocketManager getInstance()
    {
        // Created on the first call; every later call returns the same object.
        if (instance == null)
        {
            instance = new SocketManager();
        }

        return instance;
    }

    /**
     * Returns a connected SSLSocket, or null when the connect fails for any reason. The trust
     * store arguments are written into JVM-wide system properties before the default SSL socket
     * factory is fetched.
     */
    public static SSLSocket getSecureSocketConnection (String host, int port, String trustStore, String trustStorePassword)
    {
        // Connect timeout in milliseconds (30 s). It bounds only the TCP connect below, not later
        // reads.
        int timeout = 30000;

        SSLSocket clientSocket = null;

        // These system properties stay set for the rest of the process, so other code in the same
        // JVM that relies on the default trust store sees the same values.
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);

        if (Global.getPortMapping() != null)
        {
            if (Global.getPortMapping().containsKey(host))
            {
                Output.printTrace("portMapping " + Global.getPortMapping(), 3);

                // The mapping is looked up with the untrimmed host, while the connect below trims
                // it. For example, a mapping of host to 9090 makes a call with port 5000 connect
                // to 9090.
                port = Global.getPortMapping().get(host);

                Output.printTrace("port in Global : " + port, 3);
            }
        }

        SocketFactory socketFactory = null;
        socketFactory = SSLSocketFactory.getDefault();
        try
        {
            // Creating the socket unconnected and then calling connect is what allows a connect
            // timeout. No TLS handshake is started here, so handshake errors surface on the first
            // read or write.
            clientSocket = (SSLSocket) socketFactory.createSocket();
            clientSocket.connect(new InetSocketAddress(host.trim(), port), timeout);
        }
        catch (UnknownHostException e)
        {
            Output.print("Unknown host : " + host);
            clientSocket = null;
        }
        catch (ConnectException e)
        {
            Output.printTrace("Unable to connect securely to socket in host : " + host + " on port : " + port + ". " + e.getMessage(),
                    3);
            clientSocket = null;
        }
        catch (IOException e)
        {
            Output.printTrace("Unable to connect securely to socket in host : " + host + " on port : " + port + ". " + e.getMessage(),
                    3);
            clientSocket = null;
        }
        catch (Exception e)
        {
            Output.printTrace("Unable to connect securely to socket in host : " + host + " on port : " + port + ". " + e.getMessage(),
                    3);
            clientSocket = null;
        }
        // Null after any caught exception, so callers must check before use.
        return clientSocket;
    }

    /**
     * Resolves the host with InetAddress.getByName and connects through the default plain factory
     * with no connect timeout. Unlike the secure variant, it neither applies the port mapping nor
     * trims the host. IOException and any other exception quietly yield null.
     */
    public static Socket getSocketConnectionWithIP(String host, int port)
    {
        Socket clientSocket = null;
        SocketFactory socketFactory = null;
        socketFactory = SocketFactory.getDefault();

        try
        {
            Output.printTrace("Connecting to host : " + host + " on port : " + port, 3);

            clientSocket = socketFactory.createSocket(InetAddress.getByName(host), port);
        }
        catch (UnknownHostException e)
        {
            Output.printTrace("Unknown host : " + host, 3);
            clientSocket = null;
        }
        catch (ConnectException e)
        {
            Output.printTrace("Unable to connect to private socket in host : " + host + " on port : " + port, 3);

            clientSocket = null;
        }
        catch (IOException e)
        {
            clientSocket = null;
        }
        catch (Exception e)
        {
            clientSocket = null;
        }
        return clientSocket;
    }

    /**
     * Plain Socket to the trimmed host with no timeout or port mapping. Each caught IOException,
     * including an unknown host or a refused connection, prints a stack trace and returns null.
     */
    public static Socket getSocketConnection(String host, int port)
    {
        Socket clientSocket = null;

        try
        {
            clientSocket = new Socket(host.trim(), port);
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        catch (ConnectException e)
        {
            System.out.println("Unable to Connect to Socket");
            clientSocket = null;
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return clientSocket;
    }

    /**
     * Finds the first usable port on the node whose TLS listener answers the checkTFAMain request
     * with "CheckOK". Returns that port as a string, or null.
     */
    public static String getTFAPort(String node)
    {
        String tfaPort = null;
        SSLSocket clientSocket = null;
        String host = new Host().getHostname().trim();
        // For example, a local hostname "node1" sends "node1:checkTFAMain".
        String request = host + ":checkTFAMain";
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePassword = Properties.getInstance().trustStorePassword;

        List<Integer> usablePorts = Properties.getInstance().getUsablePorts();
        // Ports are tried in list order and the first one that answers wins, so the order decides
        // which port is reported when several answer.
        for (Integer port : usablePorts)
        {
            Output.printTrace("Trying to determine if TFA is listening on " + port + " in node " + node, 3);
            try
            {
                // The port mapping can change the port actually connected to. Even so, the value
                // recorded below is always this loop's list port.
                clientSocket = SocketManager.getSecureSocketConnection(node.trim(), port, trustStore, trustStorePassword);

                if (clientSocket != null)
                {
                    // A 10 s read timeout: a listener that never sends a line makes readLine throw
                    // SocketTimeoutException, which lands in the catch below and moves on to the
                    // next port.
                    clientSocket.setSoTimeout(10000);
                    // Autoflush is on, so println sends the request at once instead of leaving it
                    // buffered.
                    PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                    out.println(request);
                    BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                    String inputLine = null;

                    // Reading stops at "CheckOK", at end of stream or at the read timeout.
                    while ((inputLine = in.readLine()) != null)
                    {
                        if (inputLine.equals("CheckOK"))
                        {
                            Output.printTrace("Received checkOK for port " + port, 3);
                            tfaPort = Integer.toString(port);
                            break;
                        }
                    }
                    // Closing a socket's input stream also closes the socket, so after a match the
                    // socket is not left open.
                    in.close();

                    if (tfaPort != null)
                    {
                        Output.printTrace("Port on which TFA is listening on node " + node + " is " + tfaPort, 3);
                        break;
                    }
                    else
                    {
                        if (!clientSocket.isClosed())
                        {
                            clientSocket.close();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure on this port, a read timeout included, only logs and moves on to the
                // next port.
                Output.printTrace("TFA is not listening on port " + port + " in node " + node, 3);
            }

        }

        // Null when the list is empty or no port answered "CheckOK".
        return tfaPort;
    }

    /**
     * Same probe as getTFAPort, but over plain sockets with the checkPrivateConnAcceptor request,
     * and it skips the configured socketPort.
     */
    public static String getPrivatePort(String node)
    {
        Socket clientSocket = null;
        String privatePort = null;
        String host = new Host().getHostname().trim();
        String request = host + ":checkPrivateConnAcceptor";

        List<Integer> usablePorts = Properties.getInstance().getUsablePorts();
        for (Integer port : usablePorts)
        {
            // For example, with usable ports [5000, 5001] and socketPort 5000, only 5001 is tried.
            if (port == new Integer(Properties.getInstance().socketPort).intValue())
            {
                continue;
            }
            try
            {
                clientSocket = SocketManager.getSocketConnectionWithIP(node.trim(), port.intValue());

                if (clientSocket != null)
                {
                    clientSocket.setSoTimeout(10000);
                    PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                    out.println(request);
                    BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                    String inputLine = null;

                    while ((inputLine = in.readLine()) != null)
                    {
                        if (inputLine.equals("CheckOK"))
                        {
                            Output.printTrace("Received checkOK for port " + port, 3);
                            privatePort = Integer.toString(port);
                            break;
                        }
                    }
                    in.close();

                    if (privatePort != null)
                    {
                        break;
                    }
                    else
                    {
                        if (!clientSocket.isClosed())
                        {
                            clientSocket.close();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Output.print("PrivateConnectionAcceptor is not listening on port " + port + " in node " + node);
            }

        }
        // Logged even when no port answered, in which case it prints null.
        Output.printTrace("Port on which PrivateConnectionAcceptor is listening on node " + node + " is " + privatePort, 3);

        return privatePort;
    }

    public static void main(String[] args)
    {

    }

}
