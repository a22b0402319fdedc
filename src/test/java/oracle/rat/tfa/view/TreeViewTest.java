/*
 * Builds a TreeView over a temporary directory through TFAFrame.newTreeView, with no frame on
 * screen, and clicks its OK button twice. The first click, with no selection, must leave a notice
 * in the shared LogArea and keep the view shown. The second click, after the one file is selected,
 * must hide the view and report the file. Swing work is done on the event thread with
 * invokeAndWait, and an extra empty invokeAndWait lets the report that follows the hide run before
 * the checks.
 */
package oracle.rat.tfa.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 *  TreeView as TFAFrame joins it to the LogArea, built without a frame (headless).
 */
class TreeViewTest
{
  @TempDir
  File dir;

  @Test
  void okReportsInLogArea() throws Exception
  {
    File file = new File(dir, "alert.log");
    Files.writeString(file.toPath(), "text\n");
    LogArea log = LogArea.getInstance();
    // A one-slot array lets the lambdas on the event thread hand the view back to the test thread.
    TreeView[] view = new TreeView[1];

    SwingUtilities.invokeAndWait(() -> {
      view[0] = TFAFrame.newTreeView(dir);
      find(view[0], JButton.class, "OK").doClick();
    });
    assertTrue(log.getText().endsWith("No files have been selected.\n"));
    assertTrue(view[0].isVisible());

    SwingUtilities.invokeAndWait(() -> {
      JTree tree = find(view[0], JTree.class, null);
      TreeNode root = (TreeNode)tree.getModel().getRoot();
      // The root's first child is alert.log, the only file in the temporary directory.
      tree.setSelectionPath(new TreePath(new Object[] { root, root.getChildAt(0) }));
      find(view[0], JButton.class, "OK").doClick();
    });
    // the report follows TreeView hiding itself, an event handled after the click
    SwingUtilities.invokeAndWait(() -> { });

    assertFalse(view[0].isVisible());
    assertEquals(file, view[0].getSelectedFiles().get(0));
    assertTrue(log.getText().endsWith("Selected file : " + file.getPath() + "\n"));
  }

  /** First component of the type (and button text, if given) below c. */
  private static <T extends Component> T find(Container c, Class<T> type, String text)
  {
    for(Component child : c.getComponents())
    {
      // Button text is compared only when text is given, and then the child is cast to JButton, so
      // a text with any type other than a button fails with ClassCastException.
      if(type.isInstance(child) && (text == null || text.equals(((JButton)child).getText())))
        return type.cast(child);
      // The search goes depth first, so the first match in component order wins.
      if(child instanceof Container)
      {
        T found = find((Container)child, type, text);
        if(found != null)
          return found;
      }
    }
    return null;
  }
}
