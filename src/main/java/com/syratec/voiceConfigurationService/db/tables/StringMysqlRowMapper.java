/*
 * Maps a row to the text in its first column for Spring JDBC; an SQLException is logged and null
 * is returned.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StringMysqlRowMapper implements RowMapper<String> {
	private static final Logger log = LoggerFactory.getLogger(StringMysqlRowMapper.class);
	private String value = null;

	@Override
	public String mapRow(ResultSet rs, int rowNum) {
		String response = null;
		try {
			// Read by position, so the first selected column is returned whatever its name.
			response = rs.getString(1);
		} catch (SQLException e) {
			log.error("Database exception reading a string");
		}
		return response;
	}
	
	public String toString() {
		if (value==null) return "";
		return value;
	}
}
