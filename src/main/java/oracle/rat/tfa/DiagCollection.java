/*
 * Runs one diagnostic collection request, described by an Action, as a Runnable. run() splits the
 * Action's argument string into a flag string, works out a log file and output directory inside
 * the repository, and may start an inventory run: locally, on listed nodes through one-line SSL
 * socket messages, or cluster-wide. It then takes one or more paths: linking files around a point
 * in time, zipping every file the inventory lists, or running ZipForDates and waiting for it. When
 * the request originated on this node and is cluster-wide, the same flags are forwarded to the
 * other nodes. Each path ends by marking the shared Action complete or failed and storing it.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.browser.Symlink;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.xml.InventoryXMLReader;

public class DiagCollection implements Runnable
{
  /**
   * The request being served; its arguments drive run() and its status is written back. The
   * no-argument constructor leaves it null, and run() reads it at once, so an instance must be
   * built with an Action before it runs.
   */
  private Action callingAction = null;

  public DiagCollection()
  {}

  public DiagCollection(Action callingAction)
  {
    this.callingAction = callingAction;
  }

  /**
   * Nearly every exit path returns quietly after a trace or print. Only the zip, ZipForDates and
   * symlink paths set the Action's final status.
   */
  public void run()
  {
    String thisHost = (new Host()).getHostname().trim();
    Output.printTrace("Returned Hostname : "+thisHost,3);
    // Keeps only the first label, so "a.b.c" becomes "a". This short name is what gets compared
    // with the originating host and with node names in the flags.
    if(thisHost.contains("."))
    {
      thisHost = thisHost.split("\\.")[0];
      Output.printTrace("Adjusted  Hostname : "+thisHost,3);
    }
    // Sets the session time zone globally before any -for value is parsed into a Date.
    Properties.timezone=TimeZoneUtil.getSessionTimeZone();
    String callingArgs = callingAction.getActionRequestArgs();
    Output.printTrace("Action args in DiagCollection: "+callingArgs,3);
    String flags = "";
    boolean sendToMaster = false;
    boolean clusterWide = false;
    boolean runDiagScript = false;
    boolean runzipflags = false;
    boolean startDiagCollectRemote = false;
    boolean symlink = false;
    Date timestamp = null;
    // This node leads the request only when this value equals thisHost. That decides fan-out,
    // -copy reporting and whether the ZipForDates path runs.
    String originatingHost = callingAction.getKey().getActionRequestHost().trim();

    if(callingArgs != null)
    {
      // An argument of the form "-c:<flags>" marks a cluster-wide request. For example, "-c:-all
      // -z x" sets clusterWide and leaves "-all -z x". A time such as "10:30" also splits on ':',
      // but its first piece is not "-c", so the whole string is kept as flags.
      String[] callingArgsArray = callingArgs.split(":");
      if(callingArgsArray.length > 1)
      {
        if(callingArgsArray[0].trim().equalsIgnoreCase("-c"))
        {
          clusterWide = true;
          // Cutting at the first colon only keeps any later colons, such as those in a time value,
          // inside the flags.
          flags = callingArgs.substring(callingArgs.indexOf(":") + 1);
        }
        else
          flags = callingArgs;
        Output.printTrace("Flags for diagCollect in first loop: "+flags,3);
      }
      else
      {
        flags = callingArgs;
        Output.printTrace("Flags for diagCollect in second loop: "+flags,3);
      }
    }

    String tmpTarget = RepositoryManager.getRepository().getDirectory() + File.separator;
    String tagValue = null;
    String[] tmpArray = flags.trim().split(" ");
    String logId = "";
    for(int j = 0; j < tmpArray.length; j++)
    {
      String args = tmpArray[j].trim();
      if(args.equalsIgnoreCase("-tag"))
      {
        // Putting a space in front and splitting on " -" breaks the flags into option chunks, so a
        // tag of several words is captured. For example, "-tag my run -z a" gives the chunks "",
        // "tag my run" and "z a", so the tag is "my_run".
        String[] flagArr = (" " + flags).split(" -");

        for(int k=0; k<flagArr.length; k++)
        {
          if(flagArr[k].startsWith("tag "))
          {
            tagValue = flagArr[k].replaceFirst("tag ","").trim();
            tagValue = tagValue.replaceAll(" ", "_");
            break;
          }
        }
        Output.printTrace("tagForZip"+tagValue,3);
      }
      // Takes the token after -logid. If -logid is absent, logId stays empty and the name becomes
      // "diagcollect__<host>.log".
      if(args.equalsIgnoreCase("-logid"))
      {
            logId = tmpArray[j+1];
          Output.printTrace("logid : "+logId,3);
      }
    }
    // With logId "7" on host "h1", this gives "<repo>/diagcollect_7_h1.log". A tag moves the file
    // into "<repo>/<tag>/".
    String logFileName = tmpTarget + "diagcollect_" +logId + "_"+ thisHost + ".log";
    if(tagValue != null)
    {
      tmpTarget =RepositoryManager.getRepository().getDirectory()+
                      File.separator+tagValue+File.separator;
      logFileName = tmpTarget + "diagcollect_" +logId + "_"+ thisHost + ".log";
    }

    Output.printTrace("DiagCollection logFileName : "+logFileName,3);
    // The tag and logid come from the request, so the path is checked in canonical form. A value
    // containing ".." that resolves outside the repository ends the run here, and the Action's
    // status is left untouched.
    if(!isInsideDirectory(new File(RepositoryManager.getRepository().getDirectory()), new File(logFileName)))
    {
      Output.print("DiagCollection : Invalid collection path " + logFileName);
      return;
    }

    String argsForInventory = getArgumentsForInventory(flags);

    boolean runInventory = true;
    Thread inventoryThread = null;
    LogFile.writeLog("argsForInventory : " + argsForInventory);
    // A request for sundiag alone needs no inventory run
    if(argsForInventory.contains("SUNDIAG"))
    {
      // argsForInventory always begins with ':' when not empty. ":SUNDIAG" splits into two parts,
      // so sundiag alone skips the inventory. On a cell node it becomes ":SUNDIAG:CELL", which has
      // three parts, so the inventory still runs.
      if(argsForInventory.split(":").length == 2)
        runInventory = false;
    }

    Output.printTrace("Checking if inventory is already running ",3);
    if(runInventory)
    {
      // The thread is kept in inventoryThread so that the ZipForDates path can join it before
      // collecting.
      if(flags.contains("-node local"))
      {
        DiagcollectLog.writeLog("Running an inventory locally ...",logFileName);
        Action inventoryAction = new Action("runinventory", thisHost,
            "DiagCollectionThread", argsForInventory);
        inventoryThread = new Thread(new TFAInventoryManager(inventoryAction),
          "TFAInventoryManager");
        inventoryThread.start();
      }
      else if(!flags.contains("-node all"))
      {
        // Node names come from the single token after -node, split on commas and lowercased, so
        // "-node N1,n2" gives [n1, n2]. Without any -node flag the list stays empty and no
        // inventory is started.
        String[] tempNodeArg = flags.split(" ");
        String tmpNodeArg = null;
        List nodeList = new ArrayList();
        for(int j = 0;j < tempNodeArg.length; j++)
        {
          if(tempNodeArg[j].trim().equalsIgnoreCase("-node"))
          {
            tmpNodeArg = tempNodeArg[j+1];
            nodeList = new ArrayList();
            String[] tmpNodeList = tmpNodeArg.split(",");
            for(String str : tmpNodeList)
            {
              nodeList.add(str.trim().toLowerCase());
            }
            break;
          }
        }
        Output.printTrace("List of nodes for diagcollect : " + nodeList ,3);
        DiagcollectLog.writeLog("Running an inventory in nodes : " + nodeList,logFileName);
        for(String str : (List<String>) nodeList)
        {
          // For example, "h1:runinventory:CRS:OS". An empty argument set gives "h1:runinventory".
          String strToSend = thisHost + ":" + "runinventory" + (argsForInventory);
          Output.printTrace("remote request : " + strToSend + " to host : " + str,3);
          // This if guards only the try block. Each remote node is sent one line, and the socket
          // is closed without reading a reply. When a connection cannot be made, continue skips
          // straight to the next node. Any other exception is printed and the loop goes on.
          if(!str.equalsIgnoreCase(thisHost))
          try
          {
          String targetHost = str.trim();
            String trustStore = Properties.getInstance().trustStore;
            String trustStorePwd = Properties.getInstance().trustStorePassword;
          SSLSocket socket = SocketManager.getSecureSocketConnection(targetHost, Global.getSocketPort(), trustStore, trustStorePwd);
          if (socket == null)
          {
              DiagcollectLog.writeLog("WARNING: Unable to connect to Node " + targetHost, logFileName);
            continue;
          }
          PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
          out.println(strToSend);
          if(!socket.isClosed())
            socket.close();

        }catch(Exception e)
          {
            e.printStackTrace();
          }
          // When this host is in the list, the inventory runs in this process. The most recently
          // started thread is the one kept for joining later.
          if(str.equalsIgnoreCase(thisHost))
          {
            Action inventoryAction = new Action("runinventory", thisHost,
               "DiagCollectionThread", argsForInventory);
            inventoryThread = new Thread(new TFAInventoryManager(inventoryAction),
            "TFAInventoryManager");
            inventoryThread.start();
          }
          else
          {
            Output.printTrace("Run inventory submitted in "+str + "...",3);
            DiagcollectLog.writeLog("Sending run inventory request to host : "+str,logFileName);
          }
        }
      }
      else
      {
        DiagcollectLog.writeLog("Running an inventory clusterwide ...",logFileName);
        // Puts the same "-c" cluster marker that run() reads from its own arguments in front of
        // the inventory arguments.
        Action inventoryAction = new Action("runinventory", thisHost,
            "DiagCollectionThread", "-c" + (argsForInventory));
          inventoryThread = new Thread(new TFAInventoryManager(inventoryAction),
            "TFAInventoryManager");
          inventoryThread.start();
      }
    }
    // Any -node other than local, including "-node all", makes the request cluster-wide even
    // without the "-c" prefix.
    if(flags.contains("-node") && !flags.contains("-node local"))
      clusterWide = true;

    Output.printTrace("clusterRequest : " + clusterWide,3);
    flags = flags.trim();
    // The direct zip path is chosen only for -all with no time window. These are substring tests
    // on the whole flag string.
    if(flags.contains("-all"))
    {
      if(!flags.contains("-since") && !flags.contains("-for") &&
         !flags.contains("-to") && !flags.contains("-from"))
      {
        Output.printTrace("Running diagcollect script",3);
        runDiagScript = true;
      }
    }

    if(flags.contains("-copy"))
    {
      // A copy is sent back only when another node started the request. The originating node
      // already holds its own output.
      if(!originatingHost.equals(thisHost))
      {
        Output.printTrace("sendToMaster is true in diagcollect",3);
        sendToMaster = true;
      }
    }

	// Symlinks need a point in time, so -symlink has effect only together with -for.
	if(flags.contains("-symlink") && flags.contains("-for"))
	{
		symlink = true;
	}

    // Fan-out happens only on the node the request originated on.
    if(runDiagScript && clusterWide && originatingHost.equals(thisHost))
    {
      Output.printTrace("Received cluster request to run diagcollect",3);
      runRemoteDiagCollection(flags);
    }

    // The ZipForDates path is the default only on the originating node. The symlink and direct zip
    // paths below clear this flag.
    if(originatingHost.equals(thisHost))
    {
      Output.printTrace("runzipflags is true",3);
      runzipflags = true;
    }
	
	if(symlink)
	{
		runzipflags = false;
		timestamp = getTimestampFromFlags(flags);
		String filename = getOutFileFromFlags(flags);
		if(timestamp != null)
		{
			if(filename == null)
			{
				// Calendar.MONTH is zero-based, so index 2 gives "Mar". Fields are not
				// zero-padded, so a time of 14:05:09 ends in "_14_5_9_symlinks".
				Calendar c = Calendar.getInstance();
				c.setTime(timestamp);
				String[] months = new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
				int m_no = c.get(Calendar.MONTH);
				filename = months[m_no] + "_" + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.YEAR) + "_" +c.get(Calendar.HOUR_OF_DAY) + "_" + c.get(Calendar.MINUTE) + "_" + c.get(Calendar.SECOND) + "_symlinks";
			}
			else
			{
				// A -z value supplies the base name, for example "-z run1" gives "run1_symlinks".
				filename = filename + "_symlinks";
			}
			// The trailing separator matters because createSymlinks appends component
			// subdirectories straight onto this string.
			String symlinkDestination = RepositoryManager.getRepository().getDirectory() + File.separator + filename + File.separator;
			if(!isInsideDirectory(new File(RepositoryManager.getRepository().getDirectory()), new File(symlinkDestination)))
			{
				Output.print("DiagCollection : Invalid collection path " + symlinkDestination);
				return ;
			}
			// createSymlinks marks the action complete. For a cluster request made on this node the
			// same flags are then forwarded to the other nodes.
			createSymlinks(timestamp,symlinkDestination);
			if(clusterWide && originatingHost.equals(thisHost))
			{
				runRemoteDiagCollection(flags);
			}
		}
		else
		{
			// Without a parseable -for value, nothing is linked and the Action is left as it was.
			Output.printTrace("No timestamp supplied for creating symlinks. Cannot create symlinks." ,1);
			return ; 
		}		
	}

    if(runDiagScript)
    {
      runzipflags = false;
      // Runs locally unless -node lists only other hosts. The thisHost test is a substring match
      // on the flags.
      if(!flags.contains("-node") || flags.contains("-node local") ||flags.contains("-node all") || flags.contains(thisHost))
      {
        Output.printTrace("Getting list of files from " + Properties.inventoryXMLFile,3);
        List fileList = InventoryXMLReader.getInstance().getFileNames();
        String tmpValue = null;
        String zipName = null;
        String tag = null;
        String[] tempArray = flags.trim().split(" ");
        for(int j = 0; j < tempArray.length; j++)
        {
          String args = tempArray[j].trim();
          if(args.equalsIgnoreCase("-z"))
          {
            // The same chunk split as the tag gives a -z value of several words with underscores.
            // ".zip" is added unless the value already ends with it, so "my set" becomes
            // "my_set.zip".
            tmpValue = new String();
            String[] flagArray1 = (" " + flags).split(" -");
            for(int k=0; k<flagArray1.length; k++)
            {
              if(flagArray1[k].startsWith("z "))
              {
                tmpValue = flagArray1[k].replaceFirst("z ","").trim();
                tmpValue = tmpValue.replaceAll(" ", "_");
                break;
              }
            }
            if(tmpValue.endsWith(".zip"))
              zipName = tmpValue;
            else
              zipName = tmpValue + ".zip";
          }

          if(args.equalsIgnoreCase("-tag"))
          {
            String[] flagArr = (" " + flags).split(" -");

            for(int k = 0; k < flagArr.length; k++)
            {
              if(flagArr[k].startsWith("tag "))
              {
                tag = flagArr[k].replaceFirst("tag ","").trim();
                tag = tag.replaceAll(" ", "_");
                break;
              }
            }
          }
        }

        String targetOutputForDiag = null;
        File targetFile = null;
        if(tag != null)
        {
          targetFile = new File(RepositoryManager.getRepository().getDirectory()+ File.separator +tag);
          targetOutputForDiag = RepositoryManager.getRepository().getDirectory()+
                                File.separator +tag+ File.separator +zipName;
        }
        else
        {
          targetFile = new File(RepositoryManager.getRepository().getDirectory());
          targetOutputForDiag = RepositoryManager.getRepository().getDirectory()+
                              File.separator+zipName;
        }
        // The zip name comes from the request, so the final path gets the same canonical
        // containment check as the log file.
        if(!isInsideDirectory(new File(RepositoryManager.getRepository().getDirectory()), new File(targetOutputForDiag)))
        {
          Output.print("DiagCollection : Invalid collection path " + targetOutputForDiag);
          return;
        }
         // mkdir creates only the last level and returns false when the directory already exists.
         // Its result is used only for a trace.
         if(targetFile.mkdir())
         {
           Output.printTrace("Successfully created " + targetFile, 3);
         }
        Output.printTrace("target : " + targetOutputForDiag,3);
        ZipOutputStream zipOutput;
        zipOutput = null;

        try
        {
          // If the zip cannot be opened, zipOutput stays null and the run returns below without
          // changing the Action's status.
          zipOutput = new ZipOutputStream(
            new FileOutputStream(targetOutputForDiag));
        }
        catch (FileNotFoundException exception)
        {
          Output.print("DiagCollection : FileNotFoundException for " + targetOutputForDiag);
        }
        if(zipOutput == null)
          return;
        byte[] byteArray = new byte[1024];
        Iterator iterator = fileList.iterator();
        while(iterator.hasNext())
        {
          String fileName = null;
          FileInputStream inputStream = null;
          int bytesRead;
          try
          {
            // Repository state is checked before each file. If it closes partway through, the
            // partial zip is deleted and the Action is failed.
            if (RepositoryManager.isRepositoryOpen())
            {
              fileName = (String)iterator.next();
              DiagcollectLog.writeLog("Adding "  + fileName + " to " + targetOutputForDiag,logFileName);
              inputStream = new FileInputStream(fileName);
              // Each entry is named by the file path exactly as the inventory lists it.
              zipOutput.putNextEntry(new ZipEntry(fileName));
              // Copies the file in chunks of 1024 bytes. read returns -1 at end of file, which
              // stops the loop.
              while((bytesRead = inputStream.read(byteArray)) > 0)
              {
                zipOutput.write(byteArray, 0, bytesRead);
              }
              zipOutput.closeEntry();
              inputStream.close();
            }
            else {
                Output.print("Repository is full and closed");
                Output.printTrace("Deleting file " + targetOutputForDiag, 3);
                if (new File(targetOutputForDiag).delete()) {
                    Output.printTrace("Successfully deleted " + targetOutputForDiag, 3);
                }
                callingAction.setActionFailed("Repository is full");
                callingAction.store();
                return;
            }

          }
          catch (IOException ioexception)
          {
            Output.print("DiagCollection : IOException while adding files to zip");
          }
        }
        try
        {
          zipOutput.close();
        }
        catch (IOException ioexception)
        {
          Output.print("DiagCollection : IOException while closing zip");
        }
        Output.printTrace("Completed diag collection. Updating action status...",3);
        DiagcollectLog.writeLog("Completed collection of zip files on local node.",logFileName);
        // Completion is stored before the originating host is notified. A failed notification
        // therefore leaves the status as complete.
        callingAction.setActionComplete();
        callingAction.store();
        if(sendToMaster)
        {
          Output.printTrace("Send back to master: " + originatingHost,3);
          SSLSocket diagSocket = null;
          File zippedFile = new File(targetOutputForDiag);
          if(zippedFile != null)
          {
            // The message has the form "<host>:completeddiagcollection:<absolute zip path>:<size
            // in bytes>".
            String strToSend = thisHost + ":"+"completeddiagcollection"+":"+zippedFile.getAbsolutePath()+":"+zippedFile.length();
            try
            {
              Output.printTrace("Making Socket connection to :" + originatingHost,3);
              String trustStore = Properties.getInstance().trustStore;
              String trustStorePwd = Properties.getInstance().trustStorePassword;
              diagSocket = SocketManager.getSecureSocketConnection(originatingHost, Global.getSocketPort(), trustStore, trustStorePwd);
              if(diagSocket != null)
              {
                PrintWriter out = new PrintWriter(diagSocket.getOutputStream(), true);
                out.println(strToSend);
                if(!diagSocket.isClosed())
                  diagSocket.close();
              }
              else
              {
                Output.printTrace("Unable to connect to " + originatingHost,3);
              }
            }
            catch(Exception e)
            {
              Output.print("DiagCollection : Exception while sending message to initiating host that job is completed");
            }
          }
       }
      }
    }
    if(runzipflags)
    {
      // The -z value is parsed here only for the log line below. ZipForDates receives the whole
      // Action.
      String zipName = null;
      String[] tempArray = flags.trim().split(" ");
      for(int j = 0;j < tempArray.length; j++)
      {
        String args = tempArray[j].trim();
        if(args.equalsIgnoreCase("-z"))
        {
          String tmpValue = new String();
          String[] flagArray1 = (" " + flags).split(" -");
          for(int k=0; k<flagArray1.length; k++)
          {
            if(flagArray1[k].startsWith("z "))
            {
              tmpValue = flagArray1[k].replaceFirst("z ","").trim();
              tmpValue = tmpValue.replaceAll(" ", "_");
              break;
            }
          }
          if(tmpValue.endsWith(".zip"))
            zipName = tmpValue;
          else
            zipName = tmpValue + ".zip";
        }
      }
      DiagcollectLog.writeLog("Collection Name : "+zipName, logFileName);
      Output.printTrace("Starting ZipTracesForDates thread with flags : " + flags,3);
      Action zipAction = new Action("ziptracesfordates", callingAction.getActionRequestHost(), callingAction.getActionRequestClient(), flags);
      List metadata = new ArrayList();
      Map returnParams = new HashMap();
      returnParams.put("requestClient", "tfactl");
      returnParams.put("arguments", flags);
      zipAction.setMetadata(metadata);
      // The inventory started above marks its run RUNNING only once its thread is under way, so
      // ZipForDates might not wait for it; waiting here lets the collection see the files it finds.
      try{if(inventoryThread != null) inventoryThread.join(); } catch(InterruptedException e){
          Output.printTrace("DiagCollection : InterruptedException while waiting for inventory to complete",3);
      }
      // ZipForDates shares callingAction and is joined at once, so it effectively runs in step
      // with this thread. Its outcome is read from the Action's status after the join.
      Thread zipThread = new Thread(new ZipForDates(callingAction),
                                      "ZipTracesForDatesThread");
      zipThread.start();

      try{zipThread.join(); } catch(InterruptedException e){
          Output.print("DiagCollection : InterruptedException while waiting for ZipForDates thread to complete");
          // An interrupt while waiting records "INTERRUPTED" as the failure and stops before
          // completion is set.
          callingAction.setActionFailed("INTERRUPTED");
          callingAction.store();
          return;
      }
      // Failure is detected by the "FAILED" prefix of the status. The status is left as
      // ZipForDates set it, and only the log records the failure.
      if(callingAction.getActionStatus().startsWith("FAILED"))
      {
        Output.print("DiagCollection " + callingAction.getActionStatus());
        DiagcollectLog.writeLog("Failed DiagCollection",logFileName);
        DiagcollectLog.writeLog("DiagCollection " + callingAction.getActionStatus(),logFileName);
        DiagcollectLog.writeLog("Deleting the collection zip",logFileName);
        return;
      }
      // Only the log text differs. In both cases the Action is marked complete.
      if(flags.contains("-node local") || flags.contains("-node all") || flags.contains(thisHost))
      {
        DiagcollectLog.writeLog("Completed collection of zip files on local node.",logFileName);
          Output.printTrace("Completed collection of zip files. Updating action status...",3);
      }
      else
      {
        DiagcollectLog.writeLog("Completed submission of diagcollection request.",logFileName);
      }
      callingAction.setActionComplete();
      callingAction.store();
    }
  }

  /**
   * Walks every TFAHost stored in the database. It skips this host, and skips hosts not named in
   * the flags unless "-node all" is given. Each remaining host is sent one line,
   * "<thisHost>:startdiagcollection:<flags>". A host whose socket cannot be opened is skipped. The
   * database cursor is closed once all hosts have been visited.
   */
  private void runRemoteDiagCollection(String flags)
  {
    EntityCursor nodesToAll = DbManager.getInstance().getAllEntities(TFAHost.class).entities();
    Iterator iterator = nodesToAll.iterator();
    while( iterator.hasNext() )
    {
      TFAHost remoteNode = (TFAHost)iterator.next();
      String localHost = (new Host()).getHostname();
      if(remoteNode.getHostname().trim().equals(localHost))
      {
        continue;
      }

      // The name test is a plain substring match against the flag string, and the host name is
      // trimmed first.
      if(!flags.contains("-node all") && !flags.contains(remoteNode.getHostname().trim()))
        continue;

      String remoteRequest = localHost + ":" + "startdiagcollection:" + flags;
      Output.printTrace("Remote request  : " + remoteRequest,3);

      Output.printTrace("Making Socket connection to :" + remoteNode.getHostname(),3);
      String trustStore = Properties.getInstance().trustStore;
      String trustStorePwd = Properties.getInstance().trustStorePassword;
      PrintWriter out = null;
      SSLSocket socket = null;
      try
      {
        socket = SocketManager.getSecureSocketConnection(remoteNode.getHostname().trim(), Global.getSocketPort(), trustStore, trustStorePwd);
        if (socket == null)
        {
          Output.printTrace("Unable to connect to " + remoteNode, 3);
          continue;
        }
        out = new PrintWriter(socket.getOutputStream(), true);
        out.println(remoteRequest);

        if(!socket.isClosed())
          socket.close();
      }
      catch (IOException ioException)
      {
        Output.print("DiagCollection : IOException while sending remote diagcollection request to " + remoteNode);
      }
    }
    nodesToAll.close();
  }
  
  /**
   * Returns the Date given after the last -for token, or null if -for is absent or StringUtil
   * cannot parse it. When the flags contain ':' and the second token after -for holds one, date
   * and time are joined. For example, "-for <day> 10:30" yields "<day> 10:30".
   */
  private Date getTimestampFromFlags(String flags)
  {
	  Date datetobe = null;
	  String[] temp_array = flags.split(" ");
	  String date = null;
	  for(int i=0; i < temp_array.length ; i++)
	  {
		  if(temp_array[i].equalsIgnoreCase("-for"))
		  {
			  if(flags.contains(":") && temp_array[i+2].contains(":"))
				  date = temp_array[i+1] + " " + temp_array[i+2];
			  else
				  date = temp_array[i+1];
		  }
	  }
	  if(date != null)
	  {
			datetobe = StringUtil.getDateFromString(date);
	  }
	  return datetobe;
  }
  
  /**
   * Canonical paths resolve ".." and symbolic links before comparison. Adding a separator to the
   * base stops "/repo2" from matching the base "/repo". Any IOException counts as outside.
   */
  static boolean isInsideDirectory(File base, File target)
  {
    try
    {
      String basePath = base.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Returns the single token after the last -z, or null. Unlike the chunk parsing in run(), a
   * value of several words is not joined here.
   */
  private String getOutFileFromFlags(String flags)
  {
	  String fileName = null;
	  String[] temp_array = flags.split(" ");
	  for(int i=0; i < temp_array.length ; i++)
	  {
		  if(temp_array[i].equalsIgnoreCase("-z"))
			fileName = temp_array[i+1];
	  }
		return fileName;
  }
  
  /**
   * Links each stored file whose time range covers the timestamp into a tree under the
   * destination. ASM and RDBMS files go under their instance, CRS and OS files under their
   * cluster, and other components go directly into the destination. A file with both times is
   * linked only when the timestamp lies strictly between them. Files without a last time are never
   * linked. At the end the Action is marked complete.
   */
  private void createSymlinks(Date timestamp, String destination)
  {
	Output.printTrace("Inside createSymlinks with timestamp : " + timestamp + " and destination : " + destination ,3);  
    EntityCursor allFileEntity = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
    Iterator iterator = allFileEntity.iterator();
    while(iterator.hasNext())
    {
      FileEntity traceFile = (FileEntity)iterator.next();
      Date firstTimestamp = traceFile.getFirstTime();
      Date lastTimestamp = traceFile.getLastTime();
	  String component = traceFile.getComponent();
	  String destinationDir = "";
	  if(component.equalsIgnoreCase("ASM"))
	  {
		 destinationDir = destination + "ASM" + File.separator + traceFile.getInstance() + File.separator; 
	  }
	  else if(component.equalsIgnoreCase("RDBMS"))
	  {
		  destinationDir = destination + "RDBMS" + File.separator + traceFile.getInstance() + File.separator;  
	  }
	  else if(component.equalsIgnoreCase("CRS"))
	  {
		  destinationDir = destination + "CRS" + File.separator + traceFile.getCluster() + File.separator;  
	  }
	  else if(component.equalsIgnoreCase("OS"))
	  {
		  destinationDir = destination + "OS" + File.separator + traceFile.getCluster() + File.separator;
	  }
	  else
	  {
		  destinationDir = destination;
	  }
      if(firstTimestamp != null &&
        lastTimestamp != null)
      {
        if(timestamp.after(firstTimestamp) &&
          timestamp.before(lastTimestamp))
        {
			Output.printTrace("File entity : " + traceFile.getFileName()+ " satisfies range : " + firstTimestamp + " and " + lastTimestamp + " destination : " + destinationDir, 3);
			Symlink.createSymlink(traceFile, traceFile.getFileName(),traceFile.getShortName(), destinationDir);
        }
      }
      else if(lastTimestamp != null)
      {
          // Files with only an end time are linked if they ended within an hour before the timestamp
          long diff = (timestamp.getTime() - lastTimestamp.getTime())/1000;
          Output.printTrace("File entity :" + traceFile.getFileName() + " lastTimestamp : " + lastTimestamp + " diff : " + diff,3);
          if(timestamp.after(lastTimestamp)  && diff <= 3600)
          {
			Output.printTrace("Conditions satisfied, so creating symlink in : " + destinationDir, 3);
			Symlink.createSymlink(traceFile, traceFile.getFileName(),traceFile.getShortName(), destinationDir);
          }
      }
    }
	Output.printTrace("Done creating symlinks at : " + destination, 3);
    allFileEntity.close();
    callingAction.setActionComplete();
    callingAction.store();
  }

  /**
   * Turns component options in the flags into a ':'-separated list for the inventory. For example,
   * "-crs -acfs" gives ":CRS:ACFS:ASM:OS:ASMPROXY". Some components are added only if not present,
   * while DBWLM, CHMOS, INSTALL, CFGTOOLS, TNS and RDBMS are appended every time they appear. An
   * empty string means no component was named.
   */
  private String getArgumentsForInventory(String diagArgs)
  {
      String argsForInventory="";
      String[] tempArray = (" " + diagArgs).split(" -");

      for(int j = 0;j < tempArray.length; j++)
      {
        String args=tempArray[j].trim();

        if(args.equals("crs"))
        {
          // These contains tests are substring checks. A string holding ":ASMPROXY" also satisfies
          // ":ASM", which is why acfs adds ASM before ASMPROXY.
          if(!argsForInventory.contains(":CRS"))
            argsForInventory=argsForInventory +":CRS";
        }
        else if(args.equals("dbwlm"))
        {
          argsForInventory=argsForInventory +":DBWLM";
        }
        else if(args.equals("acfs"))
        {
          argsForInventory=argsForInventory +":ACFS";
          if(!argsForInventory.contains(":CRS"))
            argsForInventory=argsForInventory +":CRS";
          if(!argsForInventory.contains(":ASM"))
            argsForInventory=argsForInventory +":ASM";
          if(!argsForInventory.contains(":OS"))
            argsForInventory=argsForInventory +":OS";
          if(!argsForInventory.contains(":ASMPROXY"))
            argsForInventory=argsForInventory +":ASMPROXY";
        }
        else if(args.equals("os"))
        {
          if(!argsForInventory.contains(":OS"))
            argsForInventory=argsForInventory
               +":OS";
        }
        else if(args.equals("chmos"))
        {
          argsForInventory=argsForInventory
              +":CHMOS";
        }
        else if(args.equals("install"))
        {
          argsForInventory=argsForInventory
              +":INSTALL";
        }
        else if(args.equals("cfgtools"))
        {
          argsForInventory=argsForInventory
              +":CFGTOOLS";
        }
        else if(args.equals("asm"))
        {
          if(!argsForInventory.contains(":ASM"))
            argsForInventory=argsForInventory +":ASM";
        }
        else if(args.startsWith("database"))
        {
          // The whole chunk is kept with its value, so "database db1" becomes ":RDBMS db1".
          String component=args.replace("database", "RDBMS");
          argsForInventory=argsForInventory + ":"+component;
        }
        else if(args.equals("tns"))
        {
          argsForInventory=argsForInventory + ":TNS";
        }
        else if(args.equals("oda"))
        {
          if(!argsForInventory.contains(":ODA"))
            argsForInventory=argsForInventory + ":ODA";
          if(!argsForInventory.contains(":OS"))
            argsForInventory=argsForInventory + ":OS";
        }
        else if(args.equals("odastorage"))
        {
          if(!argsForInventory.contains(":ODA"))
            argsForInventory=argsForInventory + ":ODA";
          if(!argsForInventory.contains(":OS"))
            argsForInventory=argsForInventory + ":OS";
          if(!argsForInventory.contains(":ASM"))
            argsForInventory=argsForInventory + ":ASM";
        }
        else if(args.equals("sundiag"))
        {
          // Sundiag is requested only on hosts that report Exadata or a CELL node type. Otherwise
          // the option is silently dropped.
          if(Properties.isExadata() || Properties.getInstance().getNodeType().equalsIgnoreCase("CELL"))
            argsForInventory=argsForInventory +":SUNDIAG";
        }
      }
      // Cell nodes always add CELL, so their list is never empty and their sundiag-only requests
      // still run an inventory.
      if(Properties.getInstance().getNodeType().equalsIgnoreCase("CELL"))
        argsForInventory=argsForInventory+ ":CELL";
      return argsForInventory;
  }
}
