package oracle.rat.tfa.view;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.TreeSelectionModel;

/**
 *  TFAFrame is the main window of TraceFileAnalyzer. It holds a TreeView of
 *  TFA_HOME above the LogArea. Closing it ends the program.
 */
public class TFAFrame
  extends JFrame
{
  //single instance
  private static TFAFrame tfaFrame = null;

  /**
   *  Builds the window for tfaHome and gives it its size. It is not shown.
   */
  private TFAFrame(String tfaHome)
  {
    super("Trace File Analyzer");

    // Ends the JVM, so the shutdown hook of TraceFileAnalyzer releases analyzer.lock.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // The root node prints the full path, so the root is made absolute.
    TreeView treeView = newTreeView(new File(tfaHome).getAbsoluteFile());

    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treeView,
                                          new JScrollPane(LogArea.getInstance()));
    splitPane.setResizeWeight(1.0);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(splitPane, BorderLayout.CENTER);

    pack();
  }

  /**
   *  Returns the single frame, creating it for tfaHome on the first call.
   *  The frame has its size but is not yet visible.
   *
   *  @param tfaHome the TFA_HOME directory shown in the tree
   *  @return the TFAFrame
   */
  public static synchronized TFAFrame getInstance(String tfaHome)
  {
    if(tfaFrame == null)
      tfaFrame = new TFAFrame(tfaHome);

    return tfaFrame;
  }

  /**
   *  Creates the TreeView on root and reports in the LogArea each file it
   *  accepts. TreeView adds accepted files to its selectedFiles list and
   *  hides itself on OK (and on Cancel), so the files added since the last
   *  report are appended when it is hidden.
   *
   *  @param root the directory shown as the root of the tree
   *  @return the TreeView
   */
  static TreeView newTreeView(File root)
  {
    final TreeView treeView =
      new TreeView(root, TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION,
                   "Select files");

    treeView.addComponentListener(
      new ComponentAdapter()
      {
        //number of selected files already reported
        private int reported = 0;

        public void componentHidden(ComponentEvent e)
        {
          ArrayList<File> selectedFiles = treeView.getSelectedFiles();

          for(; reported < selectedFiles.size(); reported++)
          {
            File f = selectedFiles.get(reported);

            if(f.isDirectory())
              LogArea.getInstance().append("Selected directory : " + f.getPath());
            else
              LogArea.getInstance().append("Selected file : " + f.getPath());
          }
        }
      }
    );

    return treeView;
  }
}
