/*
 * Inserts, finds and deletes conference members, keyed by the conference and the member's channel
 * uuid. Each method returns the outcome of one statement run through DBMysqlManager and keeps no
 * state of its own. A member added with add can later be found by uuid with get and removed with
 * delete, given the same conference id.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Singleton that reads and writes StateConferenceMember rows through DBMysqlManager.
 */
public class StateConferenceMemberTable {
	private static final Logger logger = LoggerFactory.getLogger(StateConferenceMemberTable.class);
	private static volatile StateConferenceMemberTable stateConferenceMemberTable = null;

	private StateConferenceMemberTable() {
	}

	/**
	 * Double-checked locking: the field is volatile, so a thread that sees it non-null also sees a
	 * fully built instance. Only the first callers take the lock.
	 */
	public static StateConferenceMemberTable getInstance() {
		if (stateConferenceMemberTable == null) {
			synchronized (StateConferenceMemberTable.class) {
				if (stateConferenceMemberTable == null) {
					stateConferenceMemberTable = new StateConferenceMemberTable();
				}
			}
		}
		return stateConferenceMemberTable;
	}

	/**
	 * confId is the conference's text id (JobsTest stores "conf_1_abc" in conferenceId). The
	 * method returns true only when the insert reports at least one affected row.
	 */
	public boolean add(String confId, String uuid, String id) {
		logger.debug("StateConferenceMemberTable add confId:" + confId + ", uuid:" + uuid + ", id:" + id);
		String query = "INSERT INTO StateConferenceMember (conferenceId, uuid, memberId) VALUES (?, ?, ?);";
		Object[] params = { confId, uuid, id };
		return DBMysqlManager.instance().mysqlExecute(query, params) > 0;
	}

	/**
	 * The newest member row for the uuid, or null when there is none.
	 */
	public StateConferenceMember get(String uuid) {
		// The same uuid can have several rows, for example after moving between conferences.
		// Sorting by rowTime descending with LIMIT 1 picks the most recent one.
		String query = "SELECT * FROM StateConferenceMember WHERE uuid=? ORDER BY rowTime DESC LIMIT 1;";
		Object[] params = { uuid };
		RowMapper<StateConferenceMember> rowMapper = new StateConferenceMemberMysqlRowMapper();
		return DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
	}

	/**
	 * Both keys must match. The method returns false when no row matched, e.g. a member that was
	 * already deleted or one that belongs to another conference.
	 */
	public boolean delete(String confId, String uuid) {
		String query = "DELETE FROM StateConferenceMember WHERE conferenceId=? AND uuid=?";
		Object[] params = { confId, uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params) > 0;
	}
}
