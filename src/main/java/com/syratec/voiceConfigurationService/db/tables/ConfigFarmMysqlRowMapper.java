/*
 * Maps one JDBC result row to a ConfigFarm by reading columns by name and keeps the last row for
 * toString. It reads stationRegistrar only when the result set has that column, because
 * ConfigFarmTable's select list leaves it out.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigFarmMysqlRowMapper implements RowMapper<ConfigFarm> {

	private static final Logger log = LoggerFactory.getLogger(ConfigFarmMysqlRowMapper.class);
	private ConfigFarm configFarm = null;
	
	@Override
	public ConfigFarm mapRow (ResultSet rs, int rowNum) {

		ConfigFarm row = new ConfigFarm();

		try{
			row.setFarmId(rs.getLong("farmId"));
			row.setFarmUid(rs.getString("farmUid"));
			row.setRegion(rs.getString("region"));
			row.setCoreVip(rs.getString("coreVip"));
			row.setBeVip(rs.getString("beVip"));
			row.setFeVip(rs.getString("feVip"));
			row.setOutboundProxy(rs.getString("outboundProxy"));
			row.setDataCenter(rs.getInt("dataCenter"));
			// Probing first lets a query without this column map cleanly to null, instead of
			// reaching the catch block and logging an error.
			row.setStationRegistrar(IsStationRegistrarExists(rs) ? rs.getString("stationRegistrar") : null);
		}
		catch(SQLException e) {
			log.error("Database exception reading a row of ConfigFarm ["+ e.getMessage() +"] ");
		}
		configFarm = row;
		return row;
	}

	@Override
	public String toString() {
		if(null == configFarm ) {
			return "";
		} 
		return configFarm.toString();
	}

	/**
	 * Detects the column by trying to read it, so any SQLException at this point is taken to mean
	 * the column is absent.
	 */
	private boolean IsStationRegistrarExists(ResultSet rs) {
		 boolean result = false;
		 try {
			 rs.getString("stationRegistrar");
			 result = true;
		 } catch(SQLException e) {
			 // column not present in this result set
		 }
		 return result;
	 }
}
