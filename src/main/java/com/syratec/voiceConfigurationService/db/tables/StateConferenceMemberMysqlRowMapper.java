package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one StateConferenceMember row by column name. A failed read is logged and the row is
 * returned unfilled.
 */
public class StateConferenceMemberMysqlRowMapper implements RowMapper<StateConferenceMember> {
	private static final Logger log = LoggerFactory.getLogger(StateConferenceMemberMysqlRowMapper.class);

	@Override
	public StateConferenceMember mapRow(ResultSet rs, int rowNum) {
		StateConferenceMember row = new StateConferenceMember();
		try {
			row.setUuid(rs.getString("uuid"));
		} catch (SQLException e) {
			log.error("Database exception reading a row of StateConferenceMember:" + e.getMessage());
		}
		return row;
	}
}
