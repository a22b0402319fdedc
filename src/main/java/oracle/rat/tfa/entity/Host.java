/*
 * Looks up the local host once, at construction, keeping its address and the first dot-separated
 * label of its name. The private and virtual IP fields are never assigned here, so their getters
 * return null.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Persistent object to define a HOST in a HOST-oriented persistence
 *
 */
@Persistent()
public class Host {

	private String hostname;
    private String publicIp;
    private String privateIp;
    private String vIp;

    public Host() {
   	 try {
   		 
			InetAddress inetAddress = InetAddress.getLocalHost();
			this.publicIp = inetAddress.getHostAddress();
			this.hostname = inetAddress.getHostName().split("\\.")[0];
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
    }

    /**
     * return the hostname
     *
     * @return
     */
    public String getHostname() {
       // If the lookup failed, hostname is null and this throws.
       return hostname.toLowerCase();
    }


    public String getPublicIp() {
        return this.publicIp;
    }
    public String getPrivateIp() {
        return this.privateIp;
    }
    public String getVIp() {
        return this.vIp;
    }
}
