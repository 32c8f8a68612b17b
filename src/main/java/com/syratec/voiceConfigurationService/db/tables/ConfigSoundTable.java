package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;

/**
 * Singleton for ConfigSound queries.
 */
public class ConfigSoundTable {
	/**
	 * ConfigSound.type of the sound played when a call can not be taken.
	 */
	public static final int NOT_AVAILABLE_SOUND_TYPE = 1;

	private static volatile ConfigSoundTable configSoundTable = null;

	private ConfigSoundTable() {
	}

	public static ConfigSoundTable instance() {
		if (configSoundTable == null) {
			synchronized (ConfigSoundTable.class) {
				if (configSoundTable == null) {
					configSoundTable = new ConfigSoundTable();
				}
			}
		}
		return configSoundTable;
	}

	/**
	 * The path of the domain's "not available" sound, or null when it has none.
	 */
	public String getNotAvailableSound(long domainId) {
		String query = "SELECT path FROM ConfigSound WHERE domainId=? AND type=? LIMIT 1;";
		Object[] params = { domainId, NOT_AVAILABLE_SOUND_TYPE };
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, new StringMysqlRowMapper());
	}
}
