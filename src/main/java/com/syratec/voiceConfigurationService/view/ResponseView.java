/*
 * Serializable holder for a numeric httpResponseCode plus response and responseMessage strings,
 * exposed through plain getters and setters; the code's property name matches the httpResponseCode
 * key the telemetry interceptor reads from JSON bodies.
 */
package com.syratec.voiceConfigurationService.view;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseView implements ViewInterface, Serializable {
    private static final long serialVersionUID = 1L;
    static Logger log = LoggerFactory.getLogger(ResponseView.class);
    private int httpResponseCode;
    private String response;
    private String responseMessage;

    /**
     * Leaves httpResponseCode at 0, a value the telemetry check does not count as a failure, and
     * both strings null.
     */
    public ResponseView() {}


    /**
     * The code need not match the HTTP status sent; telemetry counts a 200 response whose body
     * code is, say, 500 as failed.
     */
    public ResponseView(int aHttpResponseCode, String aResponse, String aResponseMessage) {
        httpResponseCode = aHttpResponseCode;
        response = aResponse;
        responseMessage = aResponseMessage;
    }

    /**
     * @param aHttpResponseCode the Httpresponsecode to set
     */
    public void setHttpResponseCode(int aHttpResponseCode) {
        httpResponseCode = aHttpResponseCode;
    }

    /**
     * @return the Httpresponsecode
     */
    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    /**
     * @param aResponse the response to set
     */
    public void setResponse(String aResponse) {
        response = aResponse;
    }

    /**
     * @return the response
     */
    public String getResponse() {
        return response;
    }

    /**
     * @param aResponseMessage the responseMessage to set
     */
    public void setResponseMessage(String aResponseMessage) {
        responseMessage = aResponseMessage;
    }

    /**
     * @return the responseMessage
     */
    public String getResponseMessage() {
        return responseMessage;
    }
}
