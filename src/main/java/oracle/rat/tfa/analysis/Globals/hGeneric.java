/*
 * Tracks one EventType record per event id in memory and answers parameter queries from those
 * records. addEventInfo creates or refreshes a record and raises its more-lines flag,
 * setParamValue raises or clears that flag, and getParamValue(id) reports it as "TRUE" or "FALSE".
 */
package oracle.rat.tfa.analysis.Globals;

import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.type.EventType;
import oracle.rat.tfa.util.Output;

public class hGeneric extends GlobalWrapper
{
  private Boolean printEntity = false;
  /**
   * Kept in insertion order. addEventInfo matches ids ignoring case, so "abc" and "ABC" share one
   * record.
   */
  private Vector<EventType> eventType = new Vector<EventType>();

  /**
   * Every record whose id matches ignoring case gets the new count and entity and has its flag
   * raised. A new record is appended only when none matched.
   */
  public void addEventInfo(String eventid, Integer lines, Generic e) {
    Boolean updated = false;
    for (EventType ev : eventType) {
      if(ev.getEventTypeId().equalsIgnoreCase(eventid)) {
        Output.printTrace("Doing an Update of the Event", 2);
        ev.setLines(lines);
        ev.setGenericEntity(e);
        ev.setMoreLines();
        updated = true;
      }
    }
    if(!updated) {
        EventType et = new EventType(eventid, lines, e);
        Output.printTrace("Doing a True Add New", 2);
        eventType.add(et);
    }
  }

  /**
   * Returns the first match's count, or 0 for an unknown id, so a missing event looks the same as
   * one with zero lines.
   */
  public Integer getLines(String eventid) {
    for (EventType et : eventType) {
      if(et.getEventTypeId().equalsIgnoreCase(eventid)) {
        return(et.getLines());
      }
    }
    return 0;
  }

  public Generic getGenericEntity(String eventid) {
    for (EventType et : eventType) {
      // Uses case-sensitive equals here, so "abc" does not find a record stored as "ABC".
      if(et.getEventTypeId().equals(eventid)) {
        return(et.getGenericEntity());
      }
    }
    return null;
  }

  public Integer incrementLines(String eventid) {
    for (EventType et : eventType) {
      if(et.getEventTypeId().equalsIgnoreCase(eventid)) {
        et.incrementLines();
      }
    }
    return 0;
  }

  /**
   * A match with its flag clear keeps the scan going. The result is "TRUE" only when some matching
   * record has the flag raised.
   */
  @Override
  public String getParamValue(String id) {
    Output.printTrace("In getParamValue for eventID : " + id, 4);
    for (EventType et : eventType) {
      Output.printTrace("In getParamValue While Loop ID : " + id, 4);
      printEvent(id);
      if(et.getEventTypeId().equalsIgnoreCase(id)) {
        Output.printTrace("Found an Event for ID : " + id, 4);
        if (et.getMoreLines()) {
        return "TRUE";
        }
      }
    }
    return "FALSE";
  }

  public void printEvent(String id) {
    Iterator<EventType> it = eventType.iterator();
    if(!it.hasNext()) {
      Output.printTrace("No Events to print",2);
    }
    while(it.hasNext()) {
      EventType et = it.next();
      if(et.getEventTypeId().equalsIgnoreCase(id)) {
        Output.printTrace("Event Id    : " + et.getEventTypeId(), 2);
        Output.printTrace("lines       : " + et.getLines(), 2);
        Output.printTrace("more lines ?: " + et.getMoreLines(),2);
      }
    }
  }

  /**
   * An unknown id changes nothing and adds no record.
   */
  public void setParamValue(String id, boolean b) {
    for (EventType et : eventType) {
      if(et.getEventTypeId().equalsIgnoreCase(id)) {
        if (b) {
          et.setMoreLines();
        }
        else {
          et.unsetMorelines();
        }
      }
    }
  }

  @Override
  public String getParamValue() {
    return "TRUE";
  }

  public void setPrintEntity(Boolean b) {
    printEntity = b;
  }
  public Boolean getPrintEntity() {
    return printEntity;
  }
}
