package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * This class is a runnable thread that runs the Rediscovery script
 */
public class RediscoveryThread extends Thread {
    /**
     * Cleared by stopRediscovery from another thread. The read loop checks it only between lines,
     * so it takes effect when the next line arrives or the output ends.
     */
    private volatile boolean keepReading = true;
    /**
     * Held as a field so stopRediscovery can destroy the script process from outside run.
     */
    private Process process = null;
    /**
     * Passed to tfactl as the -mode argument, null as "full". "lite" limits the follow-up inventory
     * to the new directories, and "full" also publishes the inventory manager through Global.
     */
    private String mode = null;
    /**
    * Default Constructor
    */
    public RediscoveryThread() {
    }
    /**
    * Constructor with arguments
    * @param mode      :runmode, lite = inventory only the newly found
    *                  directories, full = inventory everything
    */
    public RediscoveryThread(String mode) {this.mode = mode; }
    
    /**
    * Runs the rediscovery script and processes its results
    */    
    public void run() {
        Output.printTrace("Rediscovery started...", 3);
        // The script is run through /bin/sh as $tfaHome/bin/tfactl rediscover -mode <mode>.
        String pathToRediscoveryScript =
            Properties.getInstance().tfaHome + File.separator + "bin" +
            File.separator + "tfactl";
        Output.printTrace("pathToRediscoveryScript : " + pathToRediscoveryScript,
                          3);
        try {
            /* Discover directories using tfactl rediscover */
            process =
                    Runtime.getRuntime().exec(new String[] { "/bin/sh", pathToRediscoveryScript, "rediscover", "-mode", mode == null ? "full" : mode });
            BufferedReader rediscoveryResults =
                new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Output is only traced. The loop keeps the script's stdout pipe drained until it ends
            // or a stop is requested.
            while (keepReading &&
                   (line = rediscoveryResults.readLine()) != null) {
                Output.printTrace("Rediscovery script --->>> " + line, 4);
            }

            Output.printTrace("Out of while loop in Rediscovery thread " +
                              keepReading, 3);


            // Reached both after the output ends and after an early stop. Destroying a process
            // that has already finished has no effect.
            if (process != null) {
                Output.printTrace("Destroying " + process, 3);
                process.destroy();
            }

            // The .discover_ora_stacksh directory under tmpDir is emptied after every run, with
            // the same steps as stopRediscovery. Only direct children are deleted, and File.delete
            // fails on non-empty subdirectories.
            File f =
                new File(Properties.tmpDir + File.separator + ".discover_ora_stacksh");
            Output.printTrace("Prior to destroying process, checking for existence of " +
                              f.getAbsolutePath() + " : " + f.exists(), 3);
            Output.printTrace("Checking for existence of " +
                              f.getAbsolutePath() + " : " + f.exists(), 3);

            if (f.exists()) {
                Output.printTrace("cleaning directory " + f.getAbsolutePath(),
                                  3);
                File[] contents = f.listFiles();
                for (File file : contents) {
                    file.delete();
                }
            }

            rediscoveryResults.close();

            Output.printTrace("Rediscovery completed...", 3);
            /* The discovery has finished; read tfa_directories.txt
             * looking for new modules. */
            readDirectoriesFile();
            Output.printTrace("*******COMPLETED REDISCOVERY*******", 3);

            /* Once all modules and directories have been discovered,
             * create the attribute maps for those directories with no maps */
            TFADirectoryManager.dumpDirectoriesWithNoMappings();
        } catch (IOException ex) {
            Output.print("RediscoveryThread : IOException in running rediscovery");
        }

        // Runs whether or not rediscovery threw. CRS home is filled from the properties file only
        // while it is still unset, and the first line containing CRS_HOME= wins.
        String crsHome = Properties.getInstance().crsHome;
        if (crsHome == null) {
            Output.printTrace("Reading Properties File: "+Properties.tfaPropertiesFile,3);
            try {
                BufferedReader propFileBufferedReader =
                    new BufferedReader(new FileReader(Properties.tfaPropertiesFile));
                String line;
                while ((line = propFileBufferedReader.readLine()) != null) {
                    if (line.contains("CRS_HOME=")) {
                        // 9 is the length of "CRS_HOME=", so the value is everything from index 9
                        // on. This holds only when the key starts the line.
                        Output.printTrace("Setting CRS_HOME = " +
                                          line.substring(9), 3);
                        Properties.getInstance().setCRSHome(line.substring(9));
                        break;
                    }
                }
                propFileBufferedReader.close();
            } catch (FileNotFoundException fnfe) {
                Output.print("RediscoveryThread : FileNotFoundException for " +
                                   Properties.tfaPropertiesFile);
            } catch (IOException ioe) {
                Output.print("RediscoveryThread : IOException while reading " +
                                   Properties.tfaPropertiesFile);
            }
        }

    }

    /**
    * Stop Rediscovery
    * The    subprocess for rediscovery is stored as private member
    * so the rediscovery can be stopped from the outside
    */
    public void stopRediscovery() {

        Output.printTrace("Received signal to stop rediscovery from periodic checker",
                          3);
        // The stop sequence mirrors the end of run: clear the flag, destroy the process, then
        // empty the stack directory.
        keepReading = false;
        if (process != null) {
            Output.printTrace("Destroying " + process, 3);
            process.destroy();
        }

        File f =
            new File(Properties.tmpDir + File.separator + ".discover_ora_stacksh");
        Output.printTrace("Prior to destroying process, checking for existence of " +
                          f.getAbsolutePath() + " : " + f.exists(), 3);
        Output.printTrace("Checking for existence of " + f.getAbsolutePath() +
                          " : " + f.exists(), 3);

        if (f.exists()) {
            Output.printTrace("cleaning directory " + f.getAbsolutePath(), 3);
            File[] contents = f.listFiles();
            for (File file : contents) {
                file.delete();
            }
        }

    }

    /**
    * This method reads and parses a line in the directories file to discover
    * whether a new module might have been added.
    */
    private void readDirectoriesFile() {
        String line;
        String response;
        int newDirectories = 0;
        // A set, so a directory listed twice is inventoried once, while newDirectories still counts each
        // accepted line.
        Set<String> diagDirs = new HashSet<String>();
        String diagDir;
        try { //Try to read tfa_directories.txt
            Output.printTrace("Reading Directories File: "+Properties.tfaDirectoriesFile, 3);
            BufferedReader directoriesFileReader =
                new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
            while ((line = directoriesFileReader.readLine()) != null) {
                // Only lines mentioning DIAGDEST are offered to TFADirectoryManager. A response
                // starting with FAIL counts as not new.
                if (line.contains("DIAGDEST")) {
                    response = TFADirectoryManager.addFromFileLine(line);
                    if (!response.startsWith("FAIL")) {
                        ++newDirectories;
                        // The directory is the text after the first '='. With no '=', indexOf
                        // gives -1 and the whole line is kept.
                        diagDir = line.substring(line.indexOf("=") + 1);
                        Output.printTrace("Found new Directory during rediscovery: " +
                                          diagDir, 3);
                        diagDirs.add(diagDir);
                    }
                }
            }
            directoriesFileReader.close();
        } catch (IOException ioe) {
            Output.print("RediscoveryThread : IOException in reading tfa_directories.txt");
        }

        /* If new directories were discovered we will kick off an instance
         * of an inventory thread in order to start the tracking of those
         * files and the subsequent parsing of those files */
        if (newDirectories > 0) {
            Output.printTrace("Found new directories during rediscovery", 3);
            runInventoryThread(diagDirs);
        }
    }

    /**
    * The inventory thread will get started as a new instance of a
    * TFAInventoryManager.
    * @param diagDirs :newly discovered directories
    */
    private void runInventoryThread(Set<String> diagDirs) {
        TFAInventoryManager inventory = null;
        String host = new Host().getHostname().trim();
        Output.printTrace("Running inventory after rediscovery...", 3);
        Action invAction =
            new Action("runinventory", host, "RediscoveryThread", "");
        // Only "lite" restricts inventory to diagDirs. "full", null or any other mode inventories
        // everything.
        if (mode != null && mode.equals("lite"))
            inventory = new TFAInventoryManager(invAction, diagDirs);
        else
            inventory = new TFAInventoryManager(invAction);
        Thread invThread = new Thread(inventory, "TFAInventoryManager");
        invThread.start();
        /* In full mode, publish the inventory manager and its thread
         * through the Global class */
        if (mode != null && mode.equals("full")) {
            Global.inventoryManagerThread = inventory;
            Global.inventoryThread = invThread;
        }
        try {
            // Joining keeps run, and so dumpDirectoriesWithNoMappings, waiting until the inventory
            // finishes.
            invThread.join();
        } catch (InterruptedException ex) {
            Output.print("RediscoveryThread : InterruptedException in waiting for inventory thread to complete");
        }
        Output.printTrace("Run inventory completed ...", 3);
    }
}
