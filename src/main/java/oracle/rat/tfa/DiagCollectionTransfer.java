/*
 * Fetches one file from a remote host over SSL and stores it in the local repository. run splits
 * actionArgs on ":" into a remote file path and an expected byte count, and passes them to
 * doTransfer. doTransfer sends one request line naming this host and the path, then copies the
 * socket's bytes into a repository file named after the remote host and the file's base name.
 * Copying stops at end of stream or once the expected count is reached, and any exception is only
 * printed.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class DiagCollectionTransfer implements Runnable{

	private String hostname;
	private String actionArgs;

	public DiagCollectionTransfer() {

	}

	public DiagCollectionTransfer(String hostname, String actionArgs) {
		this.hostname = hostname;
		this.actionArgs = actionArgs;
	}

	@Override
	public void run() {
		Output.printTrace("Args in DiagCollectionTransfer: " + actionArgs, 3);
		// actionArgs needs at least two colon-separated fields, or the indexing below throws
		// ArrayIndexOutOfBoundsException; for example "/tmp/a.zip:1024" gives the path /tmp/a.zip
		// and the size 1024.
		String[] actionArgsArr = actionArgs.split(":");
		String diagCollectZipFileName = actionArgsArr[0];
		String diagCollectZipSize = actionArgsArr[1];

		Output.printTrace("Remote host : " + hostname, 3);	

		doTransfer(hostname, diagCollectZipFileName, diagCollectZipSize);  
	}

	private void doTransfer(String tfaHostName, String fileName, String diagCollectZipSize) {

		String currentHostName = new Host().getHostname();
		// The request has the form "<thisHost>:dodiagcollectiontransfer:<path>" and carries the
		// remote path as given, before fileName is rewritten below for local storage.
		String remoteRequest = currentHostName + ":dodiagcollectiontransfer:" + fileName;		
		SSLSocket sslSocket = null;
		BufferedReader reader = null;
		PrintWriter writer = null;
		try
		{
			// Open an SSL connection to the remote host
			String trustStore    = Properties.getInstance().trustStore;
			String trustStorePwd = Properties.getInstance().trustStorePassword;
			// getSecureSocketConnection can return null, which is handled by the else branch at
			// the end.
			sslSocket = SocketManager.getSecureSocketConnection(tfaHostName.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
			if(sslSocket != null){  
				InputStream inputStream = sslSocket.getInputStream();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				writer = new PrintWriter(sslSocket.getOutputStream(), true);

				writer.println(remoteRequest);

				byte buf[] = new byte[8192];
				// The remote node's path is replaced by one in this node's repository.
				fileName = RepositoryManager.getRepository().getDirectory() + File.separator + tfaHostName.trim() + "." + new File(fileName).getName();
				// For host node2 and remote path /u01/x/a.zip, the local file is
				// <repo>/node2.a.zip, and an existing file of that name is overwritten.
				FileOutputStream fos = new FileOutputStream(fileName);				
				BufferedOutputStream out = new BufferedOutputStream(fos);

				int bytes_written = 0;

				int count;

				Output.printTrace("Reading from socket input stream of " + tfaHostName + " to " + fileName, 3);
				Output.printTrace("Transferring fize of size : " + Long.valueOf(diagCollectZipSize), 3);

				// Bytes come from inputStream directly, not through reader, so nothing is held
				// back in a reader buffer. The loop ends at end of stream or when the running
				// count equals the expected size; for example, a size of 10000 read as 8192 and
				// then 1808 bytes stops after the second write.
				while ((count = inputStream.read(buf)) != -1)
				{
					if(Long.valueOf(diagCollectZipSize) > bytes_written) {
						out.write(buf, 0, count);
						out.flush();
						bytes_written += count;
						
						if (bytes_written == Long.valueOf(diagCollectZipSize)) {
							break;
						}
					}
					else
						break;
				}
				Output.printTrace("Total number of bytes written : " + bytes_written, 3);
				out.close();
				
				// Close socket connection if its not closed
				if (!sslSocket.isClosed()) {
					sslSocket.close();
				}	

			}
			else{
				Output.printTrace("Unable to connect to " + tfaHostName, 3);
			}
		}
		catch(Exception e)
		{
			// Exceptions, including a NumberFormatException from a non-numeric size, are printed
			// and not rethrown.
			e.printStackTrace();
		}
	}
}
