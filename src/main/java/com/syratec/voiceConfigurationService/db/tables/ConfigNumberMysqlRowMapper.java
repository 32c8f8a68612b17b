/*
 * Maps one ConfigNumber result-set row into a ConfigNumber object for DBMysqlManager queries. It
 * logs rather than throws when a column cannot be read, and keeps the last mapped row so toString
 * can show it.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigNumberMysqlRowMapper implements RowMapper<ConfigNumber> {

    private static final Logger log = LoggerFactory.getLogger(ConfigNumberMysqlRowMapper.class);
	
    /**
     * Holds the latest row from mapRow, used only by toString, which returns an empty string
     * before any row.
     */
    private ConfigNumber configNumber = null;
	
	@Override
	public ConfigNumber mapRow(ResultSet rs, int rowNum) {
		ConfigNumber row = new ConfigNumber();
		
		try {
			row.setNumberId(rs.getLong("numberId"));
			row.setNumber(rs.getString("number"));
			row.setUserId(rs.getLong("userId"));
			row.setIntlCode(rs.getInt("intlCode"));
			row.setCountryCode(rs.getInt("countryCode"));
			row.setAreaCode(rs.getInt("areaCode"));
			
		} catch (SQLException e) {
			// On SQLException the row is still returned, holding every value set before the
			// failure.
			log.error("Database exception reading a row of ConfigNumber:" + e.getMessage());
		}
			
        configNumber = row;
		return row;
	}
	
	@Override
	public String toString() {
        if (configNumber == null) return "";
        return configNumber.toString();
    }
}
