/*
 * Turns one JDBC result row into a ConfigCodecProfiles by reading six columns by name. It keeps
 * the last row it built so that toString can print it.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigCodecProfilesMysqlRowMapper implements RowMapper<ConfigCodecProfiles> {

	private static final Logger log = LoggerFactory.getLogger(ConfigCodecProfilesMysqlRowMapper.class);
	/**
	 * Most recently mapped row; it stays null until mapRow first runs.
	 */
	ConfigCodecProfiles configCodecProfiles = null;
	
	@Override
	public ConfigCodecProfiles mapRow (ResultSet rs, int rowNum) {

		ConfigCodecProfiles row = new ConfigCodecProfiles();

		try{
			row.setCodecId(rs.getLong("codecId"));
			row.setCodecUid(rs.getString("codecUid"));
			row.setFlag(rs.getInt("flag"));
			row.setCodecs(rs.getString("codecs"));
			row.setPtime(rs.getInt("ptime"));
			row.setPtype(rs.getInt("ptype"));
		}
		catch(SQLException e) {
			log.error("Database exception reading a row of ConfigCodecProfiles:" + e.getMessage());
		}

		configCodecProfiles = row;
		return row;
	}
	
	@Override
	public String toString() {
		// Gives an empty string before any row has been mapped.
		if(null == configCodecProfiles) {
			return "";
		} 
		return configCodecProfiles.toString();
	}
}
