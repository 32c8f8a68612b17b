/*
 * Maps a ConfigSipProviders result-set row to its value object, reading every column by name and
 * logging the flags at debug level. It logs rather than throws on a read failure, and keeps the
 * last mapped row so toString can print it.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSipProvidersMysqlRowMapper implements RowMapper<ConfigSipProviders> {

    private static final Logger log = LoggerFactory.getLogger(ConfigSipProvidersMysqlRowMapper.class);
	
    /**
     * Package-private; toString gives an empty string until mapRow has run.
     */
    ConfigSipProviders configSipProviders = null;
	
	@Override
	public ConfigSipProviders mapRow(ResultSet rs, int rowNum) {
		ConfigSipProviders row = new ConfigSipProviders();
		
		try {
			row.setProviderId(rs.getLong("providerId"));
			row.setProviderUid(rs.getString("providerUid"));
			row.setName(rs.getString("name"));
			row.setFlags(rs.getLong("flags"));
			
			// This log sits between column reads, so a failure in a later column still leaves
			// providerId, providerUid, name and flags set.
			log.debug("ConfigSipProvidersMysqlRowMapper flags:" + row.getFlags());
			
			row.setCodecId(rs.getLong("codecId"));
			row.setFromUser(rs.getString("fromUser"));
			row.setFromDomain(rs.getString("fromDomain"));
			row.setToDomain(rs.getString("toDomain"));
			row.setInboundDelay(rs.getLong("inboundDelay"));
		} catch (SQLException e) {
			log.error("Database exception reading a row of ConfigSipProviders:" + e.getMessage()); //NOSONAR
		}			
        // Kept and returned even after a SQLException, partly filled.
        configSipProviders = row;
		return row;
	}
	
	@Override
	public String toString() {
        if (configSipProviders == null) return "";
        return configSipProviders.toString();
    }
}
