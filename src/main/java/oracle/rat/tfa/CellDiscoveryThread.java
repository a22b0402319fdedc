package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Finds the storage cells this node uses from the cell network configuration and writes their
 * names, one per line, to internal/cellnames.txt. Each cell="..." line of cellip.ora is one cell;
 * its value may list several addresses separated by ';', and the first one names the cell. Runs
 * once and ends.
 */
public class CellDiscoveryThread implements Runnable {

    private static final String CELLIP_FILE = "/etc/oracle/cell/network-config/cellip.ora";

    private final String cellipFile;

    public CellDiscoveryThread() {
        this(CELLIP_FILE);
    }

    /**
     * Reads the cells from the given file instead of the system's cellip.ora.
     */
    CellDiscoveryThread(String cellipFile) {
        this.cellipFile = cellipFile;
    }

    public void run() {
        Output.printTrace("CellDiscoveryThread : reading " + cellipFile, 3);
        List<String> cellNames = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(cellipFile));
            String line;
            while ((line = br.readLine()) != null) {
                String cellName = getCellName(line);
                if (cellName != null && !cellNames.contains(cellName)) {
                    cellNames.add(cellName);
                }
            }
            br.close();
        } catch (IOException e) {
            Output.print("CellDiscoveryThread : IOException reading " + cellipFile);
            return;
        }

        if (cellNames.isEmpty()) {
            Output.printTrace("CellDiscoveryThread : no cells found in " + cellipFile, 2);
            return;
        }

        String cellNamesFile = Properties.internalDir + File.separator + "cellnames.txt";
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(cellNamesFile));
            for (String cellName : cellNames) {
                bw.write(cellName + "\n");
            }
            bw.close();
            Output.printTrace("CellDiscoveryThread : wrote " + cellNames.size() + " cells to " + cellNamesFile
                    + " : " + cellNames, 3);
        } catch (IOException e) {
            Output.print("CellDiscoveryThread : IOException writing " + cellNamesFile);
        }
    }

    /**
     * The cell named by a line such as cell="192.168.10.3;192.168.10.4", or null for any other
     * line (comments, blank lines, other keys).
     */
    private String getCellName(String line) {
        String text = line.trim();
        if (text.length() == 0 || text.startsWith("#")) {
            return null;
        }
        int equals = text.indexOf('=');
        if (equals < 0 || !text.substring(0, equals).trim().equalsIgnoreCase("cell")) {
            return null;
        }
        String value = text.substring(equals + 1).trim().replace("\"", "");
        for (String address : value.split(";")) {
            if (address.trim().length() > 0) {
                return address.trim();
            }
        }
        return null;
    }
}
