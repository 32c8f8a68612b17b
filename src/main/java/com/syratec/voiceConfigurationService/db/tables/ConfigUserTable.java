package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Singleton for ConfigUser queries.
 */
public class ConfigUserTable {
	private static final Logger logger = LoggerFactory.getLogger(ConfigUserTable.class);
	private static volatile ConfigUserTable configUserTable = null;

	private ConfigUserTable() {
	}

	public static ConfigUserTable instance() {
		if (configUserTable == null) {
			synchronized (ConfigUserTable.class) {
				if (configUserTable == null) {
					configUserTable = new ConfigUserTable();
				}
			}
		}
		return configUserTable;
	}

	/**
	 * The user who owns the dialable number, or null when no user does.
	 */
	public ConfigUser getUserByNumber(String number) {
		String query = "SELECT u.userUid, u.domainId FROM ConfigUser u JOIN ConfigNumber n ON n.userId = u.userId WHERE n.number=? LIMIT 1;";
		Object[] params = { number };
		RowMapper<ConfigUser> rowMapper = (rs, rowNum) -> new ConfigUser(rs.getString("userUid"), rs.getLong("domainId"));
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	/**
	 * The internal userId of the user uid, or 0 when there is no such user.
	 */
	public long getUserId(String userUid) {
		String query = "SELECT userId FROM ConfigUser WHERE userUid=? LIMIT 1;";
		Object[] params = { userUid };
		Long userId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, new LongMysqlRowMapper());
		logger.debug("getUserId from DB:" + userId);
		return userId == null ? 0 : userId;
	}
}
