/*
 * Keeps this host's TFA log size and log count in BDB and mirrors them into Properties. A lazily
 * created singleton runs setup() once: it loads the stored record for the local hostname, or
 * stores the current Properties values if there is none, and exposes the stored record through
 * getTFALog(). The static update methods persist a new size or count and set the matching
 * Properties field. performActionsInRemoteNodes sends one request line over SSL to every other
 * host in the TFAHost store and reads replies until it sees a terminal line.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFALogDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFALog;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class TFALogManager
{
    /**
     * setup() runs only while the holder's instance is still null, which is the case during the
     * holder's class initialization.
     */
    private TFALogManager(){
        if(SingletonHolder.instance == null) {
            setup();
        }
    }
    
    private static class SingletonHolder
    {
        /**
         * Has no initializer and is declared before lm, so the value that setup() assigns while lm
         * is being built is not reset to null afterwards.
         */
        private static TFALog instance;

        /**
         * Creating lm during class initialization runs setup(), so the first call to getTFALog()
         * triggers the BDB load.
         */
        private static TFALogManager lm = new TFALogManager();
    }

    /**
     * Returns null if setup() threw, because the exception is caught and instance is never
     * assigned.
     */
    public static TFALog getTFALog(){
        return SingletonHolder.instance;
    }
    
    /**
     * Loads the TFA Log settings of this host from BDB, or stores the
     * current settings there if none exist yet.
     */
    private void setup(){
        String currentHost = (new Host()).getHostname().trim();

        try {
            TFALog tfaLog = getTFALog(currentHost);
            if (tfaLog==null){
                boolean status = updateTFALog(currentHost,Properties.getMaxLogSize(),Properties.getMaxLogCount());
                if (status){
                    Output.print("TFALogManager: Updated TFALog in BDB for the first time");
                }
                else{
                    Output.print("TFALogManager: Unable to update TFALog in BDB for the first time");
                }
            }
            else{
                Output.print("TFALogManager: From BDB Log Size: "+tfaLog.getLogSize() + " Log Count: "+tfaLog.getLogCount());
                // Only positive stored values replace the Properties defaults, so a stored size of
                // 0 keeps the current maxLogSize.
                if (tfaLog.getLogSize() > 0){
                    Properties.setMaxLogSize(tfaLog.getLogSize());
                }
                if (tfaLog.getLogCount() > 0){
                    Properties.setMaxLogCount(tfaLog.getLogCount());
                }
            }
            // Reads the record again after a first-time store, so instance holds what BDB actually
            // contains; it stays null if that store failed.
            SingletonHolder.instance = getTFALog(currentHost);
        }
        catch (Exception e){
            Output.print("TFALogManager: Exception in TFALog setup(): "+ e.getMessage());
        }

    }

    /**
     * A put on the primary index replaces any existing record with the same key.
     */
    private static void updateTFALog(TFALog tfaLog){

        (new TFALogDA()).pIdx.put(tfaLog);

    }

    private static TFALog getTFALog(String hostName){


        // The hostname is trimmed before lookup, but updateTFALog(String, int, int) stores the
        // name it is given as is.
        return (new TFALogDA()).pIdx.get(hostName.trim());
    }

    public static boolean updateTFALog(String hostName,int logSize,int logCount){

        // Builds a complete record from the arguments, so both values are overwritten and nothing
        // stored earlier is kept.
        TFALog tfaLogNew = new TFALog(hostName,logSize,logCount);

        boolean status = false;

        try {
            TFALogManager.updateTFALog(tfaLogNew);
            status = true;
            LogFile.writeLog("TFALogManager: Successfully updated TFALog in " + hostName);
        }
        catch (Exception e){
            Output.print("TFALogManager: Exception while updating TFALog: "+ e.getMessage());
        }


        return status;
    }
    
    public static boolean updateTFALogSize(String hostName,int logSize){
        
        // This lookup is outside the try, so an exception from it reaches the caller instead of
        // producing false.
        TFALog tfaLog = getTFALog(hostName);
        if (tfaLog==null)
            tfaLog = new TFALog(hostName,Properties.getMaxLogSize(),Properties.getMaxLogCount());
        tfaLog.setLogSize(logSize);
        // Properties is updated before the put, so the in-memory size changes even when persisting
        // fails and false is returned.
        Properties.maxLogSize = logSize;
        boolean status = false;
        
        try {
            updateTFALog(tfaLog);
            status = true;
            // Integer division truncates: 52428800 bytes logs as 50MB, and anything under 1048576
            // logs as 0MB.
            LogFile.writeLog("TFALogManager: Successfully updated TFA Log Size to " + (logSize/1024/1024) + "MB in " + hostName);
        }
        catch (Exception e){
            Output.print("TFALogManager: Exception while updating TFA Log Size: "+ e.getMessage());
        }
        
        return status; 
    }
    
    public static boolean updateTFALogCount(String hostName,int logCount){
        
        TFALog tfaLog = getTFALog(hostName);
        if (tfaLog==null)
            tfaLog = new TFALog(hostName,Properties.getMaxLogSize(),Properties.getMaxLogCount());
        tfaLog.setLogCount(logCount);
        // As with size, the in-memory count changes even if the put below fails.
        Properties.maxLogCount = logCount;
        boolean status = false;
        
        try {
            updateTFALog(tfaLog);
            status = true;
            LogFile.writeLog("TFALogManager: Successfully updated TFA Log Count " + logCount + " in " + hostName);
        }
        catch (Exception e){
            Output.print("TFALogManager: Exception while updating TFA Log Count: "+ e.getMessage());
        }
        
        return status; 
    }

    /**
     *
     * Sends the operation request to every remote node and waits for its status reply.
     * @param actionArgs arguments of the action
     * @param openSSLWriter writer that receives connection failure messages
     * @param actionName action each remote node performs
     * @param status
     * @param errormsg
     */
    public static void performActionsInRemoteNodes(String actionArgs, PrintWriter openSSLWriter, String actionName, String status, String errormsg){
        PrintWriter sockOut			        = null;
        BufferedReader sockIn			    = null;
        String host                         = null;
        String localHost                    = (new Host()).getHostname().trim();
        EntityCursor<TFAHost> tHosts	    = null;
        String trustStore                   = null;
        String trustStorePassword           = null;
        CursorConfig cursorConfig = new CursorConfig();

        // Read-uncommitted lets the cursor see host records that other transactions have not yet
        // committed.
        cursorConfig.setReadUncommitted(true);

        try {
            tHosts =	 (DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class,TFAHost.class)).entities(null, cursorConfig);
            trustStore = Properties.trustStore;
            trustStorePassword = Properties.trustStorePassword;
            // The request has the form "localHost:actionName:actionArgs".
            String request = localHost+":"+actionName.trim()+":" + actionArgs;

            for (TFAHost tHost:tHosts){

                host = tHost.getHostname();
                // Compared without case, so the local node never receives its own request.
                if (host.equalsIgnoreCase(localHost))
                    continue;

                try {
                    Output.printTrace("Making Socket connection to :" + host, 3);
                    SSLSocket sslsocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                    // A null socket is reported to the caller's writer and the loop moves on to
                    // the next host.
                    if (sslsocket == null){
                        openSSLWriter.println("TFALogManager : Connection refused! " + host);
                        continue;
                    }

                    sockOut =new PrintWriter(sslsocket.getOutputStream(), true);
                    sockOut.println(request);
                    sockIn = new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
                    String inputLine;

                    // Wait until the remote node reports completion, status or error
                    while((inputLine = sockIn.readLine()) != null){
                        // Stops at the first line equal to DONE or starting with the trimmed
                        // status or error text; if the peer closes first, readLine returns null
                        // and the loop ends as well.
                        if (inputLine.equals("DONE") || inputLine.startsWith(status.trim()) || inputLine.startsWith(errormsg.trim())){
                            Output.printTrace("TFALogManager: Status from "+host+" : "+inputLine, 3);
                            break;
                        }
                    }
                    sockIn.close();
                    if(! sslsocket.isClosed())
                        sslsocket.close();
                }
                catch(UnknownHostException e) {
                    // Unknown hosts are only traced, and nothing is written to openSSLWriter for
                    // them.
                    Output.printTrace("TFALogManager : Don't know about host: "+host,1);
                }
                catch(IOException e){
                    Output.printTrace("TFALogManager : Couldn't get I/O for the connection to "+"Host : "+host,1);
                    Output.print("TFALogManager : IOException in performActionsInRemoteNodes");
                    openSSLWriter.println("TFALogManager : Couldn't get I/O for the connection to Host : " + host);
                }
            }
        }
        finally{
            try{
                // If opening the cursor failed, tHosts is null, and the resulting exception is
                // caught below and printed.
                tHosts.close();
            }
            catch (Exception e){
                Output.print("TFALogManager : Exception while closing the cursor in performActionsInRemoteNodes");
            }
        }
    }
}
