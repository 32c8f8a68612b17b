package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;

import java.util.Map;

/**
 * Singleton for ConfigStation queries. Stations are looked up by their SIP username.
 */
public class ConfigStationTable {
	private static volatile ConfigStationTable configStationTable = null;

	private ConfigStationTable() {
	}

	public static ConfigStationTable instance() {
		if (configStationTable == null) {
			synchronized (ConfigStationTable.class) {
				if (configStationTable == null) {
					configStationTable = new ConfigStationTable();
				}
			}
		}
		return configStationTable;
	}

	/**
	 * The station's directory entry: username, password, ha1, and the name and domainUid of its
	 * domain. Empty when no station has the username.
	 */
	public Map<String, Object> getDirectory(String username) {
		String query = "SELECT s.username, s.password, s.ha1, d.name, d.domainUid FROM ConfigStation s "
				+ "JOIN ConfigDomain d ON d.domainId = s.domainId WHERE s.username=? LIMIT 1;";
		Object[] params = { username };
		return DBMysqlManager.instance().mysqlExecSelectMap(query, params);
	}

	/**
	 * The stationId as text, or null when no station has the username.
	 */
	public String getStationId(String username) {
		String query = "SELECT stationId FROM ConfigStation WHERE username=? LIMIT 1;";
		Object[] params = { username };
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, new StringMysqlRowMapper());
	}

	public boolean isStation(String user) {
		return getStationId(user) != null;
	}
}
