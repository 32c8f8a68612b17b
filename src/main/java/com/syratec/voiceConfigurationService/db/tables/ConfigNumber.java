/*
 * A row bean that has setters but no getters. Once the mapper fills it, its values can be read
 * only through the toString text, e.g. in log lines.
 */
package com.syratec.voiceConfigurationService.db.tables;

/**
 * One ConfigNumber row, filled by ConfigNumberMysqlRowMapper.
 */
public class ConfigNumber {
	private long numberId;
	private String number;
	private long userId;
	private int intlCode;
	private int countryCode;
	private int areaCode;

	/**
	 * Unset fields keep Java defaults, so a row that was only partly mapped prints 0 or null for
	 * them.
	 */
	public void setNumberId(long numberId) {
		this.numberId = numberId;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setIntlCode(int intlCode) {
		this.intlCode = intlCode;
	}

	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

	public void setAreaCode(int areaCode) {
		this.areaCode = areaCode;
	}

	@Override
	public String toString() {
		return "ConfigNumber [numberId=" + numberId + "][number=" + number + "][userId=" + userId + "][intlCode="
				+ intlCode + "][countryCode=" + countryCode + "][areaCode=" + areaCode + "]";
	}
}
