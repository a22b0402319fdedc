/*
 * Registers a handler for a named OS signal through sun.misc.Signal. On TERM the handler
 * overwrites Properties.statusFileName with the single line "stop", and any other signal is passed
 * to the handler it replaced. If registration throws, a shutdown hook that writes the same "stop"
 * line at JVM exit is added instead, and a handler that is not registered for any signal is
 * returned.
 */
package oracle.rat.tfa.util;

import java.io.BufferedWriter;
import java.io.FileWriter;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * On TERM, writes "stop" to the status file. Other signals go to the handler it replaced.
 */
public class TFASignalHandler implements SignalHandler
{
    // Handle to the handler it replaces
    private SignalHandler oldHandler;

    // Static method to install the signal handler
    public static SignalHandler install(String signalName)
    {
        try
        {
            Signal sig = new Signal(signalName);
            SignalHandler newHandler = new TFASignalHandler();
            // Signal.handle returns the previously installed handler, which is kept so handle can
            // delegate to it.
            SignalHandler signalHandler = Signal.handle(sig, newHandler);
            ((TFASignalHandler) newHandler).oldHandler = signalHandler;
            return newHandler;
        }
        catch (Exception e)
        {
            // Reached, for example, when the signal name is not known on this platform, because
            // the Signal constructor then throws IllegalArgumentException.
            Runtime.getRuntime().addShutdownHook(new Thread()
            {
                @Override
                public void run()
                {
                    System.out.println("Inside Add Shutdown Hook");
                    try
                    {
                        FileWriter statusWriter = new FileWriter(Properties.statusFileName);
                        BufferedWriter br = new BufferedWriter(statusWriter);
                        br.write("stop");
                        br.newLine();
                        br.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                };
            });
            return new TFASignalHandler();
        }
    }

    // Signal handler method
    @Override
    public void handle(Signal sig)
    {
        Output.printTrace("Recieved Signal: " + sig.toString(), 1);
        // The name is compared without the "SIG" prefix, e.g. "TERM", not "SIGTERM".
        if (!"TERM".equals(sig.getName()))
        {
            // Any other signal goes to the handler it replaced
            oldHandler.handle(sig);
            return;
        }

        try
        {
            Output.printTrace("Handling Signal: " + sig.toString(), 1);

            // FileWriter without append truncates the file, so it ends up holding only "stop".
            FileWriter statusWriter = new FileWriter(Properties.statusFileName);
            BufferedWriter br = new BufferedWriter(statusWriter);
            br.write("stop");
            br.newLine();
            br.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
