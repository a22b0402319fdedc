/*
 * Pulls a collection zip, its .txt companion and a collection log from the host that owns them
 * into the local repository, then records the outcome on the calling Action. run parses the
 * action's colon-separated arguments and looks up the zip record by the UUID-bearing name to find
 * the owning host and the short file name. It skips the transfer when the zip is already in the
 * repository. doTransfer uses one SSL connection for a fixed sequence: request the zip, read
 * exactly its size, ask the remote to delete its copy, then repeat for the .txt and the log, and
 * finally send a delete for the subdirectory. A failure marks the action FAILED, which run checks
 * before it marks the action complete and stores it.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class DoZipTransfer implements Runnable {

	/**
	 * run needs this to be set; it is null when the no-argument constructor is used.
	 */
	private Action callingAction = null;

	public DoZipTransfer() {

	}

	public DoZipTransfer(Action callingAction) {
		this.callingAction = callingAction;
	}

	@Override
	public void run() {

		String actionArgs = callingAction.getActionRequestArgs();		
		Output.printTrace("Args in DoZipTransfer : " + actionArgs, 3);
		// The layout is name:zipSize:txtSize:logSize:timestamp[:subDir], and fewer than five
		// fields throws here. For example, "abc.zip:5000:120:800:t1:sub" gives a zip size of 5000
		// and subDirName "sub".
		String[] actionArgsArr = actionArgs.split(":");
		String fileNameWithUuid = actionArgsArr[0];
		String fileSize = actionArgsArr[1];
		String txtFileSize = actionArgsArr[2];
		String logFileSize = actionArgsArr[3];
		String timeStampStr = actionArgsArr[4];
		String subDirName = null;
		if(actionArgsArr.length > 5)
			subDirName = actionArgsArr[5];

		// The owning host and the short file name come from the stored zip record, not from the
		// arguments.
		ZipEntity zipEntity = ZipEntity.getZipForUUID(fileNameWithUuid);
		String tfaHostName = zipEntity.getHostname();		
		String fileName = zipEntity.getFileNameShort();
		String repoDir = RepositoryManager.getRepository().getDirectory();
		String resultZipFile = null;
		if(subDirName == null)
			resultZipFile = repoDir + File.separator + fileName;
		else
			resultZipFile = repoDir + File.separator + subDirName + File.separator + fileName;

		File resultZipFileObj = new File(resultZipFile);

		// When the zip is already local, the action is completed without contacting the remote, so
		// repeating the action does not fetch it again.
		if(resultZipFileObj.exists()){
			Output.printTrace(resultZipFile + " already exists in repository. " + 
					"Not copying from " + tfaHostName, 3);			
			callingAction.setActionComplete();
			callingAction.store();
			return;
		}

		Output.printTrace("Making a request to " + tfaHostName + " to transfer " + resultZipFile, 3);

		// With the repository closed, nothing is transferred, but the action is still completed
		// below unless its status already starts with FAILED.
		if(RepositoryManager.isRepositoryOpen()) 
			doTransfer(tfaHostName, fileName, fileNameWithUuid, fileSize, 
					txtFileSize, subDirName, timeStampStr, logFileSize);
		else
			Output.printTrace("The Repository is full and closed.", 1);

		// doTransfer marks the action failed when a transfer breaks off
		if(!callingAction.getActionStatus().startsWith("FAILED"))
			callingAction.setActionComplete();
		callingAction.store();
	}

	private void doTransfer(String remoteHost, String fileName, 
			String fileNameWithUuid, String fileSize, 
			String txtFileSize, String subDirName, String timeStampStr, String logFileSize) {

		String tfaHostName = new Host().getHostname();
		// The request has the form "<thisHost>:doziptransfer:<shortName>:<uuidName>[:<subDir>]".
		String remoteRequest = tfaHostName + ":doziptransfer:" + fileName + ":" + fileNameWithUuid;
		if(subDirName != null)
			remoteRequest = tfaHostName + ":doziptransfer:" + fileName + ":" + fileNameWithUuid + ":" + subDirName;

		
		Output.printTrace("fileName to be transferred : " + fileName, 3);		
		SSLSocket sslSocket = null;
		BufferedReader reader = null;
		InputStream inputStream = null;
		PrintWriter writer = null;		
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		try
		{
			// Open an SSL connection to the remote host
			String trustStore    = Properties.getInstance().trustStore;
			String trustStorePwd = Properties.getInstance().trustStorePassword;
			sslSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);

			if(sslSocket == null)
				Output.printTrace("Unable to connect to " + remoteHost, 3);
			else { 
				inputStream = sslSocket.getInputStream();
				reader = new BufferedReader(new InputStreamReader(inputStream));				
				Output.printTrace("Remote Request: " + remoteRequest,3);
				Output.printTrace("I AM :: " +tfaHostName + "TFAHOST is : " + remoteHost,3);

				Output.printTrace("Making Socket connection to :" + remoteHost,3);
				writer = new PrintWriter(sslSocket.getOutputStream(), true);
				// All requests go over this one connection, and every reply is read from the same
				// inputStream. Each reply therefore has to be consumed to exactly its announced
				// size before the next request is sent, and those sizes are what keep the three
				// files apart in the stream.
				writer.println(remoteRequest);

				// partial holds the file being written at the moment, so the catch block can
				// delete it. It is reset to null after each successful close.
				File partial = null;
				try{					
					int count;
					byte buf[] = new byte[8192];

					String zipDestinationFile = null;
					String repoDir = RepositoryManager.getRepository().getDirectory();
					zipDestinationFile = repoDir + File.separator + fileName;
					if(subDirName != null)
						zipDestinationFile = repoDir + File.separator + subDirName + File.separator + fileName;
					
					// repositoryFile resolves the path and throws if it lies outside repoDir, so a
					// fileName or subDirName holding ".." cannot place the file elsewhere.
					FileOutputStream fos = new FileOutputStream(partial = repositoryFile(repoDir, zipDestinationFile));				
					BufferedOutputStream out = new BufferedOutputStream(fos);

					int bytes_written = 0;
					Output.printTrace("Reading from socket input stream of " + remoteHost + " TO " + zipDestinationFile, 3);					
					Output.printTrace("Transferring file of size : " + Long.valueOf(fileSize),3);

					// The read loop ends at end of stream or when the count equals fileSize
					// exactly; for example, 20000 bytes arrive as 8192, 8192 and 3616.
					while ((count = inputStream.read(buf)) != -1)
					{
						if(Long.valueOf(fileSize) > bytes_written) {

							out.write(buf, 0, count);
							out.flush();
							bytes_written += count;
							
							if (bytes_written == Long.valueOf(fileSize)) {
								break;
							}
						}
						else
							break;
					}
					Output.printTrace("Total number of bytes written = " + bytes_written,3);
					// A short count means the remote closed early. Throwing here sends control to
					// the catch, which deletes the partial file and marks the action failed.
					if (bytes_written < Long.valueOf(fileSize))
						throw new IOException("Connection closed after " + bytes_written + " bytes");
					out.close();
					partial = null;
					
					// The remote is asked to delete its copy only after the local copy has been
					// fully written and closed.
					doRemoteFileDelete(writer, tfaHostName, fileName, subDirName);

					buf = new byte[8192];
					remoteRequest = tfaHostName + ":transferzipinfo:" + fileName;
					if(subDirName != null)
						remoteRequest = tfaHostName + ":transferzipinfo:" + fileName + ":" + subDirName;

					writer.println(remoteRequest);

					if(subDirName == null)
						zipDestinationFile = repoDir + File.separator + fileName;
					else
						zipDestinationFile = repoDir + File.separator + subDirName + File.separator + fileName;
					
					// The companion's name is the zip name plus ".txt", in the same directory, and
					// its length is checked against txtFileSize.
					zipDestinationFile = zipDestinationFile + ".txt";
					fos = new FileOutputStream(partial = repositoryFile(repoDir, zipDestinationFile));				
					out = new BufferedOutputStream(fos);

					bytes_written = 0;

					Output.printTrace("Reading from socket input stream of " + remoteHost + " TO " + zipDestinationFile,3);
					while((count = inputStream.read(buf)) != -1)
					{
						if(Long.valueOf(txtFileSize) > bytes_written) {

							out.write(buf, 0, count);
							out.flush();
							bytes_written += count;
							
							if (bytes_written == Long.valueOf(txtFileSize)) {
								break;
							}
						}
						else
							break;
					}
					Output.printTrace("Total number of bytes written = " + bytes_written,3);
					if (bytes_written < Long.valueOf(txtFileSize))
						throw new IOException("Connection closed after " + bytes_written + " bytes");
					out.close();
					partial = null;
					
					doRemoteFileDelete(writer, tfaHostName, fileName + ".txt", subDirName);
					
					buf = new byte[8192];

					// The log name is built from the timestamp field and the host name; for
					// timestamp t1 and host node2 it is diagcollect_t1_node2.log.
					String logFileName = "diagcollect_" + timeStampStr + "_" + remoteHost + ".log";
					remoteRequest = tfaHostName + ":transferlog:" + logFileName;
					if(subDirName != null)
						remoteRequest = tfaHostName + ":transferlog:" + logFileName + ":" + subDirName;
					writer.println(remoteRequest);

					if(subDirName == null)
						zipDestinationFile = repoDir + File.separator + logFileName;
					else
						zipDestinationFile = repoDir + File.separator + subDirName + File.separator + logFileName;
					
					fos = new FileOutputStream(partial = repositoryFile(repoDir, zipDestinationFile));				
					out = new BufferedOutputStream(fos);

					bytes_written = 0;

					Output.printTrace("Reading from socket input stream of " + remoteHost + " TO " + zipDestinationFile,3);
					while((count = inputStream.read(buf)) != -1)
					{
						if(Long.valueOf(logFileSize) > bytes_written) {
							out.write(buf, 0, count);
							out.flush();
							bytes_written += count;
							
							if (bytes_written == Long.valueOf(logFileSize)) {
								break;
							}
						}
						else
							break;
					}
					Output.printTrace("Total number of bytes written = " + bytes_written,3);
					if (bytes_written < Long.valueOf(logFileSize))
						throw new IOException("Connection closed after " + bytes_written + " bytes");
					out.close();
					partial = null;
					
					doRemoteFileDelete(writer, tfaHostName, logFileName, subDirName);
					
					// This last request names the subdirectory itself as the file to delete and
					// passes no further subdirectory.
					doRemoteFileDelete(writer, tfaHostName, subDirName, null);
					

				} catch (Exception e) {
					e.printStackTrace();
					// a file cut off mid-transfer is removed; the remote copy is kept
					if (partial != null)
						partial.delete();
					callingAction.setActionFailed("Transfer from " + remoteHost + " failed");
				}
				
				// This is reached after both a full transfer and a failure caught by the inner
				// catch, so the socket is closed in either case.
				if (!sslSocket.isClosed()) {
					sslSocket.close();
				}
			}			

		}
		catch(Exception e)
		{
			// This handles failures outside the inner try, such as connecting or opening the
			// socket streams, and marks the action failed as well.
			e.printStackTrace();
			callingAction.setActionFailed("Transfer from " + remoteHost + " failed");
		}
	}

	/**
	 * Both paths are canonicalized, so ".." and symbolic links are resolved before the prefix
	 * check. Path.startsWith compares whole name elements, so "/repo2/x" is rejected against the
	 * base "/repo". Parent directories are not created here.
	 */
	private static File repositoryFile(String repoDir, String path) throws IOException
	{
		File base = new File(repoDir + File.separator).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()))
			throw new IOException("Path is outside the repository: " + path);
		return target;
	}

	/**
	 * This only writes the delete request; no reply is read for it.
	 */
	private void doRemoteFileDelete(PrintWriter writer, String tfaHostName, String fileName,String subDirName)
	{
		String remoteRequest = tfaHostName + ":dozipdelete:" + fileName;
		if(subDirName != null)
			remoteRequest = tfaHostName + ":dozipdelete:" +  fileName + ":" + subDirName;
		writer.println(remoteRequest);
	}
}
