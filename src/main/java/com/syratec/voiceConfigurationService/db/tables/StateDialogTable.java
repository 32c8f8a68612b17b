/*
 * Writes and reads rows of the StateDialog table, which track calls, through one lazily created
 * shared instance whose data methods each build a parameterised SQL statement and pass it to
 * DBMysqlManager. The insert methods turn the textual state and direction into 0/1 flags and the
 * IPv4 text into a signed int before storing. The later update methods then fill in tags, linked
 * uuids, carrier and state as the call goes on. Lookups return the newest matching row by rowTime,
 * mapped through StateDialogMysqlRowMapper or LongMysqlRowMapper. The instance holds no state of
 * its own, so callers share only the database rows.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;
import com.syratec.voiceConfigurationService.manager.BEManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

public class StateDialogTable {
    private static final Logger logger = LoggerFactory.getLogger(StateDialogTable.class);
    
    /**
     * Shared instance, created on first use; volatile so a thread that sees it non-null outside
     * the lock also sees a fully constructed object.
     */
    private static volatile StateDialogTable dbStateDialogTable = null;

    
    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private StateDialogTable() {
        // private constructor
        init();
    }

    private void init() {
        
    }

    /**
     * Singleton pattern
     */
    public static StateDialogTable getInstance() {
        if (dbStateDialogTable == null) { // Check for the first time
            synchronized (StateDialogTable.class) { // Check for the second time. if there is no instance, we reenter in synchronized block
                if (dbStateDialogTable == null) { // if there is no instance available; create new one
                    dbStateDialogTable = new StateDialogTable();
                }
            }
        }
        return dbStateDialogTable;
    }

    //////////////////////////////////////////////

    public boolean add(String ipv4, String hostname, String call_id, String uuid, 
            String sip_to_user, String sip_to_tag, String sip_from_user, String sip_from_tag, 
            String contact_user, String state, String direction, String contact, String region, String domain_uid) {
        // Both users go through convertPlus before the outbound swap below, so the stored
        // sipToUser is always the converted form.
        sip_to_user = BEManager.instance().convertPlus(sip_to_user);
        sip_from_user = BEManager.instance().convertPlus(sip_from_user);
        logger.debug("StateDialogTable add ipv4:"+ipv4 + ", hostname:"+hostname + ", state:"+state+", contact:"+contact+", direction:"+direction+", call_id:"+call_id+", uuid:"+uuid+", sip_to_user:"+sip_to_user+", sip_from_user:"+sip_from_user+", contact_user:"+contact_user + ", region:"+region + ", domain_uid:"+domain_uid);
        // state becomes 1 only for exactly "confirmed" and direction 1 only for exactly "inbound";
        // any other text gives 0, and both arguments must be non-null because contentEquals is
        // called on them.
        int int_state = 0;
        int int_direction = 0;
        if (state.contentEquals("confirmed")) {
            int_state = 1;
        }
        if (direction.contentEquals("inbound")) {
            int_direction = 1;
        } else {
        	// Outbound calls manage to-user and from-user in different way
            int_direction = 0;
            // For outbound calls the users swap, so sipToUser holds the from-user: to=1001 and
            // from=2002 store sipToUser=2002 and, with no contact_user, contact=1001.
            String to_user = sip_to_user;
            sip_to_user = sip_from_user;
            sip_from_user = to_user;
        }
        int ip = 0;
        if (ipv4 != null && !ipv4.isEmpty()) {
            InetAddress addr = InetAddresses.forString(ipv4);
            ip = InetAddresses.coerceToInteger(addr);
        }
        // With no contact user the contact column falls back to sipToUser for inbound calls and,
        // after the swap, to the original to-user for outbound calls.
        if (contact_user == null || contact_user.isEmpty()) {
            if (int_direction == 1) {
                contact_user = sip_to_user;
            } else {
                contact_user = sip_from_user;
            }
        }
        logger.debug("StateDialogTable add contact:"+contact);
        // The contact argument is only logged and sip_from_user is not written; the contact column
        // receives contact_user.
        String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, direction, sipToUser, toTag, fromTag, contact, region, domainUid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";
        Object[] params = new Object[]{ip, hostname, call_id, uuid, int_state, int_direction, sip_to_user, sip_to_tag, sip_from_tag, contact_user, region, domain_uid};
        // A result of zero or less from mysqlExecute is reported as false.
        if (DBMysqlManager.instance().mysqlExecute(query, params) <= 0) {
            return false;
        }
        return true;
    }

    public boolean addEarly(String ipv4, String hostname, String call_id, String uuid, 
            String state, String domain_uid, String user_uid, String direction, String sip_to_user, String region) {
        // Unlike add, the user is not passed through convertPlus, nothing is swapped, and no tags
        // or contact are written.
        logger.debug("StateDialogTable addEarly ipv4:"+ipv4 + ", hostname:"+hostname +", state:"+state+", call_id:"+call_id+", uuid:"+uuid+", region:"+region);
        int int_direction = 0;
        if (direction.contentEquals("inbound")) {
            int_direction = 1;
        }
        int int_state = 0;
        if (state.contentEquals("confirmed")) {
            int_state = 1;
        }
        int ip = 0;
        if (ipv4 != null && !ipv4.isEmpty()) {
            InetAddress addr = InetAddresses.forString(ipv4);
            ip = InetAddresses.coerceToInteger(addr);
        }
        // The four inserts pick their columns by which of domain_uid and user_uid are non-empty,
        // so an absent uid leaves that column to its table default instead of binding null or
        // empty text; e.g. domain_uid "d1" with an empty user_uid uses the nine-column insert
        // without userUid.
        if (domain_uid != null && !domain_uid.isEmpty()) {
            if (user_uid != null && !user_uid.isEmpty()) {
                String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, domainUid, userUid, direction, sipToUser, region) VALUES (?,?,?,?,?,?,?,?,?,?)";
                Object[] params = new Object[]{ip, hostname, call_id, uuid, int_state, domain_uid, user_uid, int_direction, sip_to_user, region};
                if (DBMysqlManager.instance().mysqlExecute(query, params) <= 0) {
                    return false;
                }
                return true;
            } else  {
                String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, domainUid, direction, sipToUser, region) VALUES (?,?,?,?,?,?,?,?,?)";
                Object[] params = new Object[]{ip, hostname, call_id, uuid, int_state, domain_uid, int_direction, sip_to_user, region};
                if (DBMysqlManager.instance().mysqlExecute(query, params) <= 0) {
                    return false;
                }
                return true;
            }
        } else if (user_uid != null && !user_uid.isEmpty()) {
            String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, userUid, direction, sipToUser, region) VALUES (?,?,?,?,?,?,?,?,?)";
            Object[] params = new Object[]{ip, hostname, call_id, uuid, int_state, user_uid, int_direction, sip_to_user, region};
            if (DBMysqlManager.instance().mysqlExecute(query, params) <= 0) {
                return false;
            }
            return true;
        } else  {
            String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, direction, sipToUser, region) VALUES (?,?,?,?,?,?,?,?)";
            Object[] params = new Object[]{ip, hostname, call_id, uuid, int_state, int_direction, sip_to_user, region};
            if (DBMysqlManager.instance().mysqlExecute(query, params) <= 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Sets vccCallId on every row with this uuid; true whenever mysqlExecute returns non-zero.
     */
    public boolean updateVccCallID(String uuid, String vccCallId) {
        String query = "UPDATE StateDialog SET vccCallId=? WHERE uuid=?";
        Object[] params = new Object[]{vccCallId, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }

    public boolean updateEventId(String uuid, String eventId) {
        String query = "UPDATE StateDialog SET eventId=? WHERE uuid=?";
        Object[] params = new Object[]{eventId, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }

    /**
     * Matches on both the packed ipv4 and the uuid, so a null or empty ipv4 only matches rows
     * stored with ipv4 0.
     */
    public boolean updateToTag(String ipv4,  String uuid, String sip_to_tag) {
        logger.debug("StateDialogTable updateToTag ipv4:"+ipv4);
        logger.debug("StateDialogTable updateToTag uuid:"+uuid);
        logger.debug("StateDialogTable updateToTag sip_to_tag:"+sip_to_tag);
        int ip = 0;
        if (ipv4 != null && !ipv4.isEmpty()) {
            InetAddress addr = InetAddresses.forString(ipv4);
            ip = InetAddresses.coerceToInteger(addr);
        }
        String query = "UPDATE StateDialog SET toTag=? WHERE ipv4=? AND uuid=?";
        Object[] params = new Object[]{sip_to_tag, ip, uuid};
        // Here only a zero result counts as failure, unlike add, which also fails on a negative
        // one.
        if (DBMysqlManager.instance().mysqlExecute(query, params) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Matches by uuid alone and overwrites ipv4 with the packed value, 0 when ipv4 is null or
     * empty, together with both tags.
     */
    public boolean updateIpv4AndTags(String ipv4,  String uuid, String sip_to_tag, String sip_from_tag) {
        logger.debug("StateDialogTable updateIpv4AndTags ipv4:"+ipv4);
        logger.debug("StateDialogTable updateIpv4AndTags uuid:"+uuid);
        logger.debug("StateDialogTable updateIpv4AndTags sip_to_tag:"+sip_to_tag);
        logger.debug("StateDialogTable updateIpv4AndTags sip_from_tag:"+sip_from_tag);
        int ip = 0;
        if (ipv4 != null && !ipv4.isEmpty()) {
            InetAddress addr = InetAddresses.forString(ipv4);
            ip = InetAddresses.coerceToInteger(addr);
        }
        String query = "UPDATE StateDialog SET ipv4=?, toTag=?, fromTag=? WHERE uuid=?";
        Object[] params = new Object[]{ip, sip_to_tag, sip_from_tag,uuid};
        if (DBMysqlManager.instance().mysqlExecute(query, params) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Applies add's state, direction, swap and contact rules to an existing row matched on ipv4,
     * callId and uuid together; unlike add, the users are not passed through convertPlus.
     */
    public boolean update(String ipv4, String call_id, String uuid, String sip_to_user, String sip_to_tag, String sip_from_user, String sip_from_tag, String contact_user, String state, String direction, String contact, String contact_host) {
        if (logger.isDebugEnabled()) {
            logger.debug("StateDialogTable update ipv4:"+ipv4+", state:"+state+", contact:"+contact+", direction:"+direction+", call_id:"+call_id+", uuid:"+uuid+", sip_to_user:"+sip_to_user+", sip_from_user:"+sip_from_user+", contact_user:"+contact_user+", contact_host:"+contact_host);
        }
        int int_state = 0;
        int int_direction = 0;
        if (state.contentEquals("confirmed")) {
            int_state = 1;
        }
        // direction starts as inbound (1) and drops to 0, with the users swapped, for any text
        // other than "inbound".
        int_direction = 1;
        if (!direction.contentEquals("inbound")) {
        	// Outbound calls manage to-user and from-user in different way
            int_direction = 0;
            String to_user = sip_to_user;
            sip_to_user = sip_from_user;
            sip_from_user = to_user;
        }
        int ip = 0;
        if (ipv4 != null && !ipv4.isEmpty()) {
            InetAddress addr = InetAddresses.forString(ipv4);
            ip = InetAddresses.coerceToInteger(addr);
        }
        // contactHost is the host for this call
        int contactHost = 0;
        // contactHost is packed like ipv4 and written as 0 when absent, which overwrites any
        // earlier value.
        if (contact_host != null && !contact_host.isEmpty()) {
            InetAddress addr = InetAddresses.forString(contact_host);
            contactHost = InetAddresses.coerceToInteger(addr);
        }
        
        if (contact_user == null || contact_user.isEmpty()) {
            if (int_direction == 1) {
                contact_user = sip_to_user;
            } else {
                contact_user = sip_from_user;
            }
        }
        logger.debug("StateDialogTable update contact:"+contact);
        // hostname, region and domainUid keep their stored values; only the listed columns change.
        String query = "UPDATE StateDialog SET state=?, direction=?, sipToUser=?, contact=?, toTag=?, fromTag=?, contactHost=? WHERE ipv4=? AND callId=? AND uuid=?";
        Object[] params = new Object[]{int_state, int_direction, sip_to_user, contact_user, sip_to_tag, sip_from_tag, contactHost, ip, call_id, uuid};
        if (DBMysqlManager.instance().mysqlExecute(query, params) <= 0) {
            return false;
        }
        return true;
    }
    
    /**
     * The host is packed the same way, so null or empty sets the column to 0.
     */
    public boolean updateContactHost(String uuid, String contactHost) {
        String query = "UPDATE StateDialog SET contactHost=? WHERE uuid=?";
        int ip = 0;
        if (contactHost != null && !contactHost.isEmpty()) {
            InetAddress addr = InetAddresses.forString(contactHost);
            ip = InetAddresses.coerceToInteger(addr);
        }
        Object[] params = new Object[]{ip, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }

    public boolean updateDomainUid(String uuid, String domainUid) {
        String query = "UPDATE StateDialog SET domainUid=? WHERE uuid=?";
        Object[] params = new Object[]{domainUid, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }
    
    public boolean updateProviderId(String uuid, String providerId) {
        String query = "UPDATE StateDialog SET providerId=? WHERE uuid=?";
        Object[] params = new Object[]{providerId, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }
    
    public boolean updateBridged(String uuid, int bridged) {
        String query = "UPDATE StateDialog SET bridged=? WHERE uuid=?";
        Object[] params = new Object[]{bridged, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }

    /**
     * Unlinks both legs in one statement: the OR matches the row of uuid and the row of
     * bridgeUuid, and each gets bridgeUuid NULL and bridged 0.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public boolean deleteBridgeUuid(String uuid, String bridgeUuid) {
        String query = "UPDATE StateDialog SET bridgeUuid=NULL, bridged=0 WHERE uuid=? OR uuid=?";
        Object[] params = new Object[]{uuid, bridgeUuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }

    /**
     * Any row whose haUuid, bridgeUuid or monitorUuid equals uuid has all three links nulled and
     * bridged and monitorMode reset to 0, even when only one of the three matched.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public boolean deleteLinkedUuids(String uuid) {
        String query = "UPDATE StateDialog SET haUuid=NULL,bridgeUuid=NULL,bridged=0,monitorUuid=NULL,monitorMode=0 WHERE (haUuid=? OR bridgeUuid=? OR monitorUuid=?);";
        Object[] params1 = new Object[]{uuid, uuid, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params1) != 0);
    }
    
    public boolean updateState(String uuid, int state) {
        String query = "UPDATE StateDialog SET state=? WHERE uuid=?";
        Object[] params = new Object[]{state, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }

    public boolean updateAnswered(String uuid) {
        // The state=0 guard makes answering a one-way step: a row already at state 1 is not
        // matched, so no row changes on a second call.
        String query = "UPDATE StateDialog SET state=1  WHERE state=0 AND uuid=?";
        Object[] params = new Object[]{uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }

    public boolean updateAnsweredAndCarrier(String uuid, String carrier) {
        // carrier is therefore recorded only on that first move to state 1; updateCarrier sets it
        // without the guard.
        String query = "UPDATE StateDialog SET state=1, carrier=?  WHERE state=0 AND uuid=?";
        Object[] params = new Object[]{carrier, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }
    
    public boolean updateBridgeUuid(String callid, String bridgeUuid) {
        // Matches on the call id column rather than uuid, so every row with that call id is marked
        // bridged to bridgeUuid.
        String query = "UPDATE StateDialog SET bridgeUuid=?, bridged=1  WHERE callid=?";
        Object[] params = new Object[]{bridgeUuid, callid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }

    public boolean updateHaUuid(String uuid, String haUuid) {
        String query = "UPDATE StateDialog SET haUuid=?  WHERE uuid=?";
        Object[] params = new Object[]{haUuid, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }

    public boolean deleteMonitorUuid(String uuid) {
    	// Only the newest row by rowTime that monitors uuid is cleared: its dialogId is looked up
    	// first and the update targets that single row, so older rows with the same monitorUuid
    	// keep it.
    	String query = "SELECT dialogId FROM StateDialog WHERE monitorUuid=? order by rowTime DESC LIMIT 1;";
        Object[] params = new Object[]{uuid};
        RowMapper<Long> rowMapper = new LongMysqlRowMapper();
        Long dialogId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    	// No match, or a dialogId of 0 or less, returns false without any update.
    	if (dialogId != null  && dialogId>0) {
	        query = "UPDATE StateDialog SET monitorUuid=NULL, monitorMode=0 WHERE dialogId=?";
	        Object[] params1 = new Object[]{dialogId};
	        return (DBMysqlManager.instance().mysqlExecute(query, params1) != 0);
    	} else {
    		return false;
    	}
    }

    public boolean deleteHaUuid(String uuid) {
    	// Same two-step lookup as deleteMonitorUuid, clearing only haUuid on the newest row that
    	// references uuid.
    	String query = "SELECT dialogId FROM StateDialog WHERE haUuid=? order by rowTime DESC LIMIT 1;";
        Object[] params = new Object[]{uuid};
        RowMapper<Long> rowMapper = new LongMysqlRowMapper();
        Long dialogId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    	
        query = "UPDATE StateDialog SET haUuid=NULL WHERE dialogId=?";
        Object[] params1 = new Object[]{dialogId};
        return (DBMysqlManager.instance().mysqlExecute(query, params1) != 0);
    }
    
    public boolean delete(String uuid) {
        // Removes every row with this uuid, not only the newest.
        String query = "DELETE FROM StateDialog WHERE uuid=?";
        Object[] params = new Object[]{uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
    }
    
    public StateDialog get(String uuid) {
    	// Several rows can share a uuid; only the newest by rowTime is returned.
    	String query = "SELECT * FROM StateDialog WHERE uuid = ? ORDER BY rowTime DESC LIMIT 1;";
        Object[] params = new Object[]{uuid};
        RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }
    
    public StateDialog getByToUser(String sipToUser, String ipv4) {
        int ip = 0;
        if (ipv4 != null && !ipv4.isEmpty()) {
            InetAddress addr = InetAddresses.forString(ipv4);
            ip = InetAddresses.coerceToInteger(addr);
        }
        // Returns the newest dialog for a user on one host, skipping rows whose contact is
        // "mod_sofia" but keeping rows with no contact, because contact != ? alone is not true for
        // NULL; sipToUser is compared as passed, without convertPlus.
        String query = "SELECT * FROM StateDialog WHERE sipToUser = ? and ipv4 = ? and (contact != ? OR contact IS NULL) ORDER BY rowTime DESC LIMIT 1;";
        Object[] params = new Object[]{sipToUser, ip, "mod_sofia"};
        RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
        return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
    }
    
    public boolean updateCarrier(String uuid, String carrier) {
        String query = "UPDATE StateDialog SET carrier=? WHERE uuid=?";
        Object[] params = new Object[]{carrier, uuid};
        return (DBMysqlManager.instance().mysqlExecute(query, params) != 0);
	}

}
