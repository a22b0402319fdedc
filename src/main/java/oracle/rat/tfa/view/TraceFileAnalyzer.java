package oracle.rat.tfa.view;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import oracle.bali.ewt.olaf2.OracleLookAndFeel;

/**
 *  TraceFileAnalyzer is the application to create traces and analyze traces.
 *  It ensures that only one instance of TraceFileAnalyzer runs at a time.
 *  This is enforced using a lock on the file TFA_HOME/analyzer.lock.
 *  TFA_HOME is taken from the first argument, otherwise a default path is used.
 */

public class TraceFileAnalyzer
{
  //tfa home, taken from the first argument
  private static String tfaHome = null;

  //file used to ensure instance does not get started more than once.
  private static File           file;

  //the lock on file
  private static FileLock       fileLock;

  //the channel associated with the file
  private static FileChannel    fileChannel;

  /**
   *  Displays TFAFrame in middle of screen
   */
	private void showTFAFrame()
	{
		// The frame's current size is read below and used for centering, so the frame must already
		// have its size at this point.
		TFAFrame tfaFrame = TFAFrame.getInstance(tfaHome);

		// Each dimension is clamped to the screen so the centering offsets never go negative. For
		// example, a frame 1200 high on a 900-high screen becomes 900 high and is placed at y = 0.
		Dimension screen = Toolkit.getDefaultToolkit ().getScreenSize ();
		Dimension windowSize = tfaFrame.getSize();
		//to prevent the frame from being bigger than the screen
		if(windowSize.height > screen.height)
			windowSize.height = screen.height;
		if(windowSize.width > screen.width)
      windowSize.width = screen.width;
		tfaFrame.setSize(windowSize);
		//set location to ensure frame is displayed in middle of screen
		tfaFrame.setLocation((screen.width - windowSize.width) / 2, (screen.height -windowSize.height) / 2);
		// The frame is shown only after it has been positioned, so it first appears at the center.
		tfaFrame.setVisible(true);
	}

	
	/**
	 *  Releases fileLock, closes fileChannel ,delets file -> unlocks file.
	 *  Called when TraceFileAnalyzer quits. This allows TraceFileAnalyzer
	 *  to run after it quits.
	 */
  private static void unlockFile()
  {
    // This runs from the shutdown hook while the JVM is exiting, so a failure is only printed.
    try
    {
      // fileLock is set to null only after all three steps succeed, so a second call does nothing.
      if(fileLock != null)
      {
        System.out.println("trying to release analyzer lock and delete file...");
        // The file is deleted only after the channel is closed. On some platforms a file cannot be
        // deleted while it is open.
        fileLock.release();
        fileChannel.close();
        file.delete();
        fileLock = null;
      }
    }
    catch(IOException ie)
    {
      ie.printStackTrace();
    }
  }

  // to call unlockFile on JVM termination
  static class ShutdownHook extends Thread
  {
    /**
     * This runs when the JVM terminates, whether by normal exit, System.exit or an interrupt
     * signal.
     */
    public void run()
    {
      unlockFile();
    }
  }

  /**
   * Sets look and feel to OracleLookAndFeel, sets up the runtime to delete the
   * lock when the JVM terminates, gets lock on lock file, starts application.
   * @param args String TFA_HOME, optional
   */
	public static void main(String[] args)
	{
		try
		{
			// The look and feel is set before any Swing component is created, so every component
			// uses it.
			UIManager.setLookAndFeel(new OracleLookAndFeel());

      //TFA_HOME from the first argument, otherwise a default path
      if(args.length > 0)
        tfaHome = args[0];
      else
        tfaHome =  File.separator + "home" + File.separator + "tfauser" + File.separator + "jdeveloper"   + File.separator +
                   "mywork" + File.separator + "repo2_tfahome" + File.separator + "tfa_home";

      //creating lock file
      file = new File(tfaHome + File.separator + "analyzer.lock");
      // Mode "rw" creates the file if it is missing, but the tfaHome directory must already exist.
      // The channel stays open for the life of the process, because closing it releases the lock.
      fileChannel = new RandomAccessFile(file, "rw").getChannel();

      //getting a lock on the lock file
      fileLock = fileChannel.tryLock();
      // tryLock does not wait. It gives null when another process already holds the lock.
      System.out.println("trying to get lock : " + fileLock);

      //thrown if unable to get lock on file
      if(fileLock == null)
      {
        // No shutdown hook is registered on this path yet. The channel is closed here, and the
        // lock file of the running instance is left untouched. The hook is added only once the
        // lock is held.
        fileChannel.close();
        // The catch at the end of main handles this, so a second instance prints the trace and
        // ends without opening a window.
        throw new RuntimeException("Only one instance of TraceFileAnalyzer " +
                                   "can run.");
      }

      //to release lock when application quits
      ShutdownHook shutdownHook = new ShutdownHook();

      //connecting the handler to JVM
      Runtime.getRuntime().addShutdownHook(shutdownHook);

      //initialising swing
      SwingUtilities.invokeLater(
        new Runnable()
        {
          public void run()
          {
            // The frame is built on the event dispatch thread, as Swing requires.
            new TraceFileAnalyzer().showTFAFrame();
          }
        }
      );
		}
		catch(Exception e)
		{
			// Any startup failure, such as a missing directory, a refused lock or a look-and-feel
			// error, ends main here with only a printed trace.
			e.printStackTrace();
		}
	}
}
