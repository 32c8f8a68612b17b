package com.syratec.voiceConfigurationService.db.tables;

public class ConfigSipProviders {
	private long providerId;
	private String providerUid;
	private String name;
	private long flags;
	private String fromUser;
	private String fromDomain;
	private String toDomain;
	/**
	 * Internal id from ConfigCodecProfiles; the insert stores it by looking up a codec uid.
	 */
	private long codecId;
	private long inboundDelay;
	
	/**
	 * Defaults are zero for numbers and null for strings.
	 */
	public ConfigSipProviders() {
		providerId = 0;
		providerUid = null;
		name = null;
		flags = 0;
		fromUser = null;
		fromDomain = null;
		toDomain = null;
		codecId = 0;
		inboundDelay = 0;
	}
	
	/**
	 * Arguments follow the field order, from providerId first to inboundDelay last.
	 */
	public ConfigSipProviders(long providerId, String providerUid, String name, long flags, String fromUser, String fromDomain, String toDomain, long codecId, long inboundDelay) {
		
		this.providerId = providerId;
		this.providerUid = providerUid;
		this.name = name;
		this.flags = flags;
		this.fromUser = fromUser;
		this.fromDomain = fromDomain;
		this.toDomain = toDomain;
		this.codecId = codecId;
		this.inboundDelay = inboundDelay;
	}
	
	public long getProviderId() {
		return providerId;
	}

	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}
	
	public String getProviderUid() {
		return providerUid;
	}

	public void setProviderUid(String providerUid) {
		this.providerUid = providerUid;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public long getFlags() {
		return flags;
	}
	
	public void setFlags(long flags) {
		this.flags = flags;
	}

	
	public long getCodecId() {
		return codecId;
	}
	
	public void setCodecId(long codecId) {
		this.codecId = codecId;
	}
	
	public long getInboundDelay() {
		return inboundDelay;
	}
	
	public void setInboundDelay(long inboundDelay) {
		this.inboundDelay = inboundDelay;
	}
	
	public String getFromUser() {
		return fromUser;
	}
	
	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}
	
	public String getFromDomain() {
		return fromDomain;
	}
	
	public void setFromDomain(String fromDomain) {
		this.fromDomain = fromDomain;
	}
	
	public String getToDomain() {
		return toDomain;
	}
	
	public void setToDomain(String toDomain) {
		this.toDomain = toDomain;
	}
	
	@Override
	public String toString() {

		return "ConfigSipProviders [providerId=" + providerId + "][providerUid=" + providerUid + "][name=" + name + "]" + "[flags="
				+ flags + "][fromUser=" + fromUser + "][fromDomain=" + fromDomain + "]" + "[toDomain=" + toDomain + "][codecId=" + codecId + "] "
				+ "[inboundDelay=" + inboundDelay + "]";
	}
}
