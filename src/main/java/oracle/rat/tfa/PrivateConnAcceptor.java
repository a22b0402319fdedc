package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Plain (non-TLS) server of an ODA Dom0 on the private network. It listens on
 * Properties.getPrivatePort() and answers "<host>:checkPrivateConnAcceptor" with "CheckOK", the
 * probe of SocketManager.getPrivatePort. Nothing stops it from outside, so it ends when its thread
 * is interrupted or when the daemon is being stopped (first line of the status file "stop", or
 * "stopped" written after this thread started).
 */
public class PrivateConnAcceptor implements Runnable {

    /**
     * Milliseconds accept waits before the stop conditions are checked again.
     */
    private static final int ACCEPT_TIMEOUT = 1000;

    /**
     * Milliseconds a client is given to send its request.
     */
    private static final int READ_TIMEOUT = 10000;

    public void run() {
        long startTime = System.currentTimeMillis();
        int port = Properties.getInstance().getPrivatePort();
        if (port < 0) {
            Output.print("PrivateConnAcceptor : no free usable port besides " + Properties.socketPort + ", not listening");
            return;
        }

        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
        } catch (IOException e) {
            Output.print("PrivateConnAcceptor : unable to listen on port " + port + " : " + e.getMessage());
            closeQuietly(serverSocket);
            return;
        }
        Output.print("PrivateConnAcceptor : listening on port " + port);

        while (!Thread.currentThread().isInterrupted() && !isDaemonStopping(startTime)) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                Output.printTrace("PrivateConnAcceptor : IOException in accept : " + e.getMessage(), 2);
                continue;
            }
            answer(socket);
        }

        closeQuietly(serverSocket);
        Output.printTrace("PrivateConnAcceptor : stopped listening on port " + port, 3);
    }

    /**
     * Reads one request line and answers it, then closes the connection.
     */
    private void answer(Socket socket) {
        try {
            socket.setSoTimeout(READ_TIMEOUT);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String request = in.readLine();
            Output.printTrace("PrivateConnAcceptor : received " + request + " from " + socket.getRemoteSocketAddress(), 3);
            if (request != null && request.contains("checkPrivateConnAcceptor")) {
                out.println("CheckOK");
            } else if (request != null) {
                out.println("Unknown Action received");
                out.println("FAIL");
            }
        } catch (IOException e) {
            Output.printTrace("PrivateConnAcceptor : IOException answering " + socket.getRemoteSocketAddress() + " : "
                    + e.getMessage(), 2);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do with this socket
            }
        }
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

    private void closeQuietly(ServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closing down
            }
        }
    }
}
