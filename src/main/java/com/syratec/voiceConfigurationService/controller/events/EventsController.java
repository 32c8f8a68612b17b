/*
 * Accepts posted event bodies on /event, converts each one to a key-value map, and tags the
 * request's logging context with the call and event identifiers. A copy of the map then goes to
 * EventThreadManager, and the response does not wait for that processing: it returns the
 * StateResultView view with result set to 0.
 */
package com.syratec.voiceConfigurationService.controller.events;

import com.syratec.voiceConfigurationService.controller.ControllerManager;
import com.syratec.voiceConfigurationService.manager.EventThreadManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class EventsController
{
	private static final Logger logger = LoggerFactory.getLogger(EventsController.class);

	@RequestMapping(value = "/event", method = RequestMethod.POST)
	public String eventHandler(@RequestBody String stringData, Map<String, String> data)
	{
		logger.debug("vcs eventHandler");

		Map<String, String> eventData = ControllerManager.instance().convertFreeSWITCHPost(stringData);
		// The MDC tid is built from whichever identifiers are present, e.g. uuid abc and event_id
		// 7 give |uuid:abc|eventId:7; with neither present the tid stays empty.
		String tid = "";
		String uuid = eventData.get("uuid");
		if(uuid!=null)
		{
			tid+="|uuid:"+uuid;
		}
		String eventId = eventData.get("event_id");
		if(eventId != null)
		{
			tid += "|eventId:"+eventId;
		}
		MDC.put("tid", tid);
		EventThreadManager eventMgr = EventThreadManager.getInstance();
		// The worker gets its own copy of the map; the "result" entry below goes to the view model.
		eventMgr.runEventThread( new HashMap<String,Object>(eventData));


		data.put("result", "0");

		return "StateResultView";
	}
}
