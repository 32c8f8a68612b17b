/*
 * A bean for one conference row, filled by its row mapper through setters. Only domainId and
 * inboundUuid can be read back through getters; the other fields appear only in toString.
 */
package com.syratec.voiceConfigurationService.db.tables;

/**
 * One StateConference row, filled by StateConferenceMysqlRowMapper. ipv4 holds the address as
 * the signed int Guava's InetAddresses.coerceToInteger gives.
 */
public class StateConference {
	private long conferenceId;
	private long domainId;
	private String conferenceUid;
	private String inboundUuid;
	private String outboundUuid;
	private int ipv4;
	private String eventId;

	public void setConferenceId(long conferenceId) {
		this.conferenceId = conferenceId;
	}

	public long getDomainId() {
		return domainId;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	public void setConferenceUid(String conferenceUid) {
		this.conferenceUid = conferenceUid;
	}

	public String getInboundUuid() {
		return inboundUuid;
	}

	public void setInboundUuid(String inboundUuid) {
		this.inboundUuid = inboundUuid;
	}

	public void setOutboundUuid(String outboundUuid) {
		this.outboundUuid = outboundUuid;
	}

	public void setIpv4(int ipv4) {
		this.ipv4 = ipv4;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	@Override
	public String toString() {
		return "StateConference [conferenceId=" + conferenceId + "][domainId=" + domainId + "][conferenceUid="
				+ conferenceUid + "][inboundUuid=" + inboundUuid + "][outboundUuid=" + outboundUuid + "][ipv4=" + ipv4
				+ "][eventId=" + eventId + "]";
	}
}
