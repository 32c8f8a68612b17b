package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Returns the first column as a Long. On an SQLException the error is logged and null is
 * returned.
 */
public class LongMysqlRowMapper implements RowMapper<Long> {
	private static final Logger log = LoggerFactory.getLogger(LongMysqlRowMapper.class);

	@Override
	public Long mapRow(ResultSet rs, int rowNum) {
		try {
			return rs.getLong(1);
		} catch (SQLException e) {
			log.error("Database exception reading a long");
		}
		return null;
	}
}
