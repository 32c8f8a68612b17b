/*
 * Holds the state of one SIP dialog as an in-memory record, with a getter and a setter for each
 * field. It is filled either by the string-taking constructor, which parses its text arguments
 * into the stored types, or field by field through the setters, as StateDialogMysqlRowMapper does
 * from a database row. The address is kept as a packed IPv4 integer, and toString gives a
 * bracketed one-line dump for logging.
 */
package com.syratec.voiceConfigurationService.db.tables;

import com.syratec.voiceConfigurationService.manager.BEManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

public class StateDialog {
	private long stationId;
	/**
	 * IPv4 address packed into a signed int by Guava InetAddresses; 0 stands for no address.
	 */
	private int ipv4;
	private String hostname;
	private String uuid;
	private String bridge_uuid;
	private String callId;
	private String vccCallId;
	private String sipToUser;
	private String toTag;
	private String fromTag;
	private long providerId;
	private int state;
	private String domainUid;
	private String userUid;
	private String eventId;
	private int direction;
	private String contact;
	private int contactHost;
	private int bridged;
	private String haUuid;
	private String region;
	private String carrier;

	/**
	 * Fields not assigned here (stationId, userUid, eventId) keep the Java defaults of 0 or null,
	 * so the result matches an all-default object.
	 */
	public StateDialog() {
		this.ipv4 = 0;
		this.hostname = null;
		this.callId = null;
		this.vccCallId = null;
		this.uuid = null;
		this.bridge_uuid = null;
		this.sipToUser = null;
		this.toTag = null;
		this.fromTag = null;
		this.providerId = 0L;
		this.state = 0;
		this.direction = 0;
		this.contact = null;
		this.contactHost = 0;
		this.bridged = 0;
		this.haUuid = null;
		this.domainUid = null;
		this.region = null;
		this.carrier = null;
	}

	public StateDialog(String ipv4, String hostname, String call_id,
			String vccCallId, String uuid, String bridge_uuid, String haUuid,
			String sip_to_user, String toTag, String fromTag, String state,
			String domainUid, String userUid, String eventId, String direction,
			String contact, String region, String carrier) {

		// Left at 0 when ipv4 is null or empty. A string that is not an IP literal makes
		// InetAddresses.forString throw IllegalArgumentException, and the object is not built.
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			this.ipv4 = InetAddresses.coerceToInteger(addr);
		}

		this.hostname = hostname;
		this.callId = call_id;
		this.vccCallId = vccCallId;
		this.uuid = uuid;
		this.bridge_uuid = bridge_uuid;
		// Stores the value as returned by BEManager.convertPlus, whereas setSipToUser stores its
		// argument unchanged, so the two paths can hold different forms of the same user.
		this.sipToUser = BEManager.instance().convertPlus(sip_to_user);
		this.toTag = toTag;
		this.fromTag = fromTag;
		// The state and direction arguments must be decimal integer strings: null or text such as
		// "early" throws NumberFormatException, while "2" stores 2.
		this.state = Integer.parseInt(state);
		this.domainUid = domainUid;
		this.direction = Integer.parseInt(direction);
		this.contact = contact;
		// A new dialog starts unbridged. The providerId, contactHost and stationId fields are not
		// arguments and stay 0 until their setters are called.
		this.bridged = 0;
		this.haUuid = haUuid;
		this.userUid = userUid;
		this.eventId = eventId;
		this.region = region;
		this.carrier = carrier;
	}

	public void setBridged(int bridged) {
		this.bridged = bridged;
	}

	public int getBridged() {
		return bridged;
	}

	public void setStationId(long stationId) {
		this.stationId = stationId;
	}

	public long getStationId() {
		return this.stationId;
	}

	public void setIpv4(int ipv4) {
		this.ipv4 = ipv4;
	}

	public int getIpv4() {
		return ipv4;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getHostname() {
		return hostname;
	}

	public void setCallId(String call_id) {
		this.callId = call_id;
	}

	public String getCallId() {
		return this.callId;
	}

	public void setVccCallId(String vccCallId) {
		this.vccCallId = vccCallId;
	}

	public String getVccCallId() {
		return this.vccCallId;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContact() {
		return contact;
	}

	public void setContactHost(int contactHost) {
		this.contactHost = contactHost;
	}

	public int getContactHost() {
		return contactHost;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getBridgeUuid() {
		return this.bridge_uuid;
	}

	public void setBridgeUuid(String bridge_uuid) {
		this.bridge_uuid = bridge_uuid;
	}

	public String getUuid() {
		return this.uuid;
	}

	public void setSipToUser(String sip_to_user) {
		this.sipToUser = sip_to_user;
	}

	public String getSipToUser() {
		return sipToUser;
	}

	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}

	public long getProviderId() {
		return providerId;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public String getDomainUid() {
		return domainUid;
	}

	public void setDomainUid(String domainUid) {
		this.domainUid = domainUid;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}

	public void setHaUuid(String haUuid) {
		this.haUuid = haUuid;
	}

	public String getHaUuid() {
		return this.haUuid;
	}

	public void setUserUid(String userUid) {
		this.userUid = userUid;
	}

	public String getUserUid() {
		return userUid;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return this.eventId;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getRegion() {
		return region;
	}

	public String getToTag() {
		return toTag;
	}

	public void setToTag(String sip_to_tag) {
		this.toTag = sip_to_tag;
	}

	public String getFromTag() {
		return fromTag;
	}

	public void setFromTag(String sip_from_tag) {
		this.fromTag = sip_from_tag;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	@Override
	public String toString() {
		// Leaves out userUid, eventId and haUuid, so those fields do not appear in log lines built
		// from this string.
		return "StateDialog [StationId=" + stationId + "][ipv4=" + ipv4
				+ "][hostname=" + hostname + "][uuid=" + uuid
				+ "][bridge_uuid=" + bridge_uuid + "][callId=" + callId
				+ "][vccCallId=" + vccCallId + "][sipToUser=" + sipToUser
				+ "][providerId=" + providerId + "][domainUid=" + domainUid
				+ "][state=" + state + "][direction=" + direction + "][region="
				+ region + "][toTag=" + toTag + "][fromTag=" + fromTag + "][contact="
				+ contact + "][contactHost=" + contactHost + "][bridged="
				+ bridged + "][carrier=" + carrier + "]";
	}

}
