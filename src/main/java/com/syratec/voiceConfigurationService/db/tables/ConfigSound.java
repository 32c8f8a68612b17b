/*
 * Plain value object for a sound entry: its numeric id, the owning domain's id, a uid, a path and
 * an integer type.
 */
package com.syratec.voiceConfigurationService.db.tables;

public class ConfigSound {
	private long soundId;
	private long domainId;
	private String soundUid;
	private String path;	
	private int type;
	
	/**
	 * The no-argument constructor leaves soundUid at its Java default of null and sets the numbers
	 * to zero.
	 */
	public ConfigSound() {
		soundId = 0;
		domainId = 0;
		path = null;
		type = 0;
	}
	
	public ConfigSound(long soundId, long domainId, String soundUid, String path, int type) {
		
		this.soundId = soundId;
		this.domainId = domainId;
		this.soundUid = soundUid;
		this.path = path;
		this.type = type;
	}
	
	public long getSoundId() {
		return soundId;
	}
	
	public void setSoundId(long soundId) {
		this.soundId = soundId;
	}
	
	public long getDomainId() {
		return domainId;
	}
	
	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}
	
	public String getSoundUid() {
		return soundUid;
	}
	
	public void setSoundUid(String soundUid) {
		this.soundUid = soundUid;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public String toString() {

		// Output from this method is labelled ConfigUser, with soundId printed under userId and
		// soundUid under userUid.
		return "ConfigUser [userId=" + soundId + "][domainId=" + domainId + "][userUid=" + soundUid + "][path=" + path + "]"
				+ "[type=" + type + "]";
	}

}
