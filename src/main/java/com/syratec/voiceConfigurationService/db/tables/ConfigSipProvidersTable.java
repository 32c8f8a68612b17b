/*
 * Singleton access to the ConfigSipProviders table, keyed by providerUid. add inserts a provider
 * and turns the codec uid into its codecId in the same statement, while delete and get go by
 * providerUid. Writes return true when mysqlExecute reports more than zero, and get logs and
 * returns null when no row matches.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSipProvidersTable {
		
	private static final Logger logger = LoggerFactory.getLogger(ConfigSipProvidersTable.class);
	private static volatile ConfigSipProvidersTable configSipProvidersTable = null;

	private ConfigSipProvidersTable() {
	}

	public static ConfigSipProvidersTable instance() {
		if (configSipProvidersTable == null) {
			synchronized (ConfigSipProvidersTable.class) {
				if (configSipProvidersTable == null) {
					configSipProvidersTable = new ConfigSipProvidersTable();
				}
			}
		}
		return configSipProvidersTable;
	}
	
	/**
	 * The providerId argument is the uid and lands in providerUid, and codecId is a codec uid
	 * matched against ConfigCodecProfiles.codecUid. flags and inboundDelay are passed as strings
	 * for the database to convert.
	 */
	public boolean add(String providerId, String name, String flags, String fromUser, String fromDomain, String toDomain, String codecId, String inboundDelay) {
		logger.debug("ConfigSipProvidersTable add providerId:" + providerId + ", name:" + name + ", fromUser:" + fromUser + ", fromDomain:" + fromDomain + ", toDomain:" + toDomain + ", codecId:" + codecId + ", inboundDelay:" + inboundDelay);
		
		String query = "INSERT INTO ConfigSipProviders (providerUid, name, flags, fromUser, fromDomain, toDomain, codecId, inboundDelay) "
				+ "VALUES (?,?,?,?,?, ?, (SELECT codecId FROM ConfigCodecProfiles WHERE codecUid = ?), ?);";
		Object[] params =
				new Object[] { providerId, name, flags, fromUser, fromDomain, toDomain, codecId, inboundDelay};
		if (DBMysqlManager.instance().mysqlExecute(query, params) > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean delete(String providerId) {
		String query = "DELETE FROM ConfigSipProviders WHERE providerUid=?";
		Object[] params = new Object[] { providerId };
		if (DBMysqlManager.instance().mysqlExecute(query, params) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public ConfigSipProviders get(String providerId) {
		// LIMIT 1 takes a single row even if the uid repeats.
		String query = "SELECT * FROM ConfigSipProviders WHERE providerUid=? LIMIT 1;";
		Object[] params = new Object[] { providerId };
		RowMapper<ConfigSipProviders> rowMapper = new ConfigSipProvidersMysqlRowMapper();
		ConfigSipProviders row = 
				DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if (row == null) {
			logger.warn("get: No provider found in DB for the providerId:" + providerId);
			return null;
		}
		logger.debug("get: provider flags" + row.getFlags());
		
		return row;
	}
	
}
