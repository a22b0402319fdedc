/*
 * Models a requested operation kept in the Berkeley DB entity store under an ActionKey, with a
 * completion flag, status string, request arguments and metadata list. An instance starts as
 * REQUESTED and ends as COMPLETE or FAILED-reason through the setters, and store() persists it,
 * retrying on lock conflicts. The static readers scan every stored Action through a
 * read-uncommitted cursor inside a transaction. printAll filters by status and age and writes
 * '!'-separated report lines, getOngoingCollections prints running trace collections, and
 * getIncompleteActions returns automatic collections left running or interrupted. Private helpers
 * turn stored names and statuses into display text.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * The store records this class version, and incompatible changes to the persisted fields need it
 * raised, with mutations where a field is renamed, as DbPut does for TFAHost.
 */
@Entity(version=1)
public class Action
{
    /**
     * The composite key backs the four request getters below, so on an instance from the
     * no-argument constructor they throw NullPointerException until the store fills the key.
     */
    @PrimaryKey
    ActionKey key;
    
    /**
     * Set only when the action ends. printAll prints a single space in its place while it is null.
     */
    private Date actionCompleteTime;
    private Boolean actionComplete;
    /**
     * Holds REQUESTED, COMPLETE, FAILED followed by '-' and a reason, or whatever setActionStatus
     * was given; the readers look for RUNNING and FAILED-INTERRUPTED among these.
     */
    private String actionStatus;
    private String actionRequestArgs;
    /**
     * Untyped list; getIncompleteActions casts each element to Map and reads its collectionType
     * key.
     */
    private List metadata;
    
    /**
     * Used by the entity store to build instances when reading, and leaves every field null.
     */
    public Action()
    {
    }
    
    public Action(String actionName, String actionRequestor, String actionRequestClient, String actionRequestArgs)
    {
        // New actions start incomplete with status REQUESTED, and the arguments are kept as given,
        // including null.
        key = new ActionKey(actionName, actionRequestor, actionRequestClient);
        actionComplete = false;
        actionStatus = "REQUESTED";
        this.actionRequestArgs = actionRequestArgs;
    }
    
    public String getActionName()
    {
        return key.getActionName();
    }
    
    public String getActionRequestHost()
    {
        return key.getActionRequestHost();
    }
    
    public String getActionRequestClient()
    {
        return key.getActionRequestClient();
    }
    
    public Date getActionRequestTime()
    {
        return key.getActionRequestTime();
    }
    
    public void setActionCompleteTime(Date completeTime)
    {
        actionCompleteTime = completeTime;
    }
    
    public Date getActionCompleteTime()
    {
        return actionCompleteTime;
    }
    
    public void setActionComplete(Boolean complete)
    {
        actionComplete = complete;
    }
    
    public void setActionFailed(String status)
    {
        // Records the end time and prefixes the reason. For example,
        // setActionFailed("INTERRUPTED") yields FAILED-INTERRUPTED, the one failed status that
        // getIncompleteActions picks up and that the display helper keeps whole.
        actionComplete = true;
        actionCompleteTime = new Date();
        actionStatus = "FAILED"+"-"+status;
    }
    
    public void setActionComplete()
    {
        // Marks success with the current time. Like the other setters, this only changes the
        // object, and store() must be called to persist it.
        actionComplete = true;
        actionCompleteTime = new Date();
        actionStatus = "COMPLETE";
    }
    
    public Boolean getActionComplete()
    {
        return actionComplete;
    }
    
    public void setActionStatus(String status)
    {
        actionStatus = status;
    }
    
    public String getActionStatus()
    {
        return actionStatus;
    }
    
    /**
     * Synchronized on this instance only, so separate Action objects can store concurrently. After
     * a lock conflict the store is tried again.
     */
    public synchronized void store()
    {
        Transaction ptxn = null;
        
        try
        {
            // Each attempt, including each retry, opens a fresh transaction and a fresh ActionDA.
            // A failure to begin goes to the outer catch.
            ptxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            ActionDA da = new ActionDA();
            
            try
            {
                da.pIdx.put(this);
                ptxn.commit();
            }
            catch (LockConflictException lce)
            {
                Output.print("################# " + lce.getMessage() + " : caught Lock conflict");
                
                try
                {
                    if (ptxn != null)
                        ptxn.abort();
                }
                catch (DatabaseException abortException)
                {
                    Output.print("txn abort failed: " + abortException.toString());
                }
                // Retries by recursion, adding one stack frame per conflict, until an attempt gets
                // through without one.
                store();
            }
        }
        catch (DatabaseException dbe)
        {
            // Other database failures are logged with a stack trace, and the action is left
            // unstored.
            Output.print("Initial Transaction Try failed: " + dbe.toString());
            dbe.printStackTrace();
            if (ptxn != null)
                ptxn.abort();
        }
    }
    
    /**
     * Writes a report of stored actions to pw, one line per action, newest request first. The
     * states argument has the form STATES[:AGE], for example "COMPLETE,FAILED:2h". States compare
     * case-insensitively with the display status. AGE is a count of hours (h) or days (d),
     * measured back from now against each request time.
     */
    public static synchronized void printAll(PrintWriter pw, String states) throws DatabaseException
    {
        String statesRequested = null;
        String timeRequested = null;
        
        // Only the first two ':'-separated parts are read. A null states value means no state
        // filter and the default window.
        if (states != null)
        {
            String  report_state[] = states.split(":");
            statesRequested = report_state[0].trim();
            if (report_state.length > 1) 
                timeRequested = report_state[1].trim();
        }
        
        // Without an h or d suffix the window stays at one hour. For example, "2h" gives 2*3600 =
        // 7200 s and "3d" gives 3*86400 = 259200 s. The count must parse as an integer, or
        // NumberFormatException leaves the method before any read.
        long diffInSecs = 60 * 60; //default is the last 1h
        String timeInHoursStr = null;
        String timeInDaysStr = null;
        
        if (timeRequested != null)
        {
            if (timeRequested.endsWith("h"))
            {
                timeInHoursStr = timeRequested.substring(0, timeRequested.indexOf("h"));
                
                if (timeInHoursStr != null)
                {
                    int timeInHours = new Integer(timeInHoursStr).intValue();
                    diffInSecs = timeInHours*60*60;
                    Output.printTrace("timeInHours " + timeInHours + " diffInSecs " + diffInSecs, 3);
                }
            }
            else if (timeRequested.endsWith("d"))
            {
                timeInDaysStr = timeRequested.substring(0, timeRequested.indexOf("d"));
                
                if (timeInDaysStr != null)
                {
                    int timeInDays = new Integer(timeInDaysStr).intValue();
                    diffInSecs = timeInDays*24*60*60;
                    Output.printTrace("timeInDays " + timeInDays + " diffInSecs " + diffInSecs, 3);
                }
            }
        }
        
        List collectionArray = new ArrayList();
        
        Transaction ptxn = null;
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss zzz");
        
        Output.printTrace("status: " + statesRequested + " difference in seconds: " + diffInSecs, 3);
        
        try
        {
            // The read-uncommitted cursor also sees actions that other transactions have not yet
            // committed, so the scan does not wait on their write locks.
            ptxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<Action> cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class, Action.class).entities(ptxn, cc);
            
            try
            {
                Iterator iter = cursor.iterator();
                Action action = null;
                
                while (iter.hasNext())
                {
                    action = (Action)iter.next();
                    // Filtering uses the display status, so FAILED-Duplicate run is compared as
                    // FAILED, while FAILED-INTERRUPTED stays whole.
                    String actionStatus = getActionStatus(action.getActionStatus());
                    
                    // With no states given, RUNNING and REQUESTED actions are listed at any age,
                    // and every other action only if it was requested within the window.
                    if (statesRequested == null || statesRequested.equals(""))
                    {
                        long completeLong = action.getActionRequestTime().getTime();
                        // Age in whole seconds since the request. For example, a request made 90
                        // minutes ago gives 5400, which falls outside the default 3600.
                        long diff = (Calendar.getInstance().getTimeInMillis() - completeLong)/1000;
                        
                        if (actionStatus.equalsIgnoreCase("RUNNING") || actionStatus.equalsIgnoreCase("REQUESTED"))
                        {
                            collectionArray.add(action);
                        }
                        else
                        {
                            if (diff <= diffInSecs)
                                collectionArray.add(action);
                        }
                    }
                    else
                    {
                        // Each listed state is checked separately, and the window applies only
                        // when a time part was given. So "RUNNING,COMPLETE" lists matches of any
                        // age.
                        if (statesRequested.contains(","))
                        {
                            String stateList[] = statesRequested.split(",");
                            
                            for (String state : stateList)
                            {
                                if (state.trim().equalsIgnoreCase(actionStatus))
                                {
                                    if (timeRequested == null)
                                    {
                                        collectionArray.add(action);
                                    }
                                    else
                                    {
                                        long completeLong = action.getActionRequestTime().getTime();
                                        long diff = (Calendar.getInstance().getTimeInMillis() - completeLong)/1000;
                                        if (diff <= diffInSecs)
                                            collectionArray.add(action);
                                    }
                                }
                            }
                        }
                        else
                        {
                            statesRequested = statesRequested.trim();
                            
                            if (actionStatus.equalsIgnoreCase(statesRequested))
                            {
                                if (timeRequested == null)
                                {
                                    collectionArray.add(action);
                                }
                                else
                                {
                                    long completeLong = action.getActionRequestTime().getTime();
                                    long diff = (Calendar.getInstance().getTimeInMillis() - completeLong)/1000;
                                    
                                    if (diff <= diffInSecs)
                                        collectionArray.add(action);
                                }
                            }
                        }
                    }
                }
                
                // The cursor is closed before its transaction commits. The scan writes nothing, so
                // the commit only ends the transaction.
                cursor.close();
                cursor = null;
                ptxn.commit();
                ptxn = null;
            }
            catch (Exception ex)
            {
                // A failure during the scan closes the cursor and aborts, but execution carries on
                // below, so the actions gathered so far are still sorted and printed.
                if (cursor != null)
                    cursor.close();
                
                if (ptxn != null)
                {
                    ptxn.abort();
                    ptxn = null;
                }
            }
        }
        catch (DatabaseException dbe)
        {
            Output.print(dbe.toString());
        }
        
        // Compares b to a, putting the latest request time first.
        Collections.sort(collectionArray, new Comparator<Action>(){
                public int compare(Action a, Action b)
                {
                    return b.getActionRequestTime().compareTo(a.getActionRequestTime());
                }
            });
        
        // Every line carries this machine's name from Host, not the request host held in the key.
        String host = new Host().getHostname().trim();
        
        Iterator iter = collectionArray.iterator();
        Action action = null;
        
        while (iter.hasNext())
        {
            action = (Action)iter.next();
            
            // Hides bookkeeping actions: every donebuildingremotezip, and runinventory when its
            // client is AddDirectoryThread or RediscoveryThread.
            if (action.getActionName().equalsIgnoreCase("donebuildingremotezip") || (action.getActionName().equalsIgnoreCase("runinventory") && (action.getActionRequestClient().equals("AddDirectoryThread") || action.getActionRequestClient().equals("RediscoveryThread"))))
                continue;
            
            String actionName = getActionName(action.getActionName());
            String actionStatus = getActionStatus(action.getActionStatus());
            String comments = getComments(action.getActionRequestArgs());
            
            // For a plain failure the reason replaces the request arguments, so FAILED-Duplicate
            // run gives comments "Duplicate run". FAILED-INTERRUPTED keeps its status whole and so
            // keeps its arguments.
            if (actionStatus.equalsIgnoreCase("FAILED"))
                comments = getReasonForFailure(action.getActionStatus());
            
            // Inventory runs refused as duplicates are dropped from the report.
            if (comments.equals("Duplicate run") && actionName.equalsIgnoreCase("Run inventory"))
                continue;
            
            // Fields are joined with '!' in this order: name, host, client, request time,
            // completion time (a single space while unfinished), status, comments.
            if (action.getActionCompleteTime() != null)
            {
                pw.println(actionName + "!" + host + "!" + action.getActionRequestClient() + "!" + dateFormat.format(action.getActionRequestTime()) + "!" + dateFormat.format(action.getActionCompleteTime()) + "!" + actionStatus + "!" + comments);
            }
            else
            {
                pw.println(actionName + "!" + host + "!" + action.getActionRequestClient() + "!" + dateFormat.format(action.getActionRequestTime()) + "!" + " " + "!" + actionStatus + "!" + comments);
            }
        }
    }
    
    /**
     * Prints name!host!status!comments for each action whose display name contains "Collect
     * traces" and whose display status is RUNNING in any case. The name test covers both
     * startdiagcollection and ziptracesfordates. A failure during the scan aborts without logging
     * and keeps lines already written to pw.
     */
    public static synchronized void getOngoingCollections(PrintWriter pw) throws DatabaseException
    {
        Transaction ptxn = null;
        
        try
        {
            ptxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<Action> cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class, Action.class).entities(ptxn, cc);
            
            String host = new Host().getHostname().trim();
            
            try
            {
                Iterator iter = cursor.iterator();
                Action action = null;
                
                while (iter.hasNext())
                {
                    action = (Action)iter.next();
                    String actionName = getActionName(action.getActionName());
                    String actionStatus = getActionStatus(action.getActionStatus());
                    String comments = getComments(action.getActionRequestArgs());
                    
                    if (actionName.contains("Collect traces") && actionStatus.equalsIgnoreCase("RUNNING"))
                        pw.println(actionName + "!" + host + "!" + actionStatus + "!" + comments);
                }
                
                cursor.close();
                cursor = null;
                ptxn.commit();
                ptxn = null;
            }
            catch (Exception ex)
            {
                if (cursor != null)
                    cursor.close();
                
                if (ptxn != null)
                {
                    ptxn.abort();
                    ptxn = null;
                }
            }
        }
        catch (DatabaseException dbe)
        {
            Output.print(dbe.toString());
        }
    }
    
    public String getActionRequestArgs()
    {
        return actionRequestArgs;
    }
    
    public ActionKey getKey()
    {
        return key;
    }
    
    public void setMetadata(List metadata)
    {
        this.metadata = metadata;
    }
    
    public List getMetadata()
    {
        return metadata;
    }
    
    /**
     * Maps stored names, matched case-insensitively, to display names. For example, runODScan
     * becomes "Run On Demand scan", and an unknown name such as foo passes through unchanged.
     */
    private static String getActionName(String actionNameIn)
    {
        String actionNameOut = "";
        
        if (actionNameIn.equalsIgnoreCase("runinventory"))
            actionNameOut = "Run inventory";
        else if (actionNameIn.equalsIgnoreCase("ziptracesfordates"))
            actionNameOut = "Collect traces & zip"; 
        else if (actionNameIn.equalsIgnoreCase("startrtscan"))
            actionNameOut = "Run Real Time scan";
        else if (actionNameIn.equalsIgnoreCase("runodscan"))
            actionNameOut = "Run On Demand scan";
        else if (actionNameIn.equalsIgnoreCase("changerepositorydir"))
            actionNameOut = "Change repository path";
        else if (actionNameIn.equalsIgnoreCase("changerepositorysize"))
            actionNameOut = "Change repository size";
        else if (actionNameIn.equalsIgnoreCase("startdiagcollection"))
            actionNameOut = "Collect traces";
        else
            actionNameOut = actionNameIn;
        
        return actionNameOut;
    }
    
    /**
     * Keeps the text before the first '-' as the display status, so FAILED-Duplicate run becomes
     * FAILED. FAILED-INTERRUPTED, matched case-insensitively, is returned whole, and a status
     * without '-' is returned as is.
     */
    private static String getActionStatus(String statusIn)
    {
        String statusOut = "";
        
        if (statusIn.contains("-") && !statusIn.equalsIgnoreCase("FAILED-INTERRUPTED"))
        {
            String[] statusArray = statusIn.split("-");
            
            statusOut = statusArray[0];
        }
        else
        {
            statusOut = statusIn;
        }
        
        return statusOut;
    }
    
    /**
     * A null argument becomes an empty string, and "-c" on its own is shown as "Requested in all
     * nodes". Anything else is shown trimmed.
     */
    private static String getComments(String actionArgs)
    {
        if (actionArgs == null)
            return "";
        
        String comments = actionArgs.trim();
        
        if (comments.equals("-c"))
            comments = "Requested in all nodes";
        
        return comments;
    }
    
    /**
     * Returns the text between the first and second '-'. For example, FAILED-Duplicate run gives
     * "Duplicate run" and FAILED-a-b gives "a". A status with no '-', or nothing after it, gives
     * an empty string.
     */
    private static String getReasonForFailure(String status)
    {
        String reason = "";
        
        if (status.contains("-"))
        {
            String statusArray[] = status.split("-");
            
            if (statusArray.length > 1)
                reason = statusArray[1];
        }
        
        return reason;
    }
    
    public void setActionRequestArgs(String actionRequestArgs)
    {
        this.actionRequestArgs = actionRequestArgs;
    }
    
    /**
     * Returns trace collections (startdiagcollection or zipTracesForDates, matched
     * case-insensitively) that were started automatically and are still RUNNING or ended
     * FAILED-INTERRUPTED, both statuses matched exactly. Unlike the other readers it is not
     * synchronized. Errors leave a partial or empty list instead of throwing.
     */
    public static List<Action> getIncompleteActions()
    {
        List collectionArray = new ArrayList();
        
        Transaction ptxn = null;
        Output.printTrace("Getting IncompleteActions",3);
        
        try
        {
            ptxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<Action> cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class, Action.class).entities(ptxn, cc);
            
            try
            {
                Iterator iter = cursor.iterator();
                Action action = null;
                
                while (iter.hasNext())
                {
                    action = (Action)iter.next();
                    String actionStatus = action.getActionStatus();
                    
                    if (action.getActionName().equalsIgnoreCase("startdiagcollection") || action.getActionName().equalsIgnoreCase("zipTracesForDates")){
                    	List metadata = action.getMetadata();
                    	
                    	
                    	/*
                    	 * If it is a automatic collection, add it to the collect array
                    	 */
                    	if(metadata != null){
                    		Iterator iterMeta = metadata.iterator();
                    		
                    		while(iterMeta.hasNext()){
                    			// A non-Map element throws ClassCastException, which the catch
                    			// below turns into an abort, keeping the list gathered so far.
                    			Map map = (Map)iterMeta.next();
                    			
                    			// A map without collectionType counts as automatic. The "manual"
                    			// test is case-sensitive.
                    			if(map != null){
                    				// skip collections whose collectionType is manual
                    				if(!map.containsKey("collectionType") 
                    				|| (map.containsKey("collectionType") && !map.get("collectionType").equals("manual"))){
                    					// if the action is in running status
                    					if (actionStatus.equals("RUNNING")){
                    						// The action is added once for each qualifying map, so
                    						// two automatic entries in its metadata put it in the
                    						// list twice.
                    						Output.print("Action RUNNING : " + action.getActionName());
                    						Output.print("Action getActionRequestArgs : " + action.getActionRequestArgs());
			                                                collectionArray.add(action);
                    					}
					
                    					// if the action has failed for an interrupt
                    					if (actionStatus.equals("FAILED-INTERRUPTED")){
                    						Output.print("Action FAILED-INTERRUPTED : " + action.getActionName());
                    						Output.print("Action getActionRequestArgs : " + action.getActionRequestArgs());
			                                                collectionArray.add(action);
                    					}
                    				}
                    			}
                    		}
                    	}
                    }
                }
                
                cursor.close();
                cursor = null;
                ptxn.commit();
                ptxn = null;
            }
            catch (Exception ex)
            {
                // As in printAll, a scan failure closes the cursor and aborts silently, and the
                // method still returns whatever was collected.
                if (cursor != null)
                    cursor.close();
                
                if (ptxn != null)
                {
                    ptxn.abort();
                    ptxn = null;
                }
            }
        }
        catch (DatabaseException dbe)
        {
            Output.print(dbe.toString());
        }

        return collectionArray;
    }
}
