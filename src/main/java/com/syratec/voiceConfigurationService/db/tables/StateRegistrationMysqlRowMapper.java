/*
 * Builds a StateRegistration from the current result-set row for Spring JDBC, reading every column
 * by name. It keeps the last row it mapped so that toString can print it, and gives an empty
 * string before any row is mapped.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateRegistrationMysqlRowMapper implements RowMapper<StateRegistration> {
	private static final Logger log = LoggerFactory.getLogger(StateRegistrationMysqlRowMapper.class);
	private StateRegistration stateRegistration = null;

	@Override
	public StateRegistration mapRow(ResultSet rs, int rowNum) {
		StateRegistration row = new StateRegistration();
		// An SQLException is logged and the row is still returned, with the fields before the
		// failing column set and the rest left at the no-argument constructor's zeros and null.
		try {
			row.setUsername(rs.getLong("username"));
			row.setStationId(rs.getLong("stationId"));

			row.setContact(rs.getString("contact"));
			row.setExpires(rs.getInt("expires"));  
			row.setIp(rs.getInt("ip"));
			row.setPort(rs.getInt("port")); 
			row.setUacip(rs.getInt("uacIp"));
			row.setUacport(rs.getInt("uacPort")); 
		} catch (SQLException e) {
			log.error("Database exception reading a row of StateRegistration:"+e.getMessage());
		}
		// Each mapRow call on the same mapper overwrites this, so only the latest row is kept.
		stateRegistration = row;
		return row;
	}
	
	public String toString() {
		if (stateRegistration==null) return "";
		return stateRegistration.toString();
	}
}
