/*
 * Plain data holder for one codec profile row: its numeric id, uid, a flag, the codecs text, ptime
 * and ptype. ConfigCodecProfilesMysqlRowMapper fills it from columns of the same names.
 */
package com.syratec.voiceConfigurationService.db.tables;

public class ConfigCodecProfiles {
	private long codecId;
	private String codecUid;
	private int flag;
	private String codecs;
	private int ptime;
	private int ptype;
	
	/**
	 * Gives the state a mapper starts from, with zero numbers and null strings, so any column it
	 * fails to read keeps these values.
	 */
	public ConfigCodecProfiles() {
		codecId = 0;
		codecUid = null;
		flag = 0;
		codecs = null;
		ptime = 0;
		ptype = 0;
	}
	public ConfigCodecProfiles(long codecId, String codecUid, int flag, String codecs, int ptime, int ptype) {
		this.codecId = codecId;
		this.codecUid = codecUid;
		this.flag = flag;
		this.codecs = codecs;
		this.ptime = ptime;
		this.ptype = ptype;
	}
	public long getCodecId() {
		return codecId;
	}
	public void setCodecId(long codecId) {
		this.codecId = codecId;
	}
	public String getCodecUid() {
		return codecUid;
	}
	public void setCodecUid(String codecUid) {
		this.codecUid = codecUid;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getCodecs() {
		return codecs;
	}
	public void setCodecs(String codecs) {
		this.codecs = codecs;
	}
	public int getPtime() {
		return ptime;
	}
	public void setPtime(int ptime) {
		this.ptime = ptime;
	}
	public int getPtype() {
		return ptype;
	}
	public void setPtype(int ptype) {
		this.ptype = ptype;
	}
	/**
	 * Prints every field as a bracketed name=value pair, so a null uid or codecs shows as the text
	 * null.
	 */
	@Override
	public String toString() {
		return "ConfigCodecProfiles [codecId=" + codecId + "][codecUid=" + codecUid + "][flag=" + flag + "][codecs="
				+ codecs + "][ptime=" + ptime + "][ptype=" + ptype + "]";
	}
}
