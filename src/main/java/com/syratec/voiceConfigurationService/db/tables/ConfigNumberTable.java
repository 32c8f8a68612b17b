/*
 * Reads and writes the ConfigNumber table, which ties dialable numbers to users, through a lazily
 * created singleton that hands each statement to DBMysqlManager. The insert first turns the user's
 * uid into its internal userId through ConfigUserTable. Lookups go by numberId, userId or the
 * number itself, and deletes go by numberId or userId.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;
import com.syratec.voiceConfigurationService.db.exception.DBExceptionView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigNumberTable {

	private static final Logger logger = LoggerFactory.getLogger(ConfigNumberTable.class);
	private static volatile ConfigNumberTable configNumberTable = null;

	private ConfigNumberTable() {
	}

	public static ConfigNumberTable instance() {
		if (configNumberTable == null) {
			synchronized (ConfigNumberTable.class) {
				if (configNumberTable == null) {
					configNumberTable = new ConfigNumberTable();
				}
			}
		}
		return configNumberTable;
	}
	
	public int add(String numberId, String number, String userUid, int intlCode, int countryCode, int areaCode) throws DBExceptionView {
		// The uid is resolved before the insert, and whatever getUserId returns is written as
		// userId as it stands.
		long userId = ConfigUserTable.instance().getUserId(userUid);		
		String query = "INSERT INTO ConfigNumber (numberId, number, userId, intlCode, countryCode, areaCode) VALUES (?, ?, ?, ?, ?, ?);";
		Object[] params = new Object[] { numberId, number, userId, intlCode, countryCode, areaCode };
		// Returns the value mysqlExecute reports for the insert.
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}
	
	public ConfigNumber get(String numberId) {
		// LIMIT 1 yields at most one row, which the mapper fills from all its columns.
		String query = "SELECT * FROM ConfigNumber WHERE numberId=? LIMIT 1;";
		Object[] params = new Object[] { numberId };
		RowMapper<ConfigNumber> rowMapper = new ConfigNumberMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}
	
	public List<Long> getNumberIds(String userId) {
		String query = "SELECT numberId FROM ConfigNumber WHERE userId=?;";
		Object[] params = new Object[] { userId };
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();
		List<Long> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		// Callers get null, not an empty list, when the user has no numbers.
		if (list == null || list.isEmpty()) {
			logger.warn("getDomainIds: No matching rows found in DB ");
			return null;
		}

		return list;
	}
	
	/**
	 * Looks up by the dialable number and returns the owner's internal userId as a decimal string.
	 * If the number repeats, only one row counts. Null when no row has the number.
	 */
	public String getUserIdByNumber(String number) {
		String query = "SELECT userId FROM ConfigNumber WHERE number=? LIMIT 1;";
		Object[] params = new Object[] { number };
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();
		Long userId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		
		logger.debug("getUserIdByNumber from DB:" + userId);
		// The id is narrowed with intValue before formatting. A userId of 42 gives "42", and the
		// string matches the stored id only while it fits in an int.
		return userId == null ? null : Integer.toString(userId.intValue());
	}
	
	public String getNumberByNumberId(String numberId) {
		
		String query = "SELECT number FROM ConfigNumber WHERE numberId=? LIMIT 1;";
		Object[] params = new Object[] { numberId };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String number = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		
		logger.debug("getNumberByNumberId from DB:" + number);
		return number;
	}
	
	/**
	 * Removes every number owned by that userId in one statement.
	 */
	public int deleteByUserId(String userId) {
		String query = "DELETE FROM ConfigNumber WHERE userId=?";
		Object[] params = new Object[] { userId };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}
	
	public int delete(String numberId) {
		String query = "DELETE FROM ConfigNumber WHERE numberId=?";
		Object[] params = new Object[] { numberId };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}
}
