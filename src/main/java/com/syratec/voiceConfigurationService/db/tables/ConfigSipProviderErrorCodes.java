/*
 * Plain value object for one ConfigSipProviderErrorCodes row: a SIP response code, its result
 * string and the numeric id of the provider it belongs to.
 */
package com.syratec.voiceConfigurationService.db.tables;

public class ConfigSipProviderErrorCodes {
	private long errorCodeId;
	private int sipCode;
	/**
	 * Internal providerId of ConfigSipProviders, filled at insert time by looking up the
	 * provider's uid.
	 */
	private long providerId;
	private String resultString;
	
	public ConfigSipProviderErrorCodes() {
		errorCodeId = 0;
		sipCode = 0;
		resultString = null;
		providerId = 0;
	}
	
	/**
	 * The parameters put resultString before providerId, unlike the field order, so positional
	 * callers must follow the parameter list.
	 */
	public ConfigSipProviderErrorCodes(long errorCodeId, int sipCode, String resultString, long providerId) {
		
		this.errorCodeId = errorCodeId;
		this.sipCode = sipCode;
		this.resultString = resultString;
		this.providerId = providerId;
	}

	public void setErrorCodeId(long errorCodeId) {
		this.errorCodeId = errorCodeId;
	}
	
	public long getErrorCodeId() {
		return errorCodeId;
	}
	
	public void setSipCode(int sipCode) {
		this.sipCode = sipCode;
	}
	
	public int getSipCode() {
		return sipCode;
	}

	public String getResultString() {
		return resultString;
	}

	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}
	
	public long getProviderId() {
		return providerId;
	}
	
	@Override
	public String toString() {

		return "ConfigSipProviderErrorCodes [errorCodeId=" + errorCodeId + "][sipCode=" + sipCode + "]"
				  + "[resultString=" + resultString + "][providerId=" + providerId + "]";
	}

}
