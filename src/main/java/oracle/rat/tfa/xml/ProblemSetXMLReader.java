package oracle.rat.tfa.xml;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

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
 *  ProblemSetXMLReader reads problemset.xml. Each problemset element names a
 *  problem and the ids of the tasks (tasks.xml) to run for it. Problem sets are
 *  numbered 1..N in the order they appear in the file.
 */
public class ProblemSetXMLReader
{
  /** single instance of ProblemSetXMLReader */
  private static ProblemSetXMLReader instance;

  /** one problem set: its name and task ids */
  private static class ProblemSet
  {
    private String name;
    private List<String> taskIds = new ArrayList<String>();
  }

  private ProblemSetXMLReader()
  {
  }

  public static synchronized ProblemSetXMLReader getInstance()
  {
    if(instance == null)
      instance = new ProblemSetXMLReader();

    return instance;
  }

  /**
   * The file is read on every call, so edits apply without a restart. A missing or unreadable
   * file gives an empty list.
   */
  private List<ProblemSet> processXML()
  {
    List<ProblemSet> problemSets = new ArrayList<ProblemSet>();
    File file = new File(Properties.problemSetsXml);

    if(!file.exists())
    {
      Output.printTrace("ProblemSetXMLReader : " + Properties.problemSetsXml +
                        " does not exist", 2);
      return problemSets;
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

      NodeList nL = doc.getElementsByTagName("problemset");

      for(int i = 0;i < nL.getLength();i++)
      {
        Node node = nL.item(i);

        if(node.getNodeType() == Node.ELEMENT_NODE)
        {
          Element psE = (Element) node;
          ProblemSet ps = new ProblemSet();

          NodeList nameL = psE.getElementsByTagName("name");
          if(nameL.getLength() > 0)
            ps.name = nameL.item(0).getTextContent().trim();

          NodeList taskL = psE.getElementsByTagName("task");
          for(int j = 0;j < taskL.getLength();j++)
          {
            String taskId = taskL.item(j).getTextContent().trim();
            if(taskId.length() > 0)
              ps.taskIds.add(taskId);
          }

          problemSets.add(ps);
        }
      }
      Output.printTrace("ProblemSetXMLReader : " + problemSets.size() +
                        " problem sets read", 3);
    }
    catch(Exception e)
    {
      Output.print("ProblemSetXMLReader : Exception in processing " +
                   Properties.problemSetsXml + " : " + e.getMessage());
    }

    return problemSets;
  }

  /**
   * Writes one line per problem set: its number, its name and its task ids.
   */
  public void listProblemSets(PrintWriter out)
  {
    List<ProblemSet> problemSets = processXML();

    if(problemSets.size() == 0)
    {
      out.println("No problem sets found in " + Properties.problemSetsXml);
      return;
    }

    out.println("Problem Sets :");
    for(int i = 0;i < problemSets.size();i++)
    {
      ProblemSet ps = problemSets.get(i);
      out.println((i + 1) + ". " + (ps.name == null ? "" : ps.name) +
                  " (tasks : " + String.join(", ", ps.taskIds) + ")");
    }
  }

  public int getNumberOfProblemSets()
  {
    return processXML().size();
  }

  /**
   * problemNumber is the 1-based number that listProblemSets shows. An unknown number gives an
   * empty list.
   */
  public List<String> getTaskIdsForProblem(String problemNumber)
  {
    List<ProblemSet> problemSets = processXML();

    try
    {
      int n = Integer.parseInt(problemNumber.trim());
      if(n > 0 && n <= problemSets.size())
        return new ArrayList<String>(problemSets.get(n - 1).taskIds);
    }
    catch(NumberFormatException nfe)
    {
      Output.printTrace("ProblemSetXMLReader : invalid problem set number " +
                        problemNumber, 2);
    }

    return new ArrayList<String>();
  }
}
