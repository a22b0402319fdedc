/*
 * Persistent entity whose only field, the timezone string, is also its primary key. store puts it
 * through TimezoneDA, so storing the same string twice leaves a single record.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.TimezoneDA;

@Entity
public class Timezone {
    @PrimaryKey
    private String timezone;
    
    public Timezone(String timezone)  {
        this.timezone = timezone;
    }
    
    public Timezone() {
    }
    
    public String getTimezone()
    {
        return timezone;
    }
    
    public void store()  {
        TimezoneDA dao = new TimezoneDA ();
        dao.pIdx.put (this);
    }
    
}
