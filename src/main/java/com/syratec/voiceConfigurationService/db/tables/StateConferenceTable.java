/*
 * Writes and reads rows of the StateConference table through the shared DBMysqlManager, using one
 * lazily created instance obtained from getInstance. Writers take dotted IPv4 strings and store
 * them as a signed 32-bit integer, and they resolve a domainUid to its domainId inside the INSERT
 * itself. Updates and deletes match on conferenceUid and report false when the database call
 * returns 0. Lookups read the newest row by rowTime through StateConferenceMysqlRowMapper and
 * return null when nothing matches, while getMembers reads StateConferenceMember rows through
 * StateConferenceMemberMysqlRowMapper.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.db.DBMysqlManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateConferenceTable {
	private static final Logger logger = LoggerFactory
			.getLogger(StateConferenceTable.class);

	/**
	 * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
	 * constructed object, not just a published reference.
	 */
	private static volatile StateConferenceTable stateConferenceTable = null;

	private StateConferenceTable() {
	}

	public static StateConferenceTable getInstance() {
		// Double-checked locking: the unlocked test skips the monitor once the instance exists,
		// and the second test inside the lock stops two threads that both saw null from each
		// creating one.
		if (stateConferenceTable == null) {
			synchronized (StateConferenceTable.class) {
				if (stateConferenceTable == null) {
					stateConferenceTable = new StateConferenceTable();
				}
			}
		}
		return stateConferenceTable;

	}

	/* Add a row to the Conference Table */
	public long add(String domainUid, String conferenceUid, String uuid,
			String ipv4) {

		// Both keys are required, and a missing domainUid or conferenceUid returns 0 without
		// touching the database. The uuid and ipv4 values are optional and only choose which
		// columns are written.
		if (domainUid == null || domainUid.isEmpty() || conferenceUid == null
				|| conferenceUid.isEmpty()) {
			return 0;
		}

		logger.debug("StateConferenceTable add domainId:" + domainUid
				+ ", StateConferenceTable add uuid:" + uuid
				+ ", StateConferenceTable add conferenceUid:" + conferenceUid
				+ ", StateConferenceTable add ipv4:" + ipv4);

		String query = null;
		// Sized for the widest of the four INSERT forms; i counts how many slots the chosen form
		// fills.
		Object[] params = new Object[4];
		int ip = 0;
		int i = 0;

		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		if (uuid != null && !uuid.isEmpty()) {
			if (ip != 0) {
				// The subselect turns domainUid into the ConfigDomain key. Params are filled in
				// placeholder order, so any reordering must change the SQL and the params
				// together.
				query = "INSERT INTO StateConference (domainId, conferenceUid, inboundUuid, ipv4) "
						+ "VALUES ((SELECT domainId FROM ConfigDomain where domainUid=?),?, ?, ?);";

				params[i++] = domainUid;
				params[i++] = conferenceUid;
				params[i++] = uuid;
				params[i++] = ip;
			} else {
				query = "INSERT INTO StateConference (domainId, conferenceUid, inboundUuid) "
						+ "VALUES ((SELECT domainId FROM ConfigDomain where domainUid=?),?, ?);";

				params[i++] = domainUid;
				params[i++] = conferenceUid;
				params[i++] = uuid;
			}
		} else {
			if (ip != 0) {
				query = "INSERT INTO StateConference (domainId, conferenceUid, ipv4) "
						+ "VALUES ((SELECT domainId FROM ConfigDomain where domainUid=?),?, ?);";

				params[i++] = domainUid;
				params[i++] = conferenceUid;
				params[i++] = ip;
			} else {
				query = "INSERT INTO StateConference (domainId, conferenceUid) "
						+ "VALUES ((SELECT domainId FROM ConfigDomain where domainUid=?),?);";

				params[i++] = domainUid;
				params[i++] = conferenceUid;
			}
		}

		// Trims params to the i values actually set so the count matches the placeholders; with
		// only the two keys given, final_params holds just domainUid and conferenceUid.
		Object[] final_params = new Object[i];
		System.arraycopy(params, 0, final_params, 0, i);
		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}

	public boolean update(String conferenceUid, String uuid, String ipv4,
			String eventId) {
		// All of conferenceUid, uuid and ipv4 must be present, but eventId is not checked and is
		// passed through as given.
		if (ipv4 == null || ipv4.isEmpty() || uuid == null || uuid.isEmpty()
				|| conferenceUid == null || conferenceUid.isEmpty()) {
			return false;
		}
		InetAddress addr = InetAddresses.forString(ipv4);
		int ip = InetAddresses.coerceToInteger(addr);
		// Every row with this conferenceUid is updated, not only the newest one that the getters
		// return.
		String query = "UPDATE StateConference SET outboundUuid=?, ipv4=?, eventId=? WHERE conferenceUid=?";
		Object[] params = { uuid, ip, eventId, conferenceUid };
		long res = DBMysqlManager.instance().mysqlExecute(query, params);

		// A result of 0 from mysqlExecute is reported as false, and any other value as true.
		if (res == 0)
			return false;
		return true;
	}

	/**
	 * Needs conferenceUid, uuid and ipv4, and returns false without a query if any is missing.
	 */
	public boolean updateInboundUuid(String conferenceUid, String uuid,
			String ipv4) {
		if (ipv4 == null || ipv4.isEmpty() || uuid == null || uuid.isEmpty() || conferenceUid == null
				|| conferenceUid.isEmpty()) {
			return false;
		}
		InetAddress addr = InetAddresses.forString(ipv4);
		int ip = InetAddresses.coerceToInteger(addr);
		// Writes the uuid into inboundUuid, whereas update writes its uuid into outboundUuid.
		String query = "UPDATE StateConference SET ipv4=?,inboundUuid=? WHERE conferenceUid=?";
		Object[] params = { ip, uuid, conferenceUid };
		long res = DBMysqlManager.instance().mysqlExecute(query, params);

		if (res == 0)
			return false;
		return true;
	}

	public boolean updateIpv4(String conferenceUid, String ipv4) {
		if (ipv4 == null || ipv4.isEmpty() || conferenceUid == null
				|| conferenceUid.isEmpty()) {
			return false;
		}
		InetAddress addr = InetAddresses.forString(ipv4);
		int ip = InetAddresses.coerceToInteger(addr);
		String query = "UPDATE StateConference SET ipv4=? WHERE conferenceUid=?";
		Object[] params = { ip, conferenceUid };
		long res = DBMysqlManager.instance().mysqlExecute(query, params);

		if (res == 0)
			return false;
		return true;
	}

	public boolean delete(String conferenceUid) {
		// Unlike the update methods, no argument check is made here; conferenceUid goes into the
		// query as given.
		String query = "DELETE FROM StateConference WHERE conferenceUid=?";
		Object[] params = { conferenceUid };
		long res = DBMysqlManager.instance().mysqlExecute(query, params);
		if (res == 0)
			return false;
		return true;
	}

	public StateConference getByConferenceUid(String conferenceUid) {
		// Several rows may share a conferenceUid; ordering by rowTime descending and limiting to
		// one returns the most recently written row.
		String query = "SELECT * FROM StateConference WHERE conferenceUid=? order by rowTime DESC LIMIT 1;";
		Object[] params = { conferenceUid };
		RowMapper<StateConference> rowMapper = new StateConferenceMysqlRowMapper();
		StateConference row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);
		if (row == null) {
			logger.warn("get: No conference found in DB for the name:"
					+ conferenceUid);
			return null;
		}

		return row;
	}

	public StateConference getById(String confId) {
		// Matches on the conferenceId column rather than conferenceUid, again keeping only the
		// newest row.
		String query = "SELECT * FROM StateConference WHERE conferenceId=? order by rowTime DESC LIMIT 1;";
		Object[] params = { confId };
		RowMapper<StateConference> rowMapper = new StateConferenceMysqlRowMapper();
		StateConference row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);
		if (row == null) {
			logger.warn("get: No conference found in DB for the ID:" + confId);
			return null;
		}

		return row;
	}

	public List<StateConferenceMember> getMembers(String confId) {
		String query = "SELECT * FROM StateConferenceMember WHERE conferenceId=?";
		Object[] params = { confId };
		RowMapper<StateConferenceMember> rowMapper = new StateConferenceMemberMysqlRowMapper();
		List<StateConferenceMember> list = DBMysqlManager.instance()
				.mysqlExecSelectMultiRows(query, params, rowMapper, true);
		// An empty result is turned into null, so callers must test for null rather than for an
		// empty list.
		if (list == null || list.isEmpty()) {
			logger.warn("getMembers: No matching rows found in DB ");
			return null;
		}

		return list;
	}
	
	public StateConference getByUid(String confUid) {
		// Runs the same query as getByConferenceUid.
		String query = "SELECT * FROM StateConference WHERE conferenceUid=? order by rowTime DESC LIMIT 1;";
		Object[] params = { confUid };
		RowMapper<StateConference> rowMapper = new StateConferenceMysqlRowMapper();
		StateConference row = DBMysqlManager.instance()
				.mysqlExecSelectOneRow(query, params, rowMapper);
		if (row == null) {
			logger.warn("get: No conference found in DB for the ID:" + confUid);
			return null;
		}

		return row;
	}
}
