/*
 * Holds one registration row as a Serializable value: a station id, a numeric username, a contact
 * string, an expiry and two address and port pairs, with the addresses packed into signed ints.
 * The no-argument constructor with the setters is what StateRegistrationMysqlRowMapper fills from
 * a result set, while the string constructor parses text input.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.google.common.net.InetAddresses;

import java.io.Serializable;
import java.net.InetAddress;

public class StateRegistration implements Serializable {
    private static final long serialVersionUID = 1L;
    
	private long stationId;
    private long username;
    private String contact;
    private int expires;
    private int ip;
    private int port;
    private int uacIp;
    private int uacPort;
	
    public StateRegistration() {
    	stationId = 0;
    	username = 0;
        contact = null;
        expires = 0;
        ip = 0;
        port = 0;
        uacIp = 0;
        uacPort = 0;
    }
    

    /**
     * Each numeric field is parsed with Long.parseLong or Integer.parseInt, so a null, empty or
     * non-numeric stationId, username, expires, port or uac_port throws NumberFormatException;
     * only the two addresses accept null or empty and then stay 0.
     */
    public StateRegistration(
    		String stationId, 
    		String username, 
    		String contact, 
    		String expires, 
    		String ip, 
    		String port, 
    		String uac_ip, 
    		String uac_port) {
    	this.stationId = Long.parseLong(stationId);
    	this.username = Long.parseLong(username);
        this.contact = contact;
        this.expires = Integer.parseInt(expires);
        if (ip != null && !ip.isEmpty()) {
            InetAddress addr = InetAddresses.forString(ip);
            this.ip = InetAddresses.coerceToInteger(addr);
        }
        if (uac_ip != null && !uac_ip.isEmpty()) {
            InetAddress addr = InetAddresses.forString(uac_ip);
            this.uacIp = InetAddresses.coerceToInteger(addr);
        }
        this.port = Integer.parseInt(port);
        this.uacPort = Integer.parseInt(uac_port);
    }
    
    
    
    public long getUsername() {
        return username;
    }
    
    public void setUsername(long username) {
        this.username = username;
    }

    public String getContact() {
        return contact;
    }
    
    public void setContact(String contact) {
        this.contact = contact;
    }
    
	public long getStationId() {
		return stationId;
	}

	public void setStationId(long station_id) {
		this.stationId = station_id;
	}
	
    public int getExpires() {
        return expires;
    }
    
    public void setExpires(int expires) {
        this.expires = expires;
    }
    
    public int getIp() {
        return ip;
    }
    
    public void setIp(int ip) {
        this.ip = ip;
    }
    public int getPort() {
        return port;
    }
    
    public void setPort(int port) {
        this.port = port;
    }

    public int getUacip() {
        return uacIp;
    }
    
    public void setUacip(int uac_ip) {
        this.uacIp = uac_ip;
    }

    public int getUacport() {
        return uacPort;
    }
    
    public void setUacport(int uac_port) {
        this.uacPort = uac_port;
    }

	@Override
	public String toString() {
		// The addresses and ports are left out, so logged registrations show only the station id,
		// username, contact and expiry.
		return "Registration [stationId=" + stationId + ", username=" + username + ", contact=" + contact
				+ ", expires=" + expires + "]";
	}
}
