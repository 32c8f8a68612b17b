/*
 * Inserts and deletes StateRegistration rows through one lazily created instance that passes
 * parameterised SQL to DBMysqlManager. add binds the numeric fields as the strings it is given,
 * defaults missing addresses and ports to "0" and packs the addresses into signed ints. delete
 * resolves a username to its station id through ConfigStationTable and removes every registration
 * of that station.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateRegistrationTable {
    private static final Logger logger = LoggerFactory.getLogger(StateRegistrationTable.class);
	/**
	 * Shared instance; volatile so the unlocked null check in getInstance never sees a half-built
	 * object.
	 */
	private static volatile StateRegistrationTable dbStateRegistrationTable = null;
	
	private StateRegistrationTable () {
		
	}
	
	public static StateRegistrationTable getInstance() {
		if(dbStateRegistrationTable == null) { 	// Check for the first time 
			synchronized (StateRegistrationTable.class) {  // Check for the second time. 
				//if there is no instance available... create new one
				if (dbStateRegistrationTable == null) { 
					dbStateRegistrationTable = new StateRegistrationTable();
				}
			}
		}

		return dbStateRegistrationTable;
	}

	//////////////////////////////////////////////
	// Public function
	//////////////////////////////////////////////
    public boolean add(
    		String stationId, 
    		String username, 
    		String contact, 
    		String expires, 
    		String ip, 
    		String port, 
    		String uacip, 
    		String uacport
    		) {
        logger.debug("StateRegistrationTable add username:"+username + ", contact:"+contact+", expires:"+expires+", stationId:"+stationId);
        // Missing values become the text "0"; port and uacport are bound as that text, while an
        // address of "0" skips parsing below and is stored as int 0.
        if (ip==null || ip.isEmpty()) ip="0";
        if (port==null || port.isEmpty()) port="0";
        if (uacip==null || uacip.isEmpty()) uacip="0";
        if (uacport==null || uacport.isEmpty()) uacport="0";
        int ip_address = 0;
        int uacip_address = 0;
        if (ip != null && !ip.isEmpty() && !(ip.contentEquals("0"))) {
            InetAddress addr = InetAddresses.forString(ip);
            ip_address = InetAddresses.coerceToInteger(addr);
        }
        if (uacip != null && !uacip.isEmpty() && !(uacip.contentEquals("0"))) {
            InetAddress addr = InetAddresses.forString(uacip);
            uacip_address = InetAddresses.coerceToInteger(addr);
        }
        String query = "INSERT INTO StateRegistration (stationId, username, contact, expires, ip, port, uacIp, uacPort) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
        // stationId, username, expires, port and uacport stay strings here, so their conversion to
        // numbers happens in the database.
        Object[] params = new Object[]{stationId, username, contact, expires, ip_address, port, uacip_address, uacport};
		// Only a zero result from mysqlExecute is reported as failure.
		if (DBMysqlManager.instance().mysqlExecute(query, params) == 0) return false;
		return true;
    }
    
	public boolean delete(String username) {
        // The delete key is the station id found for this username, so every row with that
        // stationId goes, including rows with another username.
        String stationId = ConfigStationTable.instance().getStationId(username);
        String query = "DELETE FROM StateRegistration WHERE stationId=?";
        Object[] params = new Object[]{stationId};
		if (DBMysqlManager.instance().mysqlExecute(query, params) == 0) return false;
        return true;
    }

}
