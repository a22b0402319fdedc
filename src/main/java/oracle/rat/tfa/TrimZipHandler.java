/*
 * After a wait, gathers a burst of critical events, groups events that lie close in time, and
 * stores one "ziptracesfordates" collection action per group, each with a time window, zip name,
 * component flags and per-event metadata. run is the thread's entry: it sleeps for the configured
 * minimum wait, takes the list from Global.getCriticalEvents(), and keeps moving events from the
 * shared Global.criticalEvents queue into that list while they chain closely. processEvents folds
 * the list into a LinkedList whose entries are single events or lists of events. fireTrimZips,
 * called only when Global.allowZips is set, first runs an inventory action to completion and then
 * builds the actions.
 */
package oracle.rat.tfa;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;

public class TrimZipHandler extends Thread
{
  /**
   * Minimum wait in seconds; the 300 default is replaced at the start of run, and processEvents
   * uses it as the largest gap merged in grouping state 1.
   */
  private long zip_min_wait_time   = 300L;
  /**
   * Seconds slept between queue checks in run; processEvents also uses it as the strict upper
   * bound on a state-2 gap.
   */
  private long zip_event_check_time = 30L;
  /**
   * Upper bound in seconds: run stops taking queued events past this distance from the first
   * event, and processEvents caps state-2 merges at this distance from
   * lastTimeFromProcessedEvents.
   */
  private long zip_max_wait_time= 600L;
  
  public void run()
  {
    try
    {
      // Read before sleeping, so both the sleep and the later grouping use the configured value
      // rather than the default.
      this.zip_min_wait_time = Global.getMinTimeForAutoDiagCollection();
      


      // Integer division, so 330 seconds is logged as 5 minutes.
      Output.printTrace("Sleeping for " + this.zip_min_wait_time / 60L + " minutes to collect events", 3);
      Output.print("Sleeping for " + this.zip_min_wait_time / 60L + " minutes to collect events");
      Thread.sleep(this.zip_min_wait_time * 1000L);
      

      List<EventMapEntity> eventsInMinWaitTime = Global.getCriticalEvents();
      Output.printTrace("Getting all critical events now : " + eventsInMinWaitTime.size(), 3);
      
      // Anchor for the max-wait bound: each queued event is measured against this event's
      // timestamp, not against the most recent one.
      EventMapEntity first_event_for_this_host = eventsInMinWaitTime.get(0);
      Output.printTrace("First event at : " + first_event_for_this_host.getTimestamp(), 3);
      




      Output.printTrace("Sleeping for " + this.zip_event_check_time + " seconds to check for more events", 3);
      Thread.sleep(this.zip_event_check_time * 1000L);
      
      boolean keepChecking = true;
      if (Global.criticalEvents.size() > 0)
      {
        // Only logged; the loop condition recomputes the same difference on each pass.
        long initial_diff = Global.criticalEvents.peek().getTimestamp().getTime() - first_event_for_this_host.getTimestamp().getTime();
        Output.printTrace("initial diff in minutes : " + initial_diff / 60000L, 3);
        
        // Keep pulling events that arrive within 30 seconds of the last one, up to the max wait time
        while ((keepChecking) && (Global.criticalEvents.size() > 0) && 
          (Global.criticalEvents.peek().getTimestamp().getTime() - first_event_for_this_host.getTimestamp().getTime() <= this.zip_max_wait_time * 1000L))
        {

          long diff = Global.criticalEvents.peek().getTimestamp().getTime() - first_event_for_this_host.getTimestamp().getTime();
          
          Output.printTrace("diff in minutes: " + diff / 60000L, 3);
          
          // The list's last element is the most recently accepted event, so the 30-second test
          // chains: queued events at 0, 20 and 45 s after it are all taken because each gap is at
          // most 30 s, while one at 90 s ends the loop.
          Date timestamp_of_this_event = eventsInMinWaitTime.get(eventsInMinWaitTime.size() - 1).getTimestamp();
          if (Global.criticalEvents.size() > 0)
          {
            Date timestamp_of_next_event = Global.criticalEvents.peek().getTimestamp();
            long diff_timestamps = timestamp_of_next_event.getTime() - timestamp_of_this_event.getTime();
            if (diff_timestamps / 1000L <= 30L)
            {
              // The event leaves the shared queue only after peek has passed both tests, so the
              // event that ends the loop stays queued.
              EventMapEntity event = Global.criticalEvents.poll();
              Output.printTrace("Adding this critical event : " + event.getTimestamp(), 3);
              eventsInMinWaitTime.add(event);
              
              Output.printTrace("Sleeping for " + this.zip_event_check_time + " seconds to check for more events", 3);
              // Each accepted event buys another 30-second wait for later arrivals; only the
              // max-wait bound or a wider gap stops the loop.
              Thread.sleep(this.zip_event_check_time * 1000L);
            }
            else
            {
              keepChecking = false;
            }
          }
          else
          {
            keepChecking = false;
          }
        }
      }
      Output.printTrace("Out of while loop, now we can process events", 3);
      

      processEvents(eventsInMinWaitTime);
      Output.printTrace("Done processing events", 3);
      

      // Reached only when no InterruptedException was thrown; after an interruption the stack
      // trace is printed and the global reference is left as it was.
      Global.setTrimzipHandlerThread(null);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Scans the list with a two-state machine and merges events into the last entry of
   * processedEvents. A gap larger than zip_min_wait_time switches to state 2 in the same
   * iteration, where gaps are measured from the last time plus the min wait. Example with
   * 300/30/600 seconds: events at 0, 200, 520 and 900 s give [[0,200,520], 900], since 520 is 20 s
   * past 200+300 and 320 s from 200, while 900 is 380 s past 520.
   */
  private void processEvents(List<EventMapEntity> events)
  {
    // Time of the last event merged in state 1, or of the event that began a new entry; state 2
    // measures its max-wait cap from here.
    Date lastTimeFromProcessedEvents = null;
    Date timestamp1 = null;
    LinkedList<Object> processedEvents = null;
    
    // 1: grouping events within the min wait time, 2: grouping events after the min wait window
    int state = 1;
    for (int i = 0; i < events.size(); i++)
    {
      Output.printTrace("Processing event " + events.get(i).getStr() + " at .... " + events.get(i).getTimestamp(), 3);
      EventMapEntity event = events.get(i);
      Date timestamp = event.getTimestamp();
      // True only for the first event, which always begins as a standalone entry.
      if (processedEvents == null)
      {
        Output.printTrace("Adding the first event to processedEvents : " + event.getTimestamp(), 3);
        processedEvents = new LinkedList();
        processedEvents.add(event);
        lastTimeFromProcessedEvents = event.getTimestamp();
      }
      else
      {
        // In state 1 timestamp1 is re-read from lastTimeFromProcessedEvents. In state 2 it keeps
        // the shifted time, then the last event merged, so close events chain after the window.
        if (state == 1)
        {
          timestamp1 = lastTimeFromProcessedEvents;
          long diff = (timestamp.getTime() - timestamp1.getTime()) / 1000L;
          if (diff <= this.zip_min_wait_time)
          {
            Output.printTrace("Creating a composite event at " + timestamp, 3);
            List<EventMapEntity> compositeEvent = new ArrayList();
            // Merging replaces the last entry: a single event becomes a two-element list and an
            // existing list is copied into a new one, so only the last entry ever changes.
            Object lastObj = processedEvents.removeLast();
            if ((lastObj instanceof List))
            {
              compositeEvent.addAll((List)lastObj);
            }
            else
            {
              compositeEvent.add((EventMapEntity)lastObj);
            }
            compositeEvent.add(event);
            lastTimeFromProcessedEvents = event.getTimestamp();
            processedEvents.add(compositeEvent);
          }
          else
          {
            // No else follows, so the state-2 block below tests this same event at once against
            // the shifted timestamp1.
            state = 2;
            

            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(timestamp1);
            // The cast happens before the division, so 300 s adds 5
            // minutes and 330 s also adds 5.
            cal1.add(Calendar.MINUTE, (int)this.zip_min_wait_time / 60);
            timestamp1 = cal1.getTime();
            Output.printTrace("Added " + (int)(this.zip_min_wait_time / 60L) + " min to timestamp of last event in processedEvents : " + timestamp1, 5);
          }
        }
        if (state == 2)
        {
          // Both gaps are whole seconds, truncated by the division; diff must be strictly under 30
          // while diffSinceBeginning may equal 600.
          long diff = (timestamp.getTime() - timestamp1.getTime()) / 1000L;
          long diffSinceBeginning = (timestamp.getTime() - lastTimeFromProcessedEvents.getTime()) / 1000L;
          if ((diff < this.zip_event_check_time) && (diffSinceBeginning <= this.zip_max_wait_time))
          {
            Output.printTrace("Creating a composite event at : " + timestamp, 5);
            List<EventMapEntity> compositeEvent = new ArrayList();
            Object lastObj = processedEvents.removeLast();
            if ((lastObj instanceof List))
            {
              compositeEvent.addAll((List)lastObj);
            }
            else
            {
              compositeEvent.add((EventMapEntity)lastObj);
            }
            compositeEvent.add(event);
            // The next state-2 event is measured against this one, so merges chain until a gap of
            // 30 s or more, or a distance over 600 s from lastTimeFromProcessedEvents.
            timestamp1 = timestamp;
            processedEvents.add(compositeEvent);
          }
          else
          {
            // A rejected event begins a new standalone entry and becomes the state-1 reference
            // time.
            state = 1;
            processedEvents.add(event);
            lastTimeFromProcessedEvents = event.getTimestamp();
          }
        }
      }
    }
    // With Global.allowZips false the grouping still runs, but no action is stored and no event is
    // marked processed.
    if (Global.allowZips) {
      fireTrimZips(processedEvents);
    }
  }
  
  /**
   * Runs the inventory action and waits for it, then for each processedEvents entry builds
   * metadata from the events and their FileEntity records, derives the window and zip name, and
   * stores one collection action.
   */
  private void fireTrimZips(LinkedList<Object> processedEvents)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    String hostnameString = new Host().getHostname().trim();
    


    Output.printTrace("Calling run inventory locally before diagcollection...", 1);
    Action runinventory_action = new Action("runinventory", hostnameString, "AutoDiagCollectionThread", "");
    

    // The inventory thread is registered in Global and joined, so collection actions are stored
    // only after inventory finishes or the wait is interrupted.
    TFAInventoryManager invManager = new TFAInventoryManager(runinventory_action);
    Thread inventoryThread = new Thread(invManager, "TFAInventoryManager");
    inventoryThread.start();
    Global.inventoryManagerThread = invManager;
    Global.inventoryThread = inventoryThread;
    try
    {
      inventoryThread.join();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    Output.printTrace("Run inventory completed ...", 1);
    
    Iterator eventIterator = processedEvents.iterator();
    while (eventIterator.hasNext())
    {
      Object object = eventIterator.next();
      


      List<Map<String, Object>> metadata = new ArrayList();
      long eventStartTrimBuffer = 0L;
      long eventEndTrimBuffer = 0L;
      

      String zipname = "";
      Date startDate;
      Date endDate;
      if ((object instanceof List))
      {
        List<EventMapEntity> compositeEvent = (List)object;
        
        int i = 0;
        // The HashSet drops events that EventMapEntity's equality treats as the same, so each is
        // described and stored once; its iteration order need not match the list, so metadata
        // order can differ from event order.
        Set<EventMapEntity> uniqueEvents = new HashSet(compositeEvent);
        Iterator uniqueEventIterator = uniqueEvents.iterator();
        while (uniqueEventIterator.hasNext())
        {
          EventMapEntity tmpEvent = (EventMapEntity)uniqueEventIterator.next();
          FileEntity f = new FileEntityDA().pIdx.get(tmpEvent.getFileName());
          
          // The widest buffers across the group are kept; they are added to millisecond times, so
          // they are in milliseconds.
          eventStartTrimBuffer = getMax(eventStartTrimBuffer, tmpEvent.getEventStartTrimBuffer()).longValue();
          eventEndTrimBuffer = getMax(eventEndTrimBuffer, tmpEvent.getEventEndTrimBuffer()).longValue();
          
          Map<String, Object> filevalues = new HashMap();
          filevalues.put("str", tmpEvent.getStr());
          filevalues.put("timestamp", tmpEvent.getTimestamp());
          
          filevalues.put("searchString", tmpEvent.getSearchString());
          filevalues.put("fileName", tmpEvent.getFileName());
          
          filevalues.put("host", f.getHostname());
          filevalues.put("database", f.getDatabase());
          filevalues.put("instance", f.getInstance());
          filevalues.put("component", f.getComponent());
          filevalues.put("alsoCollectFor", f.getAlsoCollectFor());
          if ((tmpEvent.getExtraComponents() != null) && (tmpEvent.getExtraComponents().size() > 0)) {
            filevalues.put("extraFilesToCollect", tmpEvent.getExtraComponents());
          }
          filevalues.put("requestClient", "TFAScanning");
          metadata.add(filevalues);
          
          Output.printTrace("compositeEvent " + tmpEvent.getSearchString() + " " + tmpEvent.getFileName() + " " + tmpEvent.getTimestamp(), 3);
          Output.printTrace("compositeEvent " + i++ + " timestamp : " + tmpEvent.getStr(), 3);
          // Each unique event is stamped with the current time and a false status, then persisted.
          tmpEvent.setProcessTime(new Date());
          tmpEvent.setProcessStatus(false);
          tmpEvent.store();
        }
        // The window is anchored on the first list element: a 60000 start buffer and a 120000 end
        // buffer give one minute before to two minutes after that event's time.
        Date firstTimestamp = compositeEvent.get(0).getTimestamp();
        
        long millisForStartDate = firstTimestamp.getTime() - eventStartTrimBuffer;
        Calendar startDateC = Calendar.getInstance();
        startDateC.setTimeInMillis(millisForStartDate);
        startDate = startDateC.getTime();
        
        long millisForEndDate = firstTimestamp.getTime() + eventEndTrimBuffer;
        
        Calendar endDateC = Calendar.getInstance();
        endDateC.setTimeInMillis(millisForEndDate);
        endDate = endDateC.getTime();
        // When set, the end becomes the current time instead of the buffered end.
        if (Global.fireZipsInRT) {
          endDate = Calendar.getInstance().getTime();
        }
        // Formats with yyyy-MM-dd'T'HH:mm:ss and turns hyphens into underscores; the T and the
        // colons stay.
        zipname = sdf.format(firstTimestamp) + ".zip";
        zipname = zipname.replaceAll("-", "_");
      }
      else
      {
        // Same window computation as the composite branch, using this event's own buffers.
        eventStartTrimBuffer = ((EventMapEntity)object).getEventStartTrimBuffer();
        eventEndTrimBuffer = ((EventMapEntity)object).getEventEndTrimBuffer();
        Date timestamp = ((EventMapEntity)object).getTimestamp();
        
        long millisForStartDate = timestamp.getTime() - eventStartTrimBuffer;
        Calendar startDateC = Calendar.getInstance();
        startDateC.setTimeInMillis(millisForStartDate);
        startDate = startDateC.getTime();
        
        long millisForEndDate = timestamp.getTime() + eventEndTrimBuffer;
        
        Calendar endDateC = Calendar.getInstance();
        endDateC.setTimeInMillis(millisForEndDate);
        endDate = endDateC.getTime();
        if (Global.fireZipsInRT) {
          endDate = Calendar.getInstance().getTime();
        }
        // The FileEntity found by the event's file name supplies host, database, instance,
        // component and alsoCollectFor.
        FileEntity f = new FileEntityDA().pIdx.get(((EventMapEntity)object).getFileName());
        
        zipname = sdf.format(timestamp) + ".zip";
        zipname = zipname.replaceAll("-", "_");
        
        Map<String, Object> filevalues = new HashMap();
        filevalues.put("str", ((EventMapEntity)object).getStr());
        filevalues.put("timestamp", ((EventMapEntity)object).getTimestamp());
        filevalues.put("searchString", ((EventMapEntity)object).getSearchString());
        
        filevalues.put("fileName", ((EventMapEntity)object).getFileName());
        filevalues.put("host", f.getHostname());
        filevalues.put("database", f.getDatabase());
        filevalues.put("instance", f.getInstance());
        filevalues.put("component", f.getComponent());
        filevalues.put("alsoCollectFor", f.getAlsoCollectFor());
        
        if ((((EventMapEntity)object).getExtraComponents() != null) && (((EventMapEntity)object).getExtraComponents().size() > 0)) {
          filevalues.put("extraFilesToCollect", ((EventMapEntity)object).getExtraComponents());
        }
        filevalues.put("requestClient", "TFAScanning");
        metadata.add(filevalues);
        
        ((EventMapEntity)object).setProcessTime(new Date());
        ((EventMapEntity)object).setProcessStatus(false);
        ((EventMapEntity)object).store();
      }
      Output.printTrace("Firing trim zip with start : " + startDate + " and end : " + endDate, 1);
      
      String startDateStr = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(startDate);
      String endDateStr = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(endDate);
      

      // The tag uses the current time, not the event time, and the same sdf pattern with
      // underscores.
      Date currentDate = Calendar.getInstance().getTime();
      
      String currentDateStr = sdf.format(currentDate);
      currentDateStr = currentDateStr.replaceAll("-", "_");
      String tag = "collection_" + currentDateStr + "_node_" + hostnameString;
      
      // -logid is the current time in milliseconds; -from and -to use the MMM/dd/yyyy HH:mm:ss
      // strings.
      String args = " -from " + startDateStr + " -to " + endDateStr + " -z " + zipname + " -node local" + " -tag " + tag + " -logid " + Calendar.getInstance().getTimeInMillis();
      

      Set<String> components = new HashSet();
      Set<String> databases = new HashSet();
      for (Map<String, Object> tmpMap : metadata)
      {
        String component = (String)tmpMap.get("component");
        // Only RDBMS entries contribute database names, trimmed; the set removes repeats.
        String database; if (component.equalsIgnoreCase("RDBMS"))
        {
          database = (String)tmpMap.get("database");
          databases.add(database.trim());
        }
        components.add(component);
        List<String> extracomponents = (List)tmpMap.get("extraFilesToCollect");
        if (extracomponents != null) {
          for (String extracomponent : extracomponents) {
            components.add(extracomponent);
          }
        }
      }
      Output.printTrace("Components to collect : " + components, 3);
      Iterator componentIterator;
      // Five component names map to flags, matched case-insensitively; any other component adds no
      // flag. RDBMS appends " -database " and every database followed by a comma, e.g. "db1,db2,".
      // Set order decides flag order.
      for (componentIterator = components.iterator(); componentIterator.hasNext();)
      {
        String component = (String)componentIterator.next();
        if (component.equalsIgnoreCase("RDBMS"))
        {
          args = args + " -database ";
          for (String db : databases) {
            args = args + db + ",";
          }
        }
        if (component.equalsIgnoreCase("INSTALL")) {
          args = args + " -install";
        }
        if (component.equalsIgnoreCase("ASM")) {
          args = args + " -asm";
        }
        if (component.equalsIgnoreCase("CRS")) {
          args = args + " -crs";
        }
        if (component.equalsIgnoreCase("OS")) {
          args = args + " -os";
        }
      }
      Output.printTrace("Args for trim zip : " + args, 1);
      // One action per processedEvents entry, carrying one metadata map per unique event.
      Action autoDiagAction = new Action("ziptracesfordates", hostnameString, "TFAScanning", args);
      autoDiagAction.setMetadata(metadata);
      Output.printTrace("Metadata : " + metadata, 3);
      autoDiagAction.store();
    }
  }
  
  /**
   * Returns the larger value, or num1 when the two are equal.
   */
  private Long getMax(long num1, long num2)
  {
    if (new Long(num1).compareTo(new Long(num2)) >= 0) {
      return Long.valueOf(num1);
    }
    return Long.valueOf(num2);
  }
}
