/*
 * Singleton access to the ConfigSipProviderErrorCodes table, keyed by SIP code alone for reads and
 * deletes. The insert turns the provider's uid into its providerId inside the same SQL statement.
 * Writes report success as true when mysqlExecute returns more than zero, and reads log a warning
 * and return null when nothing matches.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSipProviderErrorCodesTable {
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigSipProviderErrorCodesTable.class);
	private static volatile ConfigSipProviderErrorCodesTable configSipProviderErrorCodesTable = null;

	private ConfigSipProviderErrorCodesTable() {
	}

	public static ConfigSipProviderErrorCodesTable instance() {
		if (configSipProviderErrorCodesTable == null) {
			synchronized (ConfigSipProviderErrorCodesTable.class) {
				if (configSipProviderErrorCodesTable == null) {
					configSipProviderErrorCodesTable = new ConfigSipProviderErrorCodesTable();
				}
			}
		}
		return configSipProviderErrorCodesTable;
	}
	
	public boolean add(String sipCode, String resultString, String providerUid) {
		logger.debug("ConfigSipProviderErrorCodes add [sipCode=" + sipCode + "]"
				  + "[resultString=" + resultString + "]"
				  + "[providerUid=" + providerUid + "] ");
		
		// The subselect turns providerUid into providerId at the database, so no separate lookup
		// call is needed; sipCode goes in as a string.
		String query = "INSERT INTO ConfigSipProviderErrorCodes (sipCode, resultString, providerId) "
				+ "VALUES (?,?,(SELECT providerId FROM ConfigSipProviders WHERE providerUid=?));";
		Object[] params =
				new Object[] { sipCode, resultString, providerUid };
		if (DBMysqlManager.instance().mysqlExecute(query, params) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes every row with this code, whichever provider it belongs to.
	 */
	public boolean delete(String sipCode) {
		String query = "DELETE FROM ConfigSipProviderErrorCodes WHERE sipCode=?";
		Object[] params = new Object[] { sipCode };
		if (DBMysqlManager.instance().mysqlExecute(query, params) > 0) {
			return true;
		} else {
			return false;
		}
	}

	public ConfigSipProviderErrorCodes get(String sipCode) {
		// Filters on sipCode only, so when several providers map the same code, one of their rows
		// comes back.
		String query = "SELECT * FROM ConfigSipProviderErrorCodes WHERE sipCode=? LIMIT 1;";
		Object[] params = new Object[] { sipCode };
		RowMapper<ConfigSipProviderErrorCodes> rowMapper = new ConfigSipProviderErrorCodesMysqlRowMapper();
		ConfigSipProviderErrorCodes row = 
				DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if (row == null) {
			logger.warn("get: No provider error code found in DB for the sipCode:" + sipCode);
			return null;
		}
		
		return row;
	}

	/**
	 * Same single-row lookup as get, but takes the code as an int and returns only the
	 * resultString column.
	 */
	public String getResultString(int sipCode) {
		String query = "SELECT resultString FROM ConfigSipProviderErrorCodes WHERE sipCode=? LIMIT 1;";
		Object[] params = new Object[] { sipCode };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String resultString = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if (resultString == null) {
			logger.warn("get: No provider error code found in DB for the sipCode:" + sipCode);
			return null;
		}
		
		return resultString;
	}
}
