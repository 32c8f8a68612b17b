/*
 * Maps one JDBC result row to a ConfigDomain by reading ten columns by name, and remembers the
 * last row built so toString can print it. ConfigDomainTable creates one of these for each domain
 * lookup.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigDomainMysqlRowMapper implements RowMapper<ConfigDomain> {

	private static final Logger logger = LoggerFactory.getLogger(ConfigDomainMysqlRowMapper.class);
	/**
	 * Last mapped row; null until mapRow has run.
	 */
	private  ConfigDomain configDomain = null;
	
	@Override
	public ConfigDomain mapRow(ResultSet rs, int rowNum) {
		ConfigDomain row = new ConfigDomain();
	    try{
	    	row.setDomainId(rs.getLong("domainId"));
			row.setDomainUid(rs.getString("domainUid"));
			row.setFarmId(rs.getLong("farmId"));
			row.setName(rs.getString("name"));
			row.setVccUrl(rs.getString("vccUrl"));
			row.setStatus(rs.getInt("status"));
			row.setLanguage(rs.getInt("language"));
			row.setTimeZone(rs.getString("timeZone"));
			row.setType(rs.getInt("type"));
			row.setReferTransfer(rs.getInt("referTransfer"));
	    } catch (SQLException e) {
	    	logger.error("The database exception reading a row of ConfigDomain [" 
                                                             + e.getMessage() + "] ");
	    }

		configDomain = row;
	    return row;
	}
	
	@Override
	public String toString() {
		// Gives an empty string before any row has been mapped.
		if(null == configDomain) {
			return "";
		} 
		return configDomain.toString();
	}
}
