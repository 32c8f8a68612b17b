package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one StateConference row by column name. A failed column read is logged and the row is
 * returned with the fields read so far.
 */
public class StateConferenceMysqlRowMapper implements RowMapper<StateConference> {
	private static final Logger log = LoggerFactory.getLogger(StateConferenceMysqlRowMapper.class);

	@Override
	public StateConference mapRow(ResultSet rs, int rowNum) {
		StateConference row = new StateConference();
		try {
			row.setConferenceId(rs.getLong("conferenceId"));
			row.setDomainId(rs.getLong("domainId"));
			row.setConferenceUid(rs.getString("conferenceUid"));
			row.setInboundUuid(rs.getString("inboundUuid"));
			row.setOutboundUuid(rs.getString("outboundUuid"));
			row.setIpv4(rs.getInt("ipv4"));
			row.setEventId(rs.getString("eventId"));
		} catch (SQLException e) {
			log.error("Database exception reading a row of StateConference:" + e.getMessage());
		}
		return row;
	}
}
