package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * Polls the action store every 2 seconds and dispatches each REQUESTED action by its name.
 * Long-running kinds take one of numthreads tracked slots; rtscan, zip-after-build and repository
 * changes run without a slot.
 */
public class ActionHandler implements Runnable {

	private  Integer numthreads = 3;
	/**
	 * Sized once from numthreads when the object is built, so changing numthreads later does not
	 * resize it.
	 */
	private  Thread[] ActionThreads = new Thread[numthreads];
	
	/**
	 * Returns a copy of newSize entries with the extra tail left null. newSize below
	 * threads.length makes arraycopy throw IndexOutOfBoundsException.
	 */
	private Thread[] expandThreads(Thread[] threads, int newSize) {
		Thread[] newThreads = new Thread[newSize];
		
		// Copies threads
		System.arraycopy(threads, 0, newThreads, 0, threads.length);
		
		return newThreads;
	
	}// expandThreads
	
	public void run() {
		
		boolean done = false;
		CursorConfig cfg = new CursorConfig();
		// Read-uncommitted lets the cursor see actions that other transactions have written but
		// not yet committed.
		cfg.setReadUncommitted(true);
		PrimaryIndex<ActionKey,Action> actionByID = 
			DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class, Action.class);
		Output.printTrace("Action Handler Thread Started", 3);
		while (!done) {
			 // Each pass uses a fresh transaction and cursor, which are closed and committed only
			 // after the whole pass.
			 Transaction txn;
			 // Get a transaction 
			 txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

			 // Setup cursor that uses the transaction
             EntityCursor<Action> cursor = actionByID.entities(txn, cfg);
             try {
            	 
            	 for (Action action : cursor) {
            		 // Only REQUESTED actions are handled. Each branch moves the action to
            		 // RUNNING, FAILED or complete and stores it, so the next pass does not pick
            		 // it up again.
            		 if ( (action.getActionStatus().equalsIgnoreCase("REQUESTED")) ) {
            			 Output.printTrace("We have an Action to Process", 3);
            			 Output.printTrace("Action is : " + action.getActionName(), 3);
            			 // Only this name is trimmed; the other names must match exactly apart
            			 // from case.
            			 if ( (action.getActionName().trim().equalsIgnoreCase("runinventory")) ) {
            				 Output.printTrace("Action to Process : runinventory", 3);
            				 // Blocks until a slot frees, so while all slots are busy this whole
            				 // pass stalls here.
            				 int slot = getThreadSlot();
            				 Output.printTrace("Return from getThread for new Inventory Run "+slot, 3);
            				 if ( (slot != (-1)) ) {
            					 // we have a thread to use so let's start it all up again
            					 try {
            						 // Stored as RUNNING before the worker starts, so a later pass
            						 // cannot dispatch the same action twice.
            						 action.setActionStatus("RUNNING");
            						 action.store();
            						 Output.printTrace("ActionClient : "+action.getActionRequestClient(), 3);
            						 Output.printTrace("ActionArgs :"+action.getActionRequestArgs(), 3);
            						 TFAInventoryManager inventoryManager = new TFAInventoryManager(action);
            						 Thread inventoryThread = new Thread(inventoryManager,"InventoryThread");
            						 // Null args or exactly "-c" register this run as the global
            						 // inventory thread; other args run without being published in
            						 // Global.
            						 if ( action.getActionRequestArgs()==null || (action.getActionRequestArgs().trim().equals("-c")) ) {					
            							 Global.inventoryManagerThread = inventoryManager;
            							 Global.inventoryThread = inventoryThread;
            							 Output.printTrace("Setting InventoryThread in Global",3);
            						 }
            					     inventoryThread.start();
            						 // Put thread into slot 
            					     ActionThreads[slot] = inventoryThread;
            					     Output.printTrace("Started Thread for new Inventory Run", 3);
            						 // Offline mode runs one action to completion, matching the
            						 // single pass enforced after the loop.
            						 if (Global.offlineMode) {
            							 // In offline mode wait for this thread to finish
            							 // before coming back to look for more actions.
            							 inventoryThread.join();
            						 }
            					 } // end try 
            					 catch (Exception e) {
            						 e.printStackTrace();
            						 // set the action to failed-complete
            						 action.setActionFailed("Exception occurred");
            						 action.store();
            					 } // end catch
            				 }//end if ( (slot != (-1)) )
            			 }//end if
            			 else 
            			 if (action.getActionName().equalsIgnoreCase("startrtscan")) {
            				 Output.printTrace("Starting/Restarting the Real Time Scanner",3);
            				 action.setActionStatus("RUNNING");
        					 action.store();
            				 // A running scanner is stopped first, because only one RT scanner
            				 // thread may be alive.
            				 TFAScanningMainRT scanThread = Global.getRtScanThread();
            				 // See how the scan needs to be started based
            				 // on the running status
            				 if ( Global.rtScanRunning ) {
            					 Output.printTrace("Waiting for scanThread to stop by.... "+action.getActionRequestClient(),3);
            					 scanThread.stopRTScanner();
            					 // we need to wait for the other thread to stop
            					 Integer loop = 1;
            					 // At most 30 waits of 2 seconds, so the old scanner gets about 60
            					 // seconds to exit.
            					 while (scanThread.isAlive() && (loop < 31)) {
            						 Output.printTrace("Waiting for RT Scan Thread to Quit "+loop+"times", 3);
            						 Thread.sleep(2000);
            						 loop++;
            					 }
            				 } // end if Global.rtScanRunning
            				 // If the old thread outlived the wait, no second scanner is started
            				 // and the action fails.
            				 if (scanThread.isAlive()) {
            					 // We really can't start the thread again
            					 // because there is one already alive
            					 action.setActionFailed("Unable to Stop RT Thread in a timely fashion");
                                 Output.printTrace("Failed to Start/Restart Thread for RT Scanner - Cannot stop Thread",2);
            				 }// end if scanThread.isAlive()
            				 else {
            					 // A new instance is needed because a Java Thread cannot be
            					 // started again once it has run.
            					 TFAScanningMainRT newScanThread = new TFAScanningMainRT();					
            					 newScanThread.start();
            					 // save this thread in global
            					 Global.setRtScanThread(newScanThread);
            					 Global.setRtScanRunning(true);
                                 Output.printTrace("Started/Restarted Thread for RT Scanner", 3);
                                 Output.printTrace("Started/Restarted RT Scanner for .... "+action.getActionRequestClient(),3);
                                 action.setActionComplete();
            				 } // end else scanThread.isAlive()
            				 // One store covers both the failed and the completed outcome.
            				 action.store();
            				 
            			 } //end else if (action.getActionName().equalsIgnoreCase("startrtscan")) {
            			 else 
            			 	if (action.getActionName().equalsIgnoreCase("stoprtscan")) {
                			 
            			 		Output.printTrace("Stopping the Real Time Scanner",3);
            			 		action.setActionStatus("RUNNING");
            			 		action.store();
            			 		TFAScanningMainRT scanThread = Global.getRtScanThread();
            			 		if ( Global.rtScanRunning ) {
            			 			Output.printTrace("Waiting for scanThread to stop....",3);
            				 	    scanThread.stopRTScanner();
            				 		// we need to wait for the other thread to stop
            				 	    Integer loop = 1;
            				 		// Same 30 x 2 second wait as the restart path.
            				 		while (scanThread.isAlive() && (loop < 31)) {
            				 			Output.printTrace("Waiting for RT Scan Thread to Quit "+loop +"times", 3);
            				 			Thread.sleep(2000);
            				 			loop++;
            				 		}
            	      } // end if Global.rtScanRunning
            	      if (scanThread.isAlive()) {
            					 // The thread could not be stopped in time
            	    	  	action.setActionFailed("Unable to Stop RT Thread in a timely fashion");
                            Output.printTrace("Failed to Stop Thread for RT Scanner - Cannot stop Thread",2);
            	      } // end if scanThread.isAlive()
            	      else {
            				 // update Global
            				 Global.setRtScanRunning(false);					
                           Output.printTrace("Stopped Thread for RT Scanner", 3);
                           Output.printTrace("Stopped RT Scanner for ... "+action.getActionRequestClient(),3);
                           action.setActionComplete();
                      } // end else scanThread.isAlive()
            				 action.store();
            			 }//end else if  (action.getActionName().equalsIgnoreCase("stoprtscan")) {
            			 else 
            			 if ( action.getActionName().equalsIgnoreCase("donebuildingremotezip") ) {
            			 // the remote zip has been built, so transfer it
                			 Output.printTrace("Will collect remote zip now...",3);
                			 action.setActionStatus("RUNNING");
        					 action.store();
        					 // This transfer takes no slot, so getThreadSlot never waits for it
        					 // and interruptAllThreads never reaches it.
        					 new Thread(new DoZipTransfer(action),"ZipTransferThread").start();
        					 Output.printTrace("Started Thread for new Zip Transfer Run", 3);
							
            			 } //end else if 
            			 else 
            			 if ( action.getActionName().equalsIgnoreCase("changerepositorysize") || action.getActionName().equalsIgnoreCase("changerepositorydir") )
            			 {
            				 String arg = action.getActionRequestArgs();
            				 Output.printTrace("Arguments for change repository : "+arg,3);
            				 action.setActionStatus("RUNNING");
            				 action.store();
            				 // Args are split on single spaces. The first token is a directory or
            				 // CURRENT, the second a size parsed as a Long; "CURRENT 2048" keeps
            				 // the present directory and sets size 2048.
            				 String[] repoArray = arg.split(" ");
            				 String repositoryDir = repoArray[0];
            				 if (repoArray[0].equalsIgnoreCase("CURRENT")) {
            					 repositoryDir = RepositoryManager.getRepository().getDirectory();
            				 }
            				 RepositoryManager.changeRepository(repositoryDir, new Long(repoArray[1]));
            				 action.setActionComplete();
            				 action.store();
            				 
            			 } //end else if 
            			 else if ( (action.getActionName().equalsIgnoreCase("zipTracesForDates")) ) {
            				 Output.printTrace("Action to Process : zipTracesForDates", 3);
            				 int slot = getThreadSlot();
            				 Output.printTrace("Return from getThread for new Zip Traces By Date Run "+slot, 3);
            				 if ( (slot != (-1)) ) {
            					 // we have a thread to use so let's start it all up again
            					 try {
            						 action.setActionStatus("RUNNING");
            						 action.store();
            						 Thread zipTracesForDatesThread = new Thread( (new ZipForDates(action)),"ZipTracesForDatesThread");
            						 zipTracesForDatesThread.start();
            						 // Put thread into slot
            						 ActionThreads[slot] = zipTracesForDatesThread;
            						 Output.printTrace("Started Thread for new Zip Traces For Date Run", 3);
            					 } // end try
            					 catch (Exception e) {
            						 e.printStackTrace();
            						 // set the action to failed-complete
            						 action.setActionFailed("Exception occurred");
            						 action.store();
            					 } // end catch
            				 }//end if ( (slot != (-1)) )
            			 }//end else if
            			 else if ( (action.getActionName().equalsIgnoreCase("startdiagcollection")) ) {
            				 Output.printTrace("Action to Process : startdiagcollection", 3);
            				 int slot = getThreadSlot();
            				 Output.printTrace("Return from getThread for new DiagCollection run "+slot, 3);
            				 if ( (slot != (-1)) ) {
            					 // we have a thread to use so let's start it all up again
            					 try {
            						 action.setActionStatus("RUNNING");
            						 // we have to update the metadata for the action object so we
            						 // know the DiagCollection is MANUAL
            						 List metadataList = new ArrayList();
            						 Map metaMap = new HashMap();
            						 metaMap.put("collectionType", "manual");
            						 metadataList.add(metaMap);
            						 action.setMetadata(metadataList);
            						 action.store();
            						 Thread DiagCollectionThread = new Thread( (new DiagCollection(action)),"DiagCollectionThread");
            						 
            						 DiagCollectionThread.start();
            						 // Put thread into slot
            						 ActionThreads[slot] = DiagCollectionThread;
            						 Output.printTrace("Started Thread for new DiagCollection Run", 3);
            					 } // end try
            					 catch (Exception e) {
            						 e.printStackTrace();
            						 // set the action to failed-complete
            						 action.setActionFailed("Exception occurred");
            						 action.store();
            					 } // end catch
            				 }//end if ( (slot != (-1)) )
            			 }//end else if
            			 else if ( action.getActionName().equalsIgnoreCase("doZipTransfer") ) {
            				 Output.printTrace("Action to Process : doZipTransfer", 3);
            				 int slot = getThreadSlot();
            				 Output.printTrace("Return from getThread for new Zip Traces By Date Run "+slot, 3);
            				 if ( (slot != (-1)) ) {
            					 // we have a thread to use so let's start it all up again
            					 try {
            						 action.setActionStatus("RUNNING");
            						 action.store();
            						 Thread ZipTransferThread = new Thread( (new DoZipTransfer(action)),"ZipTransferThread");
            						 ZipTransferThread.start();
            						 // Put thread into slot
            						 ActionThreads[slot] = ZipTransferThread;
            						 Output.printTrace("Started Thread for new Zip Transfer Run", 3);
            					 } // end try
            					 catch (Exception e) {
            						 e.printStackTrace();
            						 // set the action to failed-complete
            						 action.setActionFailed("Exception occurred");
            						 action.store();
            					 } // end catch
            				 }//end if ( (slot != (-1)) )
            			 }//end else if
            			 else if (action.getActionName().equalsIgnoreCase("runodscan")) {
            				 // Disabled OD scan is checked before a running RT scan, so when both
            				 // apply the action fails with the disabled message.
            				 if ( ! Global.isOdScanOn() ) {
            					 action.setActionFailed("On Demand scan is disabled");
            					 action.store();
            				 } // end if 
            				 else {
            					 if ( Global.isRtScanRunning() ) {
            						 action.setActionFailed("Real Time scan is running");
            						 action.store();
            					 } // end if 
            					 else {
            						 Output.printTrace("Action to Process : OD Scan", 3);
            						 int slot = getThreadSlot();
            						 Output.printTrace("Return from getThread for new Run OD Scan "+slot, 3);
            						 if ( (slot != (-1)) ) {
            							 // we have a thread to use so let's start it all up again
            							 try {
            								 action.setActionStatus("RUNNING");
            								 action.store();
            								 Thread runODScanThread = new Thread( (new TFAScanningMainOD(action)),"ODscannerThr");
            								 runODScanThread.start();
            								 // Put thread into slot
            								 ActionThreads[slot] = runODScanThread;
            								 Output.printTrace("Started Thread for OD Scanner", 3);
            							 } // end try
            							 catch (Exception e) {
            								 e.printStackTrace();
            								 // set the action to failed-complete
            								 action.setActionFailed("Exception occurred");
            								 action.store();
            							 } // end catch
            						 }//end if ( (slot != (-1)) )
            					 }
            				 }
            			 } // end else if 
            			 else {
            				 // Unknown names are marked failed so they are not matched again on
            				 // every pass.
            				 Output.printTrace("No matching Action name", 2);
            				 action.setActionFailed("Unknown action");
            				 action.store();
            			 }
            		 }//end if ( (action.getActionStatus().equalsIgnoreCase("REQUESTED")) ) 
                 }//end "for" loop
                 
                 // Cursors must be closed to release database resources.
                 cursor.close();
                 // JE needs the cursor closed before its transaction commits.
                 cursor = null;
                 txn.commit();
                 txn = null;
                 
            	// sleep for 2 seconds and check again
                 Thread.sleep(2000);
                 // interrupted() clears the flag. An interrupt that arrives during the sleep
                 // instead throws and is handled below.
                 if (Thread.interrupted()) {
                        Output.printTrace("This Thread was Interrupted", 2);
                 		done = true;
                 		this.interruptAllThreads();
                 } // end if (Thread.interrupted())
             } // end try 
             catch (InterruptedException ie) {
            	 Output.printTrace("This Thread was Interrupted due to InterruptedException", 2);
            	 done = true;
            	 interruptAllThreads();
             }
             catch (Exception e) {
            	 e.printStackTrace();
             } //end catch (Exception e)
             finally {
            	 // A pass that ended early leaves its cursor open and its transaction uncommitted.
            	 if (cursor != null) cursor.close();
            	 if (txn != null) txn.abort();
             }
             // Offline mode makes exactly one pass whatever happened above.
             if (Global.offlineMode) {
            	 done=true;
            	 Output.printTrace("Offline mode should only run one action.", 3);
             }
		}

	}//end run
	
	/*
	 * This method will return an open slot in the Threads array.  If there is
	 * not one then it waits and tries again until one is free
	 */
	private int getThreadSlot() {
		int retval = 0;
		boolean gotOne = false;
		while (!gotOne) {
			
			// The lowest free index wins: an empty slot, or one whose thread has TERMINATED.
			for (retval=0; retval < ActionThreads.length; retval++) {
				
				if (ActionThreads[retval] == null) {
					gotOne = true;
					Output.printTrace("Got a thread", 3);
					break;
				} // end if
				// The null check above must come first, or getState() would hit an empty slot.
				if (ActionThreads[retval].getState() == Thread.State.TERMINATED) {
					gotOne = true;
					Output.printTrace("Got a thread", 3);
					break;
				} 
			} // end for 
			if (!gotOne) {
				// well, we didn't get one :-( 
				Output.printTrace("Did not get a thread on this loop", 2);
				// An interrupt here gives up the wait and is kept for run, which then stops.
				try {
					// sleep for 5 seconds before trying
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return -1;
				}
			} // end if
		} // end while (!gotOne) 
		
		// retval is the index that broke the for loop, always within ActionThreads.
		Output.printTrace("Returning Thread .. Number is : "+retval, 3);
		return retval;
	}//end getThreadSlot
	
	/*
	 * This method will go through all the ActionThreads and force
	 * an interrupt to be sent to the Threads so that we can quit
	 * in a hurry.
	 */
	private void interruptAllThreads() {
		Output.printTrace("Inside interruptAllThreads, ActionThreads count = "+this.ActionThreads.length, 3);
		Thread t;
		for (int i=0; i<this.ActionThreads.length; i++) {
			t = this.ActionThreads[i];
			Output.printTrace("Inside interruptAllThreads ... "+t, 3);
			// Empty slots are skipped; interrupting a thread that has already terminated has no
			// effect.
			if ( t != null ) {
				Output.printTrace("Interrupting thread "+t.getName(), 3);
				t.interrupt();
			}//end if 
		}//end for 
		
	}//end interruptAllThreads
	
}//end ActionHandler
