/*
 * Persistent per-host log settings, one record per host name, holding a log size and a log count.
 * printTFALog writes the size and count as level-3 trace output.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.util.Output;

@Entity
public class TFALog {
    
    /**
     * Since the host name is the primary key, changing it with setHostName and storing again
     * creates a record under the new name; the record under the old name is not renamed.
     */
    @PrimaryKey
    private String hostName;
    private int logSize;
    private int logCount;
    
    
    public TFALog() {
    }
    
    public TFALog (String hostName, int logSize, int logCount)
    {
        this.hostName = hostName;
        this.logSize = logSize;
        this.logCount = logCount;
    }
    
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }
    
    public String getHostName()
    {
        return hostName;
    }
    
    public void setLogSize(int logSize)
    {
        this.logSize = logSize;
    }
    
    public int getLogSize()
    {
        return logSize;
    }
    
    public void setLogCount(int logCount)
    {
        this.logCount = logCount;
    }
    
    public int getLogCount()
    {
        return logCount;
    }
    
    /**
     * The trace omits the host name, so only size and count appear.
     */
    public void printTFALog()
    {
        Output.printTrace("Details of TFA Log: ", 3);
        Output.printTrace("TFA Log Size: " + getLogSize(), 3);
        Output.printTrace("TFA Log Count: " + getLogCount(), 3);
    }
    
}
