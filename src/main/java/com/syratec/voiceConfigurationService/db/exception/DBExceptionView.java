/*
 * Checked exception that carries an HTTP status code, an HTTP message and a separate error message
 * for a failed database operation. Each value can be read and replaced through its own getter and
 * setter.
 */
package com.syratec.voiceConfigurationService.db.exception;

public class DBExceptionView extends Exception {
	private static final long serialVersionUID = 1L;
	private int httpErrorCode;
	private String httpErrorMessage;
	private String errorMessage;
	
	public DBExceptionView (){
		
	}
	public DBExceptionView (String message){
		super(message);
	}
	/**
	 * Stores the three values only in its own fields and passes nothing to Exception, so
	 * getMessage() returns null. The other constructors leave the code at 0 and both messages
	 * null.
	 */
	public DBExceptionView (int httpErrorCode, String httpErrorMessage, String errorMessage) {
		this.httpErrorCode = httpErrorCode;
		this.httpErrorMessage = httpErrorMessage;
		this.errorMessage = errorMessage;
	}

	public void setHttpErrorCode(int errorCode) {
		this.httpErrorCode = errorCode;
	}

	public int getHttpErrorCode() {
		return this.httpErrorCode;
	}

	public void setHttpErrorMessage(String errorMessage) {
		this.httpErrorMessage = errorMessage;
	}

	public String getHttpErrorMessage() {
		return this.httpErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

}
