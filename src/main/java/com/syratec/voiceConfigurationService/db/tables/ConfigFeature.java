/*
 * Data holder for one domain feature row: its id, domainUid, feature name and status.
 * ConfigFeatureMysqlRowMapper fills it from columns of the same names.
 */
package com.syratec.voiceConfigurationService.db.tables;

public class ConfigFeature { 

	private long featureId;
	private String domainUid;
	private String feature;
	private int featureStatus;
	
	public ConfigFeature() {
		featureId = 0;
		domainUid = null; 
		feature = null;
		featureStatus = 0;
	}
	public void setFeatureId(long featureId) {
		this.featureId = featureId;
	}
	public long getFeatureId() {
		return featureId;
	}
	public void setDomainUid(String domainUid) {
		this.domainUid = domainUid;
	}
	public String getDomainUid() {
		return domainUid;
	}
	public void setFeature(String feature) {
		this.feature = feature;
	}
	public String getFeature() {
		return feature;
	}
	public void setFeatureStatus(int featureStatus) {
		this.featureStatus = featureStatus;
	}
	public int getFeatureStatus() {
		return featureStatus;
	}
	/**
	 * Labels the output StateFeature, so log lines for this class carry that name rather than
	 * ConfigFeature.
	 */
	public String toString() {
		return "StateFeature [featureId=" + featureId + "][domainUid=" + domainUid  +
			 "][feature=" +feature + "][featureStatus=" + featureStatus +"]";
	}
}
