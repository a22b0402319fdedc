package oracle.rat.tfa.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  TasksXMLReader reads tasks.xml. Each task element has an id attribute, an
 *  optional description and a command, which runTasks runs with /bin/sh and
 *  whose output (stdout and stderr) goes to the client.
 */
public class TasksXMLReader
{
  /** single instance of TasksXMLReader */
  private static TasksXMLReader instance;

  /** one task: its description and command */
  private static class Task
  {
    private String description;
    private String command;
  }

  private TasksXMLReader()
  {
  }

  public static synchronized TasksXMLReader getInstance()
  {
    if(instance == null)
      instance = new TasksXMLReader();

    return instance;
  }

  /**
   * Tasks by id, in file order. The file is read on every call, so edits apply without a
   * restart. A missing or unreadable file gives an empty map.
   */
  private Map<String, Task> processXML()
  {
    Map<String, Task> tasks = new LinkedHashMap<String, Task>();
    File file = new File(Properties.taskSetsXml);

    if(!file.exists())
    {
      Output.printTrace("TasksXMLReader : " + Properties.taskSetsXml +
                        " does not exist", 2);
      return tasks;
    }

    try
    {
      DocumentBuilderFactory docBuilderFactory =
        DocumentBuilderFactory.newInstance();
      docBuilderFactory.setValidating(false);
      // do not resolve external entities or DTDs
      try
      {
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch(ParserConfigurationException pce)
      {
        // parser does not support these features; parse with its defaults
      }
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.parse(file);
      doc.getDocumentElement().normalize();

      NodeList nL = doc.getElementsByTagName("task");

      for(int i = 0;i < nL.getLength();i++)
      {
        Node node = nL.item(i);

        if(node.getNodeType() == Node.ELEMENT_NODE)
        {
          Element tE = (Element) node;
          String id = tE.getAttribute("id").trim();

          NodeList cmdL = tE.getElementsByTagName("command");
          // a task needs an id and a command; others are skipped
          if(id.length() == 0 || cmdL.getLength() == 0)
          {
            Output.printTrace("TasksXMLReader : skipping task without id or command", 2);
            continue;
          }

          Task t = new Task();
          t.command = cmdL.item(0).getTextContent().trim();

          NodeList descL = tE.getElementsByTagName("description");
          if(descL.getLength() > 0)
            t.description = descL.item(0).getTextContent().trim();

          tasks.put(id, t);
        }
      }
      Output.printTrace("TasksXMLReader : " + tasks.size() + " tasks read", 3);
    }
    catch(Exception e)
    {
      Output.print("TasksXMLReader : Exception in processing " +
                   Properties.taskSetsXml + " : " + e.getMessage());
    }

    return tasks;
  }

  /**
   * Runs the given tasks one after the other, writing a header and the command's output lines
   * for each. An unknown id is reported and skipped.
   */
  public void runTasks(List<?> taskIds, PrintWriter out)
  {
    Map<String, Task> tasks = processXML();

    for(Object taskIdObj : taskIds)
    {
      String taskId = String.valueOf(taskIdObj).trim();
      Task t = tasks.get(taskId);

      if(t == null)
      {
        out.println("Task " + taskId + " not found in " + Properties.taskSetsXml);
        continue;
      }

      out.println("Task " + taskId +
                  (t.description == null ? "" : " : " + t.description));
      out.println("Command : " + t.command);

      runCommand(taskId, t.command, out);
      out.println();
    }
  }

  /**
   * Runs the command with /bin/sh -c, stderr merged into stdout, and writes each line to out.
   * A non-zero exit status is written after the output.
   */
  private void runCommand(String taskId, String command, PrintWriter out)
  {
    Process p = null;
    BufferedReader br = null;

    try
    {
      Output.printTrace("TasksXMLReader : running task " + taskId +
                        " command : " + command, 3);
      ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command);
      pb.redirectErrorStream(true);
      p = pb.start();
      // the command gets no input
      p.getOutputStream().close();

      br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      // Output is drained before waitFor, so the child cannot block on a full pipe.
      while((line = br.readLine()) != null)
      {
        out.println(line);
      }

      int rc = p.waitFor();
      if(rc != 0)
        out.println("Exit status : " + rc);
      Output.printTrace("TasksXMLReader : task " + taskId + " ended with status " + rc, 3);
    }
    catch(InterruptedException ie)
    {
      Thread.currentThread().interrupt();
      out.println("Task " + taskId + " interrupted");
      Output.print("TasksXMLReader : task " + taskId + " interrupted");
    }
    catch(Exception e)
    {
      out.println("Task " + taskId + " failed : " + e.getMessage());
      Output.print("TasksXMLReader : Exception in running task " + taskId +
                   " : " + e.getMessage());
    }
    finally
    {
      try
      {
        if(br != null)
          br.close();
      }
      catch(Exception e)
      {
        // ignore exception
      }
      if(p != null)
        p.destroy();
    }
  }
}
