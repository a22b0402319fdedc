package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * The TLS server of this node. It listens on Properties.socketPort with the key pair in
 * Properties.keyStore (a JKS or PKCS12 store whose store and key password are
 * Properties.keyStorePassword) and hands each connection to a MessageHandler thread. It uses an
 * SSL context of its own, so the JVM-wide default context, which the node-to-node clients build
 * from the javax.net.ssl.trustStore properties, is left alone. It returns within a second of its
 * thread being interrupted.
 */
public class ConnectionAcceptor implements Runnable {

    /**
     * Milliseconds accept waits before the interrupt flag is checked again.
     */
    private static final int ACCEPT_TIMEOUT = 1000;

    public void run() {
        int port;
        try {
            port = Integer.parseInt(Properties.socketPort.trim());
        } catch (Exception e) {
            Output.print("ConnectionAcceptor : no usable port (" + Properties.socketPort + "), not listening");
            return;
        }
        Global.setSocketPort(port);
        if (port < 0) {
            Output.print("ConnectionAcceptor : no usable port found in " + Properties.usablePortsFile + ", not listening");
            return;
        }

        SSLServerSocket serverSocket = null;
        try {
            SSLContext context = createContext();
            serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
        } catch (Exception e) {
            Output.print("ConnectionAcceptor : unable to listen on port " + port + " : " + e);
            Output.printTrace("ConnectionAcceptor : unable to listen on port " + port + " : " + e, 1);
            closeQuietly(serverSocket);
            return;
        }

        Output.print("ConnectionAcceptor : listening on port " + port);
        Output.printTrace("ConnectionAcceptor : listening on port " + port, 3);

        while (!Thread.currentThread().isInterrupted()) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                Output.printTrace("ConnectionAcceptor : IOException in accept : " + e.getMessage(), 2);
                continue;
            }
            Output.printTrace("ConnectionAcceptor : connection from " + socket.getRemoteSocketAddress(), 3);
            // The TLS handshake runs at the handler's first read, in the handler's thread. Handler
            // threads are daemons, so a client that keeps its connection open cannot keep the JVM
            // alive once TFAMain has stopped.
            Thread handler = new Thread(new MessageHandler(socket), "MessageHandler");
            handler.setDaemon(true);
            handler.start();
        }

        closeQuietly(serverSocket);
        Output.printTrace("ConnectionAcceptor : interrupted, stopped listening on port " + port, 3);
    }

    /**
     * Loads the key store (its type is detected from the file) and builds a TLS context with its
     * key pair. No client certificate is asked for, so no trust managers are set.
     */
    private SSLContext createContext() throws Exception {
        char[] password = Properties.keyStorePassword.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(Properties.keyStore), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void closeQuietly(SSLServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closing down
            }
        }
    }
}
