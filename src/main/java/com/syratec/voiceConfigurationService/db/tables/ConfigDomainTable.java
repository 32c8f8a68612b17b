/*
 * Looks up domain configuration rows through one shared instance. Each lookup builds a
 * parameterised SQL string and puts its arguments in the order of the ? marks. It then hands both,
 * with a fresh ConfigDomainMysqlRowMapper, to DBMysqlManager.mysqlExecSelectOneRow. The lookups
 * differ only in how they reach ConfigDomain: directly by domainUid, through StateDialog by call
 * id or uuid, or by joining StateConference, ConfigUser, ConfigStation or ConfigNumber on
 * domainId.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigDomainTable {
	private static final Logger logger = LoggerFactory.getLogger(ConfigDomainTable.class);
	private static volatile ConfigDomainTable configDomainTable = null;

	private ConfigDomainTable () {
		logger.debug("Start config domain ");
	}
	
	/**
	 * Double-checked locking on the volatile field creates the instance once, even when several
	 * threads call this at the same time.
	 */
	public  static ConfigDomainTable instance() {
		if (null == configDomainTable) {
			synchronized(ConfigDomainTable.class) {
				if (null == configDomainTable) {
					configDomainTable = new ConfigDomainTable();
				}
			}		
		}
		return configDomainTable;
	}


	public ConfigDomain get (String domainUid) {
		
		// SELECT * leaves the column list to the table, so the mapper relies on the ten columns it
		// reads by name being present.
		String query = "SELECT * FROM ConfigDomain WHERE domainUid =?";

		Object[] params = { domainUid };		
		
		// A new mapper for each call keeps the mapper's remembered row tied to this one query.
		RowMapper<ConfigDomain> rowMapper  = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	public ConfigDomain getByCallId(String callId) {
		
		// The = comparison needs the subquery to give at most one domainUid, because LIMIT 1
		// applies only to the outer query. Dialog rows whose contact is "mod_sofia" are left out.
		String query = "SELECT * FROM ConfigDomain WHERE domainUid = (" +
				"SELECT domainUid FROM StateDialog WHERE callId=? AND contact != ?) LIMIT 1";

		// Values bind in order: callId goes to the first ? and "mod_sofia" to the second.
		Object[] params = { callId , "mod_sofia"};		
		
		RowMapper<ConfigDomain> rowMapper  = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	public ConfigDomain getByConferenceUid(String confUid) {
		
		// Table names and aliases are separated by tab characters, which SQL treats as spaces.
		String query = "SELECT * FROM ConfigDomain d JOIN StateConference\tc ON c.domainId\t= d.domainId WHERE c.conferenceUid=? LIMIT 1;";
		Object[] params = { confUid };
		
		RowMapper<ConfigDomain> rowMapper  = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	public ConfigDomain getByUserUid(String userUid) {
		
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigUser u on u.domainId = d.domainId WHERE u.userUid=? LIMIT 1;";
		Object[] params = { userUid };		
		
		RowMapper<ConfigDomain> rowMapper  = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	public ConfigDomain getByStationUid(String stationUid) {
		
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigStation s on s.domainId = d.domainId WHERE s.stationUid=? LIMIT 1;";
		Object[] params = { stationUid };		
		
		RowMapper<ConfigDomain> rowMapper  = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	public ConfigDomain getByStationUser(String user) {
		
		// Matches on the station's username column rather than on a uid.
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigStation s on s.domainId = d.domainId WHERE s.username=? LIMIT 1;";
		Object[] params = { user };		
		
		RowMapper<ConfigDomain> rowMapper  = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	public ConfigDomain getByStationNumber(String number) {
		
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigStation s on s.domainId = d.domainId WHERE s.number=? LIMIT 1;";
		Object[] params = { number };		
		
		RowMapper<ConfigDomain> rowMapper  = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	public ConfigDomain getByNumber(String number) {
		
		// Goes from the number to its user and from the user to the domain, so a number is linked
		// to a domain only through a ConfigUser row.
		String query = "SELECT * FROM ConfigDomain d JOIN ConfigUser u on u.domainId = d.domainId "
				+ "JOIN ConfigNumber s on s.userId = u.userId WHERE s.number=? LIMIT 1;";
		Object[] params = { number };		
		
		RowMapper<ConfigDomain> rowMapper  = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	public ConfigDomain getByUuId(String uuid) {
		
		String query = "SELECT * FROM ConfigDomain WHERE domainUid = (" +
				"SELECT domainUid FROM StateDialog WHERE uuid=?) LIMIT 1";

		Object[] params = { uuid };		
		
		RowMapper<ConfigDomain> rowMapper  = new ConfigDomainMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	public int getReferTransfer(String domainUid) {
		// Reads just the referTransfer column with IntMysqlRowMapper instead of mapping a whole
		// domain.
		String query = "SELECT referTransfer FROM ConfigDomain WHERE domainUid=?;";
		Object[] params = { domainUid};		
		
		RowMapper<Integer> rowMapper  = new IntMysqlRowMapper();
		// The Integer returned by the query is unboxed to an int here before it is logged and
		// returned.
		int referTransfer = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper).intValue();	
		logger.debug("getReferTransfer from DB [" + referTransfer + "] ");
		return referTransfer;
	}
}
