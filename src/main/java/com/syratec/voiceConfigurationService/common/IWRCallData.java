/*
 * Holds the seven call values that are set together at construction and can't be changed
 * afterwards. toString prints each value in its own bracket for log lines.
 */
package com.syratec.voiceConfigurationService.common;

/**
 * The call data added to a CHANNEL_ANSWER event. The getters make it a JSON object in the event
 * sent to VCC.
 */
public class IWRCallData {
	private final String sipToTag;
	private final String sipFromTag;
	private final String contactHost;
	private final String domainUid;
	private final String uuid;
	private final String sipToUser;
	private final String region;

	/**
	 * Every argument is a String, so swapping two of them still compiles and silently puts the
	 * wrong value under the wrong key. Keep callers in the same order as the parameter list.
	 */
	public IWRCallData(String sipToTag, String sipFromTag, String contactHost, String domainUid, String uuid,
			String sipToUser, String region) {
		this.sipToTag = sipToTag;
		this.sipFromTag = sipFromTag;
		this.contactHost = contactHost;
		this.domainUid = domainUid;
		this.uuid = uuid;
		this.sipToUser = sipToUser;
		this.region = region;
	}

	/**
	 * The getter name sets the JSON key. Renaming it changes the "sipToTag" key that the answer
	 * event's call_data carries, which job 8 of JobsTest reads.
	 */
	public String getSipToTag() {
		return sipToTag;
	}

	public String getSipFromTag() {
		return sipFromTag;
	}

	public String getContactHost() {
		return contactHost;
	}

	public String getDomainUid() {
		return domainUid;
	}

	public String getUuid() {
		return uuid;
	}

	public String getSipToUser() {
		return sipToUser;
	}

	public String getRegion() {
		return region;
	}

	@Override
	public String toString() {
		return "IWRCallData [sipToTag=" + sipToTag + "][sipFromTag=" + sipFromTag + "][contactHost=" + contactHost
				+ "][domainUid=" + domainUid + "][uuid=" + uuid + "][sipToUser=" + sipToUser + "][region=" + region + "]";
	}
}
