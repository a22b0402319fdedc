/*
 * Every five minutes, the thread collects cluster node names from the NODELIST line of
 * crsconfig_params and from olsnodes output, then merges them into one set. Each name missing from
 * the hosts TFA already knows is added through TFAHostManager.addHost. A name is added only if it
 * is not listed in the removed-hosts file and either its TFA returns the same hash key as the
 * local node or olsnodes lists it. Proving CRS membership writes the remote port into the shared
 * Global port mapping and its file, and a failed proof takes that entry back out. The thread ends
 * when its sleep is interrupted, or at once on an ODA node whose install type is not GI.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;

public class AddNodesThread extends Thread {

	/**
	 * Loop flag for run; it is set only inside run, on the ODA early exit or on interrupt.
	 */
	private boolean stopThread = false;
	
	public void run() {
		Output.printTrace("Started Add Nodes Thread...",3);
		boolean shouldStopThread = false;
		Properties prop = Properties.getInstance();
		// An ODA node with an install type other than GI returns before any polling starts.
		if (prop.getNodeType().equals("ODA")) {
			String installType = prop.getInstallType();
			if (!installType.equals("GI")) {
				shouldStopThread = true;
			}//end if 
		}//end if 
		if (shouldStopThread) {
			Output.printTrace("Installing on ODA, so stopping AddNodesThread...",3);
			stopThread = true;
			return;
		}//end if 
		TFAHostManager.isLocalNodeRemovedFromTFA();
		while (!(this.stopThread)) {
			try {
				// Without a CRS home, no lookup is done, but the thread still sleeps the full
				// interval and tries again.
				if (Properties.crsHome!=null) {
					List crsNodeList = new ArrayList();
					crsNodeList = getCRSNodeList();
					Output.printTrace("CRS Node List : "+crsNodeList, 3);
					List olsNodeList = new ArrayList();
					olsNodeList = getOLSNodeList();
					Output.printTrace("OLS Node List : "+olsNodeList, 3);
					Set combinedNodeList = new HashSet();
					combinedNodeList = combine(crsNodeList, olsNodeList);
					Output.printTrace("combined Node List : "+combinedNodeList, 3);
					List hostNames = new ArrayList();
					hostNames = TFAHost.getHostsInTFA();
					Output.printTrace("hosts already added to TFA : "+hostNames, 3);
					Iterator iterator = combinedNodeList.iterator();
					while (iterator.hasNext()) {
						// Names are trimmed and lowercased before comparison, so "Node1 " and
						// "node1" count as the same host.
						String hostName = ((String) iterator.next()).trim().toLowerCase();
						if (!hostNames.contains(hostName)) {
							Output.printTrace("Host " + hostName + " is not present in TFA. Trying to add host to TFA",3);
							// The CRS check runs first and needs both a reachable remote port and
							// matching hash keys. The OLS fallback needs only a port and an
							// olsnodes entry.
							if (isHostPartOfCRSCluster(hostName)) {
								Output.printTrace("Node " + hostName + " is part of CRS cluster",3);
								if(!isRemovedNode(hostName)) {
									Output.printTrace("Add Node " + hostName,3);							
									TFAHostManager.addHost(hostName,"blah","blah","/blah");
								}
								
							}//end if 
							else if (isHostInOLSNodes(hostName)) {
								String remoteTFAPort = SocketManager.getTFAPort(hostName);
								if (remoteTFAPort == null) {
									Output.printTrace("Could not determine the port on which TFA is listening in "+hostName, 3);
								} else {
									Output.printTrace("Node " + hostName + " is part of OLS nodes",3);
									if(!isRemovedNode(hostName)) {
										Output.printTrace("Add Node " + hostName,3);
										TFAHostManager.addHost(hostName,"blah","blah","/blah");									
									}									
								}
							}
							//end if 
							else {
								Output.printTrace("Could not add host " + hostName + " as its not part of CRS cluster or OLS nodes",3);
							}
						}//end if 
					}//end while 
				}
				else {
					Output.printTrace("AddNodesThread : CRS Home is not set. Will sleep for 5 minutes and restart", 3);
				}
				Output.printTrace("AddNodes thread sleep begin", 3);
				// 300000 ms is five minutes. Inside this try, only this sleep throws
				// InterruptedException.
				Thread.sleep(300000);
				Output.printTrace("AddNodes thread sleep end", 3);
			} 
			catch (InterruptedException e) {
				// An interrupt ends the thread.
				Output.printTrace("Caught interrupt signal in AddNodes thread...",3);
				stopThread = true;
			}
		}//end while 
	}//end run()

	/**
	 * Returns true only when both hash keys are non-null and equal. A missing port returns false
	 * before the port mapping is touched.
	 */
	private boolean isHostPartOfCRSCluster(String hostName) {
		boolean isHostPartOfCRSCluster = false;
		String remoteTFAPort = SocketManager.getTFAPort(hostName);
		if (remoteTFAPort == null) {
			Output.printTrace("Could not determine the port on which TFA is listening in "+hostName, 3);
			return isHostPartOfCRSCluster;
		}
		Output.printTrace("Port on which TFA is listening in node "+hostName+" : "+remoteTFAPort, 3);		
		//Temporarily put the correct remote port in Global portMapping, as we need it to get the remote hash key
		Map portMapping = Global.getPortMapping();
		// The port string is parsed to an int before it is stored, so the mapping holds ports as
		// numbers.
		portMapping.put(hostName,(new Integer(remoteTFAPort)).intValue());
		Output.printTrace("AddNodes : Updating portMapping for node "+hostName+" with port "+remoteTFAPort, 3);		
		Properties.getInstance(); // Have this here for accessing class variables
		Properties.writePortMappingToFile(portMapping);
		Output.printTrace("AddNodes : After determining remotePort, portMapping in Global : "+Global.getPortMapping(), 3);		
		// The local hash does not use the network: getHashKey reads it from the GPNP profile when
		// the name equals the local hostname.
		String localhash = this.getHashKey((new Host()).getHostname().trim());
		String remotehash = this.getHashKey(hostName);
		if ((remotehash != null) && (localhash != null) && remotehash.equals(localhash)) {
			// Host is part of CRS cluster
			isHostPartOfCRSCluster = true;
		}
		// remove the entry from global portMapping and write to file
		if (!isHostPartOfCRSCluster) {
			Global.getPortMapping().remove(hostName);
			Properties.getInstance(); // Have this here for accessing class
										// variables
			Properties.writePortMappingToFile(portMapping);
		}
		return isHostPartOfCRSCluster;
	}

	private boolean isHostInOLSNodes(String hostName) {
		boolean isHostInOLSNodes = false;
		// olsnodes is run again on each call. Its lines are trimmed and lowercased, as hostName
		// already is.
		List olsNodes = getOLSNodeList();
		if (olsNodes.contains(hostName)) {
			isHostInOLSNodes = true;
		}
		Output.printTrace("Is "+hostName+" part of OLSNodes : "+isHostInOLSNodes, 3);		
		return isHostInOLSNodes;
	}

	/**
	 * The removed-hosts file is reread on every call. Each whole line must equal the name exactly,
	 * with no trimming and no case folding. A missing file means no host counts as removed. If a
	 * read fails partway, only the lines read before the failure are checked.
	 */
	private boolean isRemovedNode(String hostname) {
		boolean isRemovedNode = false;
		List removedHosts = new ArrayList();
		File removedHostsFile = new File(Properties.removedHostsFile);
		if (removedHostsFile.exists()) {
			// Node(s) have been removed
			FileReader fr;
			try {
				fr = new FileReader(Properties.removedHostsFile);
				BufferedReader br = new BufferedReader(fr);
				String line = null;
				while ((line = br.readLine()) != null) {
					// Get all the removed hosts into a list
					removedHosts.add(line);
				}
				br.close();
			} 
			catch (FileNotFoundException fnf) {
				Output.print("AddNodes : FileNotFoundException encountered in isRemovedNode");
			}
			catch (IOException e) {
				Output.print("AddNodes : IOException encountered in isRemovedNode");
			}		
			if (removedHosts.contains(hostname)) {
				Output.printTrace(hostname+" has been removed from TFA, cannot be added by AddNodesThread",3);		
				isRemovedNode = true;
			}
		}
		return isRemovedNode;
	}
	
	/**
	 * Returns null if the socket cannot be opened. If an exception occurs after some lines arrive,
	 * the last line read before it is kept.
	 */
	private String getHashKey(String remoteHost) {
		Output.printTrace("Getting hashKey for " + remoteHost,3);		
		String remoteHashKey = null;
		String localHostName = (new Host()).getHostname().trim();
		if (!remoteHost.equals(localHostName)) {
			try {
				PrintWriter out;
				// build command
				String command = localHostName + ":" + "gethashkey" + ":";
				String socketSecurityTrustStoreFile = Properties.getInstance().trustStore;
				String socketSecurityTrustStorePassword = Properties.getInstance().trustStorePassword;
				SSLSocket socket = SocketManager.getSecureSocketConnection(remoteHost.trim(),
					Global.getSocketPort(), socketSecurityTrustStoreFile, socketSecurityTrustStorePassword);
				if (socket != null) {
					out = new PrintWriter(socket.getOutputStream(), true);
					// send the command to the host
					out.println(command);
					// get the response
					BufferedReader br = new BufferedReader(
							new InputStreamReader(socket.getInputStream()));
					String value = null;
					// Lines are read until "DONE" or the end of the stream, and each line
					// overwrites the last. For the reply "k1", "k2", "DONE", the key is "k2".
					while (((value = br.readLine()) != null)
							&& (!value.equals("DONE"))) {
						remoteHashKey = value;
					}
					br.close();
					// Close the socket to the client
					if (!socket.isClosed()) {
						socket.close();
					}
				} else {
					Output.printTrace("Could not connect to socket on " + remoteHost, 1);		
				}
			} 
			catch (Exception e) {
				Output.print("AddNodesThread : Exception in getting hash key for "+remoteHost);
			}
		}
		else {
			GPNPProfileXMLReader xmlr = GPNPProfileXMLReader.getInstance();
			remoteHashKey = xmlr.getHashKey();
		}
		return remoteHashKey;
	}
	
	private List<String> getOLSNodeList() {
		List<String> olsNodeList = new ArrayList<String>();
		// If the olsnodes binary is missing, the list comes back empty. That empty list makes
		// every olsnodes check fail.
		if (new File(Properties.crsHome + File.separator + "bin" + File.separator + "olsnodes").exists()) {
			String command = Properties.crsHome+File.separator+"bin"+File.separator+"olsnodes";
			Process process;
			try {
				// olsnodes runs with no arguments, and only its standard output is read.
				process = Runtime.getRuntime().exec(command);
				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					Output.printTrace("OLSNode : " + line, 3);					
					olsNodeList.add(line.trim().toLowerCase());
				}
				br.close();
			} 
			catch (Exception e) {
				Output.print("AddNodesThread : Exception in getting OLS node list");
			}
		}
		return olsNodeList;
	}
	
	private List<String> getCRSNodeList() {
		String nodeList = null;
		List<String> crsNodeList = new ArrayList<String>();
		File crsConfigParamsFile = new File(Properties.crsHome+File.separator+"crs"+File.separator+"install"+File.separator+"crsconfig_params");
		Output.printTrace("Getting CRS nodelist from "+crsConfigParamsFile.getAbsolutePath(), 3);
		if (crsConfigParamsFile.exists()) {
			// get NODELIST
			BufferedReader br = null;
			String line = null;
			try {
				br = new BufferedReader(new FileReader(crsConfigParamsFile.getAbsolutePath()));
				while ((line = br.readLine()) != null) {
					if (line.startsWith("NODELIST=")) {
						// Only the first NODELIST line is used. For "NODELIST=n1, n2", the split
						// gives "n1" and " n2", and combine later trims the space.
						nodeList = line.substring(9); //"NODELIST=" is 9 characters
						Output.printTrace("Node List : "+nodeList, 3);						
						break;
					}
				}
				br.close();
			} 
			catch (FileNotFoundException e) {
				Output.print("AddNodesThread : FileNotFoundException for "+crsConfigParamsFile.getAbsolutePath());
			} 
			catch (IOException e) {
				Output.print("AddNodesThread : IOException in getting CRS node list");				
			}
			if (nodeList != null) {
				String[] nodeListArray = nodeList.split(",");
				for (String node : nodeListArray) {
					crsNodeList.add(node);
				}
			}
		}
		return crsNodeList;
	}
	
	  /**
	   * A HashSet removes a name that appears in both lists, and its iteration order is
	   * unspecified. The names are trimmed here but not lowercased, so case differences survive
	   * until run lowercases them.
	   */
	  private Set<String> combine(List<String> a, List<String> b) {
		    Set<String> crsAndOLSNodes = new HashSet<String>();
		    for (String c : a) {
		    	crsAndOLSNodes.add(c.trim());
		    }
		    for (String d : b) {
		    	crsAndOLSNodes.add(d.trim());
		    }
		    return crsAndOLSNodes;
	  }
	  
}
