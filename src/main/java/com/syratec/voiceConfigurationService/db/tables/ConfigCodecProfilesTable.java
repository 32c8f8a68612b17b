/*
 * Provides one lazily created shared instance through double-checked locking; the class has no
 * state and runs no queries of its own.
 */
package com.syratec.voiceConfigurationService.db.tables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigCodecProfilesTable {
	private static final Logger logger = LoggerFactory.getLogger(ConfigCodecProfilesTable.class);
	/**
	 * Marked volatile so that a thread that sees the field as non-null also sees the fully built
	 * object.
	 */
	private static volatile ConfigCodecProfilesTable configCodecProfilesTable = null;
	
	private ConfigCodecProfilesTable() {
	}
	
	public static ConfigCodecProfilesTable instance() {
		if (null == configCodecProfilesTable) {
			synchronized(ConfigCodecProfilesTable.class) {
				// Tested again inside the lock so that two threads racing past the first test
				// still create only one instance.
				if (null == configCodecProfilesTable) {
					logger.debug("Creating new codec profile ");
					configCodecProfilesTable = new ConfigCodecProfilesTable();
				}
			}		
		}
		
		return configCodecProfilesTable;
	}
}
