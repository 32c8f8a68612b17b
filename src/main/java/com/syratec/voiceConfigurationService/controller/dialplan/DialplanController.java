/*
 * Answers the switch's dialplan POSTs by filling each registered dialplan model from the body and
 * asking it whether it matches. The first model that matches renders the view from the request's
 * SIP headers.
 */
package com.syratec.voiceConfigurationService.controller.dialplan;

import com.syratec.voiceConfigurationService.controller.ControllerManager;
import com.syratec.voiceConfigurationService.model.dialplan.DialplanModelInterface;
import com.syratec.voiceConfigurationService.model.dialplan.DialplanModelManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/dialplan")
public class DialplanController {

	@RequestMapping(method = RequestMethod.POST)
	public String handleDialplanContoller(@RequestBody String payload, Map<String, Object> model) {
		long startTime = System.nanoTime();

		Logger logger = LoggerFactory.getLogger(DialplanController.class);
		logger.debug("In DialplanController");

		// The raw cast only re-types the String map so getSipHeaders, which takes Object values,
		// can read it.
		Map<String, Object> map = (Map<String, Object>) (Map) ControllerManager.instance().convertFreeSWITCHPost(payload);
		
		// Keys that contain "variable_backend_sip_h_" become headers named by the rest of the key,
		// with URL-decoded values, e.g. "variable_backend_sip_h_X-Foo=a%20b" gives X-Foo = "a b".
		HashMap<String, String> payloadMap = ControllerManager.instance().getSipHeaders(map, "sip_h_");

		for (DialplanModelInterface dialplanModel :  DialplanModelManager.getInstance().getModels()) {
			// The model is filled from this payload before isModel runs, so the check sees this
			// request's values.
			ControllerManager.instance().setClassMethods(payload, dialplanModel);

			if (dialplanModel.isModel()) {
				String view = dialplanModel.getModelData(payloadMap, model);
				long endTime = System.nanoTime();
				// Integer division truncates, e.g. 2,500,000 ns logs as 2 ms.
				logger.debug("DialplanController API took time in ms:"+((endTime - startTime) / 1000000));
				return view;
			}
		}
		logger.warn("DialplanController No model data");
		// Returns an empty view name when no model claims the request.
		return "";
	}

	

}
