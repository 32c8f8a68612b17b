package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Returns the first column as an Integer. On an SQLException the error is logged and null is
 * returned.
 */
public class IntMysqlRowMapper implements RowMapper<Integer> {
	private static final Logger log = LoggerFactory.getLogger(IntMysqlRowMapper.class);

	@Override
	public Integer mapRow(ResultSet rs, int rowNum) {
		try {
			return rs.getInt(1);
		} catch (SQLException e) {
			log.error("Database exception reading an int");
		}
		return null;
	}
}
