/*
 * Exposes three GET endpoints whose return values are written directly as the response body. They
 * give a fixed heartbeat reply, a fixed build identifier, and request statistics as JSON from
 * TelemetryInterceptor's static getRequestStats.
 */
package com.syratec.voiceConfigurationService.controller.monitor;

import com.syratec.voiceConfigurationService.telemetry.TelemetryInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MonitorController
{

	private static final Logger logger = LoggerFactory.getLogger(MonitorController.class);
	private static final String V1_HEARTBEAT = "/v1/heartbeat";
	private static final String V1_BUILD_VERSION = "/v1/buildVersion";
	private static final String V1_REQUEST_STATS = "/v1/telemetryStats";

	@RequestMapping(value = V1_HEARTBEAT, method = RequestMethod.GET)
	@ResponseBody
	public String heartbeat()
	{
		// Answers OK without touching any other component, so it shows only that the web layer is
		// serving.
		return "OK";
	}

	@RequestMapping(value = V1_BUILD_VERSION, method = RequestMethod.GET)
	@ResponseBody
	public String version()
	{
		// The logged text and the returned value are separate literals, so a build change must
		// update both to keep them in step.
		logger.debug("The build version is [13.1.191 Fri Feb 14 12:55:45 UTC 2025] ");

		return "13.1.191 Fri Feb 14 12:55:45 UTC 2025";
	}

	@GetMapping(value = V1_REQUEST_STATS, produces = "application/json")
	@ResponseBody
	public String getRequestStatsList()
	{
		return TelemetryInterceptor.getRequestStats();
	}
}
