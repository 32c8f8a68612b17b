/*
 * Turns one row of a JDBC ResultSet into a StateDialog by copying each column by name into the
 * matching setter, for use by callers that take a Spring RowMapper. It also remembers the last row
 * it produced, which its toString prints.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateDialogMysqlRowMapper implements RowMapper<StateDialog> {

	 private static final Logger log = LoggerFactory
			 		.getLogger(StateDialogMysqlRowMapper.class);
	 /**
	  * Overwritten on every mapRow call, so a mapper shared across rows or threads reports only
	  * the most recent result.
	  */
	 private StateDialog stateDialog = null;
	 
	    @Override
	    public StateDialog mapRow(ResultSet rs, int rowNum) {
	    	StateDialog row = new StateDialog();
	    	
			try {
				// The getInt and getLong calls return 0 for SQL NULL, so a missing ipv4, state or
				// providerId reads as 0; getString returns null instead.
				row.setIpv4(rs.getInt("ipv4"));
				row.setHostname(rs.getString("hostname"));
		    	row.setCallId(rs.getString("callId"));
		    	row.setVccCallId(rs.getString("vccCallId"));
		    	row.setUuid(rs.getString("uuid"));
		    	row.setBridgeUuid(rs.getString("bridgeUuid"));
		    	row.setHaUuid(rs.getString("haUuid"));
		    	row.setSipToUser(rs.getString("sipToUser"));
		    	row.setProviderId(rs.getLong("providerId"));
		    	row.setToTag(rs.getString("toTag"));
                row.setFromTag(rs.getString("fromTag"));
		    	row.setState(rs.getInt("state"));
		    	row.setDomainUid(rs.getString("domainUid"));
		    	row.setUserUid(rs.getString("userUid"));
		    	row.setDirection(rs.getInt("direction"));
		    	row.setContact(rs.getString("contact"));
		    	row.setContactHost(rs.getInt("contactHost"));
		    	row.setBridged(rs.getInt("bridged"));
		    	row.setEventId(rs.getString("eventId"));
		    	row.setRegion(rs.getString("region"));
		    	row.setCarrier(rs.getString("carrier"));
			} catch (SQLException e) {
				// A read failure is logged at info level and yields null instead of propagating,
				// so callers receive null for that row.
				log.info("Database exception reading a row of StateDialog:" + e.getMessage());
				row = null;
			}
	    	
	    	this.stateDialog = row;
	    	return row;
	    }
	    
	    @Override
	    public String toString() {
	     if(this.stateDialog == null) {
	    	 return "";
	     } else {
	    	 return this.stateDialog.toString();
	     }
	    }

}
