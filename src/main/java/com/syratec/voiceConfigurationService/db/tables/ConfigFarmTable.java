/*
 * Reads farm configuration through one shared instance. It finds a farm from a user uid, domain
 * uid or domain id by joining ConfigFarm to ConfigDomain, and ConfigUser where needed, on farmId
 * and domainId. Each lookup selects the explicit column list from getSelectFields and passes it,
 * with a fresh ConfigFarmMysqlRowMapper, to DBMysqlManager. A separate one-row probe checks that
 * the database can be reached.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;
import com.syratec.voiceConfigurationService.db.exception.DBExceptionView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigFarmTable {

    private static volatile ConfigFarmTable configFarmTable = null;
    private static final Logger logger = LoggerFactory.getLogger(ConfigFarmTable.class);
    
    private ConfigFarmTable() {
       logger.debug("Start new config farm ");
    }

    public static ConfigFarmTable instance() {
       if (null == configFarmTable) {
          synchronized(ConfigFarmTable.class) {
             if (null == configFarmTable) {
                configFarmTable = new ConfigFarmTable();
             }
          }
       }
       return configFarmTable;
   }  
    
    /**
     * Builds a comma-separated list of eight columns prefixed by the given alias. For example,
     * getSelectFields("f") gives
     * "f.farmId,f.farmUid,f.region,f.coreVip,f.feVip,f.beVip,f.outboundProxy,f.dataCenter" with no
     * trailing comma, so callers must add a space before FROM. stationRegistrar is not listed, so
     * farms returned by these queries have it set to null.
     */
    public String getSelectFields(String tableName) {
    	return tableName+".farmId," +
		tableName+".farmUid," +
		tableName+".region," +
		tableName+".coreVip," +
		tableName+".feVip," +
		tableName+".beVip," +
		tableName+".outboundProxy," +
		tableName+".dataCenter"; 		
    }
    
	public ConfigFarm getByUserUid(String userUid) {
		String query = "SELECT "+getSelectFields("f") +
				"  FROM ConfigFarm f JOIN ConfigDomain d on f.farmId = d.farmId "
				+ "JOIN ConfigUser u on u.domainId = d.domainId "
				+ "WHERE u.userUid=? LIMIT 1;";
		
		Object[] params = { userUid };		
		
		RowMapper<ConfigFarm> rowMapper  = new ConfigFarmMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	/**
	 * Passes null for parameters because the probe has no ? marks. It reports true whenever the
	 * manager returns a list, even an empty one, and false only on null; any DBExceptionView from
	 * the manager passes through to the caller.
	 */
	public boolean getFarmHeartbeat() throws DBExceptionView {
		String query = "SELECT 1 FROM ConfigFarm LIMIT 1;";
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();
		List<Long> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, true);
		return list != null;
	}
	
	public ConfigFarm getByDomainUid(String domainUid) {
		String query = "SELECT "+getSelectFields("f") +
				" FROM ConfigFarm f JOIN ConfigDomain d on f.farmId = d.farmId "
				+ "WHERE d.domainUid=? LIMIT 1;";
		
		Object[] params = { domainUid };		
		
		RowMapper<ConfigFarm> rowMapper  = new ConfigFarmMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	/**
	 * Takes a boxed Long, which binds as the single query parameter.
	 */
	public ConfigFarm getByDomainId(Long domainid) {
		String query = "SELECT "+getSelectFields("f") +
				" FROM ConfigFarm f JOIN ConfigDomain d on f.farmId = d.farmId "
				+ "WHERE d.domainid=? LIMIT 1;";
		
		Object[] params = { domainid };		
		
		RowMapper<ConfigFarm> rowMapper  = new ConfigFarmMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
}
