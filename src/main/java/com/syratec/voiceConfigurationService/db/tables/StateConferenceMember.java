package com.syratec.voiceConfigurationService.db.tables;

/**
 * One StateConferenceMember row: the channel uuid of a conference member.
 */
public class StateConferenceMember {
	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		return "StateConferenceMember [uuid=" + uuid + "]";
	}
}
