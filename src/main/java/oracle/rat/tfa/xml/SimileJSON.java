package oracle.rat.tfa.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.analysis.handleAlertClusterEviction;
import oracle.rat.tfa.analysis.handleAlertClusterReconfiguration;
import oracle.rat.tfa.analysis.handleAlertDbGeneralError;
import oracle.rat.tfa.analysis.handleAlertDbParameter;
import oracle.rat.tfa.analysis.handleAlertDbStartShut;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 *  SimileJSON writes the stored events as a Simile timeline JSON event source,
 *  {"events":[...]}, to Properties.simileTimelineXMLFile. Construction does the work.
 *  Each alert log with a date pattern is one track (handleAlertDbStartShut.getSimileTracks);
 *  its startup/shutdown spans and its database errors are drawn on that track, followed by the
 *  database parameter, cluster eviction and cluster reconfiguration events.
 */
public class SimileJSON
{
  public SimileJSON()
  {
    StringWriter events = new StringWriter();
    BufferedWriter bw = new BufferedWriter(events);

    // track ids by file name; each file's track name is its file name
    Map<String, Integer> tracks = new HashMap<String, Integer>();
    try
    {
      tracks = handleAlertDbStartShut.getSimileTracks();
    }
    catch(Exception e)
    {
      Output.print("SimileJSON : Exception in getting timeline tracks : " + e);
    }
    Map<String, String> fileName2TrackName = new HashMap<String, String>();
    for(String fileName : tracks.keySet())
      fileName2TrackName.put(fileName, fileName);

    // Each writer appends events that end with a comma. One failing writer does not stop the
    // others.
    try
    {
      handleAlertDbStartShut.dumpSimileJSON(bw, fileName2TrackName, tracks);
    }
    catch(Exception e)
    {
      Output.print("SimileJSON : Exception in writing startup and shutdown events : " + e);
    }
    try
    {
      handleAlertDbGeneralError.dumpSimileJSON(bw, tracks);
    }
    catch(Exception e)
    {
      Output.print("SimileJSON : Exception in writing database error events : " + e);
    }
    try
    {
      handleAlertDbParameter.dumpSimileData(bw);
    }
    catch(Exception e)
    {
      Output.print("SimileJSON : Exception in writing database parameter events : " + e);
    }
    try
    {
      handleAlertClusterEviction.dumpSimileXml(bw);
    }
    catch(Exception e)
    {
      Output.print("SimileJSON : Exception in writing cluster eviction events : " + e);
    }
    try
    {
      handleAlertClusterReconfiguration.dumpSimileXml(bw);
    }
    catch(Exception e)
    {
      Output.print("SimileJSON : Exception in writing cluster reconfiguration events : " + e);
    }

    try
    {
      bw.flush();
    }
    catch(IOException e)
    {
      // a StringWriter does not fail
    }

    // the writers leave a separator after the last event; drop it so the array is valid JSON
    String eventList = events.toString().trim();
    if(eventList.endsWith(","))
      eventList = eventList.substring(0, eventList.length() - 1);

    writeTimeline(eventList);
  }

  /**
   * Writes the events inside the surrounding brackets, creating the inventory directory if
   * needed.
   */
  private void writeTimeline(String eventList)
  {
    File timelineFile = new File(Properties.simileTimelineXMLFile);
    File parent = timelineFile.getParentFile();
    if(parent != null && !parent.exists())
      parent.mkdirs();

    BufferedWriter out = null;
    try
    {
      out = new BufferedWriter(new FileWriter(timelineFile));
      out.write("{\"events\":[\n");
      out.write(eventList);
      out.write("\n]}\n");
      Output.printTrace("SimileJSON : timeline written to " +
                        Properties.simileTimelineXMLFile, 3);
    }
    catch(IOException e)
    {
      Output.print("SimileJSON : IOException in writing " +
                   Properties.simileTimelineXMLFile + " : " + e.getMessage());
    }
    finally
    {
      try
      {
        if(out != null)
          out.close();
      }
      catch(IOException e)
      {
        // ignore exception
      }
    }
  }
}
