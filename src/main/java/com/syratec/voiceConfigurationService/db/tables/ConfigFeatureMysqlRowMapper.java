/*
 * Maps one JDBC row to a ConfigFeature from four columns read by name, and remembers the result so
 * toString can print it.
 */
package com.syratec.voiceConfigurationService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigFeatureMysqlRowMapper  implements RowMapper<ConfigFeature> {


	private static final Logger log = LoggerFactory.getLogger(ConfigFeatureMysqlRowMapper.class);
	private ConfigFeature feature  = null;

	@Override
	public ConfigFeature mapRow (ResultSet rs, int rowNum) {

		ConfigFeature row = new ConfigFeature();

		try{
			row.setFeatureId(rs.getLong("featureId"));
			row.setDomainUid(rs.getString("domainUid"));
			row.setFeature(rs.getString("feature"));
			row.setFeatureStatus(rs.getInt("featureStatus"));
		} catch (SQLException e) {
			log.error("Database exception reading a row of StateFeature:" + e.getMessage());
			row = null;

		}
		feature = row;
		return row;
	}

	@Override
	public String toString() {
		// Also gives an empty string after a failed row, since the stored result is null in that
		// case.
		if(null == feature)
			return "";
		else
			return feature.toString();
	}	

}
