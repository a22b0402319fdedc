package oracle.rat.tfa.view;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 *  TreeView is used to display the file system. Has 2 buttons, OK and
 *  Cancel.
 */
public class TreeView
  extends JPanel
  implements TreeWillExpandListener
{
  //the tree that is used to display the file system
  private JTree tree;

  //reference to File passed to constructor
  private File  homeDirectory;

  //list of selected files
  private ArrayList<File> selectedFiles = new ArrayList<File>();

  /**
   * This value is applied to the tree's selection model. The constructor always replaces it.
   */
  private int selection = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;

  //the title to be displayed
  private String title;

  //single instance
  private LogArea    logArea;

	/**
	 * If building the panel fails, the exception is only printed and the panel is left partly
	 * built.
	 */
	public TreeView(File fileSystemRoot, int selection, String title)
	{
		try
		{
			// All three fields must be set before jbInit, which reads them.
			this.homeDirectory = fileSystemRoot;
			this.selection     = selection;
			this.title         = title;
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 *  Setup the layout
	 */
	private void jbInit()
    throws Exception
	{
	  setLayout(new BorderLayout());

	  //single instance of log area
	  logArea = LogArea.getInstance();

	  JButton okButton = new JButton("OK");
    okButton.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onOk(e);
        }
      }
    );

		JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onCancel(e);
        }
      }
    );

    JPanel p1  = new JPanel();
    p1.add(okButton,   null);
    p1.add(cancelButton,   null);

    add(p1, BorderLayout.SOUTH);

		// The root node holds the File passed in, so it prints the full path. Every other node
		// holds only a bare name. Paths are rebuilt later by joining these strings. At first the
		// tree holds two levels; deeper levels are added on expansion.
		tree = new JTree(addNodes(null, homeDirectory));
		tree.addTreeWillExpandListener(this);
		tree.setAutoscrolls(true);

		tree.getSelectionModel().setSelectionMode(selection);

		JScrollPane pane = new JScrollPane();
		pane.setAutoscrolls(true);
		JViewport jv = pane.getViewport();
		jv.add(tree, null);

		add(pane, BorderLayout.CENTER);

    // A null or empty title leaves the panel without a border.
    if(title != null && title.length() != 0)
    {
      TitledBorder titled =
        BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
                                         title);

      titled.setTitleJustification(TitledBorder.CENTER);

      setBorder(titled);
    }
	}

	/**
	 *  Adds the children of the directory File at this nodes path
	 *  to the node passed in the paramter, without descending further.
	 *
	 *  @param curTop  - node which children will be added to
	 *  @param dirFile - the dir whose children are to be added
	 *  @return        - curTop, or null if dirFile cannot be listed
	 */
	private DefaultMutableTreeNode addSingleChild(DefaultMutableTreeNode curTop,
	                                              File dirFile)
	{
		// This adds one level only. Subdirectory nodes get no children here, so they show as
		// leaves until their parent is expanded again.
		String dirFileLoc   = dirFile.getPath();
		DefaultMutableTreeNode defNode = null;

		File dirMutFile;

		DefaultMutableTreeNode dN;

		// list() gives null when dirFile is not a directory or cannot be read.
		String[] ch = dirFile.list();

		//stop if unable to list contents
		if(ch == null)
			return null;

		Vector<String> vFlPath = new Vector<String>();

		// collect the file names and sort them case-insensitively
		for (int i = 0; i < ch.length; i++)
		{
			vFlPath.addElement(ch[i]);
		}

		// Sorting happens before the split, so both directories and files stay in this order
		// within their own group.
		Collections.sort(vFlPath, String.CASE_INSENSITIVE_ORDER);

		Vector<File> fileVec = new Vector<File>();

    for(String fN : vFlPath)
		{
			dirMutFile = new File(dirFileLoc + File.separator + fN);
			if (dirMutFile.isDirectory())
			{
				// The node holds only the bare name, so the tree displays names and not full
				// paths.
				defNode = new DefaultMutableTreeNode(new File(dirMutFile.getName()));
				curTop.add(defNode);
			}
			else
			{
				// Files are added only after all directories. For example, "b.txt", "Logs" and
				// "a.txt" appear as Logs, a.txt, b.txt.
				fileVec.add(new File(fN));
			}
		}

		for(File file : fileVec)
    {
      dN = new DefaultMutableTreeNode(file);
      curTop.add(dN);
    }

		return curTop;
	}
	/**
	 *  Does the work of adding directories as nodes to the tree
	 *
	 *  @param  curTop  - node which children will be added to, or null
	 *                    to create a new root node for dirFile
	 *  @param  dirFile - the dir whose children are to be added
	 *  @return         - curTop, or null if dirFile cannot be listed
   */
	private DefaultMutableTreeNode addNodes(DefaultMutableTreeNode curTop, File dirFile)
	{
		String dirFileLoc = null;

		DefaultMutableTreeNode defNode = null;
		DefaultMutableTreeNode dN;

		File dirMutFile;

		// A null curTop means this is the initial build. The new root holds dirFile itself, with
		// its full path.
		if (curTop == null)
		{
			curTop = new DefaultMutableTreeNode(dirFile);
		}

		dirFileLoc = dirFile.getPath();
		String[] ch = dirFile.list();

		// When this is called from treeWillExpand, the old children are already removed. An
		// unlistable directory therefore ends up with no children.
		if (ch == null)
			return null;

		Vector<String> vFlPath = new Vector<String>();

		// collect the file names and sort them case-insensitively
    for(String name : ch)
		{
			vFlPath.addElement(name);
		}

		Collections.sort(vFlPath, String.CASE_INSENSITIVE_ORDER);

		Vector<File> fileVec = new Vector<File>();

    for(String fN : vFlPath)
		{
			dirMutFile = new File(dirFileLoc + File.separator + fN);
			if (dirMutFile.isDirectory())
			{
				defNode = new DefaultMutableTreeNode(new File(dirMutFile.getName()));
				curTop.add(defNode);
				// Filling one level below each subdirectory gives it children, so it shows as
				// expandable. Its own subdirectories wait for the next expansion.
				addSingleChild(defNode, dirMutFile);
			}
			else
			{
				fileVec.add(new File(fN));
			}
		}

		for(File file : fileVec)
    {
      dN = new DefaultMutableTreeNode(file);
      curTop.add(dN);
    }

		return curTop;
	}

  /**
   *  Getter for selectedFiles
   *
   *  @return selectedFiles
   */
	public ArrayList<File> getSelectedFiles()
	{
		// This returns the live list. It grows with every OK click and is never cleared here.
		return selectedFiles;
	}

  /**
   *  When OK is clicked, adds all selected files to selectedFiles
   *  and makes the window invisible
   */
  protected void onOk(ActionEvent e)
  {
    // This is null when nothing is selected.
    TreePath[] path = tree.getSelectionPaths();

    if(path == null)
    {
      logArea.append("No files have been selected.");
      return;
    }

    for(TreePath tP : path)
    {
      // The path is rebuilt by joining each node's text with the separator. For example, root
      // "/u01/app" and node "log" give "/u01/app/log/". File drops the trailing separator.
      Object[] pathObject = tP.getPath();

      StringBuffer strPath = new StringBuffer();

      for(Object pO : pathObject)
      {
        strPath.append(pO + File.separator);
      }

      File f = new File(strPath.toString());

      if(!f.canRead())
      {
        if(f.isDirectory())
          logArea.append("User does not have read permission for the " +
                         "directory : " + f.getName());
        else
        logArea.append("User does not have read permission for the " +
                       "file : " + f.getName());
      }
      else
      {
        if(f.isDirectory())
        {
          int        readableFiles = 0;
          // This is reached only for a readable directory. A directory with no readable entries,
          // including an empty one, is rejected with a log message.
          File[] dFiles        = f.listFiles();

          for(File dF : dFiles)
          {
            if(dF.canRead())
              readableFiles ++;
          }

          if(readableFiles == 0)
            logArea.append("User does not have read permissions for the " +
                           "files in directory : " + f.getName());
          else
            selectedFiles.add(new File(strPath.toString()));
        }
        else
          selectedFiles.add(new File(strPath.toString()));
      }
    }

    // The panel is hidden even when some selections were rejected. Rejections are only logged.
    setVisible(false);
  }

  /**
   *   When Cancel is clicked, simply make the window invisible.
   */
  protected void onCancel(ActionEvent e)
  {
    setVisible(false);
  }

	/**
	 *  Used to add elements to the tree at the time expansion is occuring.
	 */
	public void treeWillExpand(TreeExpansionEvent event)
	{
		//update the tree
		DefaultMutableTreeNode curNode =
      (DefaultMutableTreeNode)event.getPath().getLastPathComponent();
		// Children are rebuilt on every expansion, so changes on disk appear, but the expansion
		// state of nodes below is lost.
		curNode.removeAllChildren();

    Object[] o = event.getPath().getPath();

    StringBuffer strPath = new StringBuffer();

    for(Object pO : o)
    {
      strPath.append(pO + File.separator);
    }

		// This adds two levels below the expanded node: its children, and the children of each
		// subdirectory.
		addNodes(curNode, new File(strPath.toString()));
	}

  /**
   * Nothing happens on collapse.
   * @param event
   */
  public void treeWillCollapse(TreeExpansionEvent event)
  {
  }
}
