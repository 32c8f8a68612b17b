/*
 * Runs one background GET through the shared BEManager, sending the vars map as a JSON body and
 * only logging the reply.
 */
package com.syratec.voiceConfigurationService.manager;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class ApiThread implements Runnable {
	private final static Logger logger = LoggerFactory.getLogger(ApiThread.class);
	private String url;
	private HashMap<String, Object> vars;

	public ApiThread(String url, HashMap<String, Object> vars){
	    this.url = url;
        this.vars = vars;
    }

	@Override
	public void run() {
		logger.debug("Sending API to URL [" + url + "]");
		// Blocks this worker until sendRequest ends its attempts; null means every attempt failed
		// or retrying stopped early.
		String response = BEManager.instance().sendRequest(HttpMethod.GET, url, vars);
		if (response != null)
			logger.debug("Response for the API  sent is [" + response + "]");
	}

	public String toString(){
		return "";
	}
}
