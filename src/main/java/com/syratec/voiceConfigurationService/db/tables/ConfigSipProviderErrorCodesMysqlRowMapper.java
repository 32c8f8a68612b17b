/*
 * Maps a ConfigSipProviderErrorCodes result-set row to its value object column by column. It logs
 * a read failure instead of throwing and remembers the last row for toString.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSipProviderErrorCodesMysqlRowMapper implements RowMapper<ConfigSipProviderErrorCodes> {

    private static final Logger log = LoggerFactory.getLogger(ConfigSipProviderErrorCodesMysqlRowMapper.class);
	
    /**
     * Package-private holder of the latest mapped row; toString gives an empty string until mapRow
     * has run.
     */
    ConfigSipProviderErrorCodes configSipProviderErrorCodes = null;
	
	@Override
	public ConfigSipProviderErrorCodes mapRow(ResultSet rs, int rowNum) {
		ConfigSipProviderErrorCodes row = new ConfigSipProviderErrorCodes();
		
		try {
			row.setErrorCodeId(rs.getLong("errorCodeId"));
			row.setSipCode(rs.getInt("sipCode"));
			row.setResultString(rs.getString("resultString"));
			row.setProviderId(rs.getLong("providerId"));
		} catch (SQLException e) {
			// The row is still returned after a failure, holding the columns read before it.
			log.error("Database exception reading a row of ConfigSipProviders:" + e.getMessage()); //NOSONAR
		}			
        configSipProviderErrorCodes = row;
		return row;
	}
	
	@Override
	public String toString() {
        if (configSipProviderErrorCodes == null) return "";
        return configSipProviderErrorCodes.toString();
    }
}
