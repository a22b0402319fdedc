package oracle.rat.tfa.view;

import javax.swing.JTextArea;

/**
 *  LogArea is the single text area in which the viewer reports to the user.
 *  Each append adds one line.
 */
public class LogArea
  extends JTextArea
{
  //single instance
  private static LogArea logArea = null;

  /**
   *  Creates the read-only text area. Use getInstance.
   */
  private LogArea()
  {
    super(8, 60);
    setEditable(false);
  }

  /**
   *  Returns the single instance, creating it on the first call.
   *
   *  @return the LogArea
   */
  public static synchronized LogArea getInstance()
  {
    if(logArea == null)
      logArea = new LogArea();

    return logArea;
  }

  /**
   *  Adds the message as one line at the end and moves the caret there,
   *  so an enclosing scroll pane shows the latest line.
   *
   *  @param line the message, without newline
   */
  public void append(String line)
  {
    super.append(line + "\n");
    setCaretPosition(getDocument().getLength());
  }
}
