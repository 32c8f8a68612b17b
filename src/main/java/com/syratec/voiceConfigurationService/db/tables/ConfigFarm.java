/*
 * Data holder for one farm row: farmId, farmUid, region, the coreVip, beVip and feVip strings,
 * outbound proxy, data centre number and station registrar. ConfigFarmMysqlRowMapper fills it from
 * columns of the same names.
 */
package com.syratec.voiceConfigurationService.db.tables;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marks the class as a JAXB root element, so an instance can be written to or read from XML with
 * an element named after the class.
 */
@XmlRootElement
public class ConfigFarm {

	private long farmId;
	private String farmUid;
	private String region;
	private String coreVip;
	private String beVip;
	private String feVip;
	private String outboundProxy;
	private int dataCenter;
	private String stationRegistrar;
	
	/**
	 * Neither constructor sets stationRegistrar, so it stays null until setStationRegistrar is
	 * called.
	 */
	public ConfigFarm () {
		farmId = 0;
		farmUid = null;
		region = null;
		coreVip = null;
		beVip = null;
		feVip = null;
		outboundProxy = null;
		dataCenter = 0;
	}
	
	public ConfigFarm (long farmId, String farmUid, String region, String coreVip, String beVip, String feVip,
			String outboundProxy, int dataCenter) {
		this.farmId = farmId;
		this.farmUid = farmUid;
		this.region = region;
		this.coreVip = coreVip;
		this.beVip = beVip;
		this.feVip = feVip;
		this.outboundProxy = outboundProxy;
		this.dataCenter = dataCenter;
	}
	
	public String getFarmUid() {
		return farmUid;
	}

	public void setFarmUid(String farmUid) {
		this.farmUid = farmUid;
	}

	public void setFarmId(long farmId) {
		this.farmId = farmId;
	}

	public long getFarmId() {
		return farmId;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getRegion() {
		return region;
	}
	
	public void setCoreVip(String cVip) {
		this.coreVip = cVip;
	}

	public String getCoreVip() {
		return coreVip;
	}

	public void setFeVip(String fVip) {
		this.feVip = fVip;
	}

	public String getFeVip() {
		return feVip;
	}

	public void setBeVip(String bVip) {
		this.beVip = bVip;
	}

	public String getBeVip() {
		return beVip;
	}

	public void setOutboundProxy(String proxy) {
		this.outboundProxy = proxy;
	}

	public String getOutboundProxy() {
		return outboundProxy;
	}

	public void setDataCenter(int dataCenter) {
		this.dataCenter = dataCenter;
	}

	public String getStationRegistrar() {
		return stationRegistrar;
	}
	public void setStationRegistrar(String stationRegistrar) {
		this.stationRegistrar = stationRegistrar;
	}
	
	public int getDataCenter() {
		return dataCenter;
	}

	/**
	 * Leaves stationRegistrar out of the printed text, so a registrar value never shows in these
	 * log lines.
	 */
	public String toString() {
		return "ConfigFarm [farmId=" + farmId + "][farmUid=" + farmUid + "][region=" + region + "][coreVip="
				+ coreVip + "][beVip=" + beVip + "][feVip=" + feVip + "][outboundProxy=" + outboundProxy
				+ "][dataCenter=" + dataCenter + "]";
	}
	
}
