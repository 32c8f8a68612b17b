/*
 * An immutable pair that ConfigUserTable.getUserByNumber builds from the joined ConfigUser and
 * ConfigNumber row.
 */
package com.syratec.voiceConfigurationService.db.tables;

/**
 * The uid and domain of one ConfigUser row.
 */
public class ConfigUser {
	private String userUid;
	private long domainId;

	public ConfigUser(String userUid, long domainId) {
		this.userUid = userUid;
		this.domainId = domainId;
	}

	public String getUserUid() {
		return userUid;
	}

	public long getDomainId() {
		return domainId;
	}

	@Override
	public String toString() {
		return "ConfigUser [userUid=" + userUid + "][domainId=" + domainId + "]";
	}
}
