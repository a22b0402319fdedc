/*
 * Fans one zip transfer request out to every other known TFA host by storing a doZipTransfer
 * Action per host. run takes the first space-separated token of the calling Action's request
 * arguments and hands it to sendRemoteRequest, which walks all TFAHost entities and skips the one
 * whose name matches this host, ignoring case. run needs the Action-taking constructor; the
 * no-argument one leaves callingAction null.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.util.Iterator;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

public class RequestZipTransfer implements Runnable
{
  private Action callingAction = null;

  public RequestZipTransfer(Action action)
  {
    this.callingAction = action;
  }

  public RequestZipTransfer()
  {
  }

  public void run()
  {
    String args = this.callingAction.getActionRequestArgs();
    // Only the first token is forwarded, e.g. args "a b" forward "a".
    String dest = args.split(" ")[0];
    sendRemoteRequest(dest);
  }

  private void sendRemoteRequest(String args)
  {
    String remoteRequest = null;
    Host host = new Host();
    String myHost = host.getHostname();

    EntityCursor<TFAHost> tfaHostCursor = null;
    CursorConfig cc = new CursorConfig();
    // Read-uncommitted lets the host scan run without taking read locks on the host records.
    cc.setReadUncommitted(true);
    try
    {
      DbManager dbManager = DbManager.getInstance();
      tfaHostCursor = 
        dbManager.getAllEntities(TFAHost.class).entities(null, 
        cc);

      Output.printTrace("Remote Request: " + remoteRequest, 3);

      Iterator iterator = tfaHostCursor.iterator(); while (iterator.hasNext()) { TFAHost target = (TFAHost)iterator.next();
        String tfaHostName = target.getHostname();
        Output.printTrace("I AM : " + myHost + "TFAHOST is : " + tfaHostName, 3);
        if (!tfaHostName.equalsIgnoreCase(myHost))
        {
          // Each stored action carries "<targetHost> <args>" as its request arguments and this
          // host as its second argument.
          Action action = new Action(
            "doZipTransfer", myHost, "local-action", 
            tfaHostName + " " + args);
          action.store();
        }
        else {
          Output.printTrace("Not sending Request to myself - I am : " + target.getHostname(), 3);
        }
      }
    }
    finally {
      try {
        // If opening the cursor threw, the cursor is null here and the resulting exception is
        // swallowed.
        tfaHostCursor.close();
      } catch (Exception e) {
      }
    }
  }
}
