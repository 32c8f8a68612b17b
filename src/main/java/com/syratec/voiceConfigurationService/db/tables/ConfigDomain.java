/*
 * A mutable bean for one domain. The row mapper creates it empty and then fills it one field at a
 * time through the setters. Any field the mapper never sets stays at 0 or null. Readers such as
 * EnvManager then see only the getters.
 */
package com.syratec.voiceConfigurationService.db.tables;

/**
 * One ConfigDomain row, filled by ConfigDomainMysqlRowMapper.
 */
public class ConfigDomain {
	private long domainId;
	private String domainUid;
	private long farmId;
	private String name;
	private String vccUrl;
	private int status;
	private int language;
	private String timeZone;
	private int type;
	private int referTransfer;

	/**
	 * The empty constructor is what lets a row mapper build the object before it knows any column.
	 * Removing it breaks setter-based filling.
	 */
	public ConfigDomain() {
	}

	public long getDomainId() {
		return domainId;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	public String getDomainUid() {
		return domainUid;
	}

	public void setDomainUid(String domainUid) {
		this.domainUid = domainUid;
	}

	public long getFarmId() {
		return farmId;
	}

	public void setFarmId(long farmId) {
		this.farmId = farmId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This may be null or empty for a domain with no own VCC address. EnvManager.getVccUrl treats
	 * both cases the same and falls back to the farm url from ConfManager.
	 */
	public String getVccUrl() {
		return vccUrl;
	}

	public void setVccUrl(String vccUrl) {
		this.vccUrl = vccUrl;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getReferTransfer() {
		return referTransfer;
	}

	public void setReferTransfer(int referTransfer) {
		this.referTransfer = referTransfer;
	}

	/**
	 * Prints all ten fields, so a logged domain shows both its numeric domainId and its text
	 * domainUid side by side.
	 */
	@Override
	public String toString() {
		return "ConfigDomain [domainId=" + domainId + "][domainUid=" + domainUid + "][farmId=" + farmId + "][name=" + name
				+ "][vccUrl=" + vccUrl + "][status=" + status + "][language=" + language + "][timeZone=" + timeZone
				+ "][type=" + type + "][referTransfer=" + referTransfer + "]";
	}
}
