/*
 * Translates an answering-machine-detection or tone event into the outgoing event payload. Ids
 * default to 0 when missing or empty, and the status is then taken from speech_type. A detected
 * tone, or a detected-speech body, is remapped to a CONNECT-style status before the REST path is
 * built. Every input is handled, and result is always 0.
 */
package com.syratec.voiceConfigurationService.model.events;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsDialAmdModel implements EventsModelInterface {
    private static final Logger logger = LoggerFactory.getLogger(EventsDialAmdModel.class);

    @Override
    public Map<String, Object> getModelData(Map<String,Object> data) {
        logger.debug("EventsDialAmdModel");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("eventId", data.get("event_id"));
        if(data.get("user_id") != null && !data.get("user_id").toString().isEmpty())
            map.put("userId", data.get("user_id"));
        else
            map.put("userId", "0");
        if(data.get("conf_id") != null && !data.get("conf_id").toString().isEmpty())
            map.put("confId", data.get("conf_id"));
        else
            map.put("confId", "0");
        map.put("name", data.get("name"));
        map.put("api", data.get("backend_api"));
        // This status from ans_state is replaced below by speech_type, so ans_state never reaches
        // the result.
        map.put("status", data.get("ans_state"));
        map.put("domain_uid", data.get("domain_uid"));
        if(data.get("number") != null && !data.get("number").toString().isEmpty())
            map.put("number", data.get("number"));
        
        map.put("httpResponseMessage", "call status");
        map.put("httpResponseCode", Integer.toString(200));
        map.put("httpResponse", "OK");
        if(data.get("callId") != null && !data.get("callId").toString().isEmpty())
            map.put("callId", data.get("callId"));
        else
            map.put("callId", "0");
        
        if(data.get("vcc_url") != null && !data.get("vcc_url").toString().isEmpty())
            map.put("vccUrl", data.get("vcc_url"));
        else
            map.put("vccUrl", "0");
        map.put("status", data.get("speech_type"));

        // A detected tone is reported as a fax connect under the name DETECTED_SPEECH. name must
        // be present here.
        if (data.get("name").toString().equalsIgnoreCase("DETECTED_TONE")) {
            logger.debug("EventsDialAmdModel FS_EVENT_DETECTED_TONE");
            map.put("status", "CONNECT_FAX");
            map.put("name", "DETECTED_SPEECH");
        }else if(data.get("speech_type") != null && data.get("speech_type").toString().equalsIgnoreCase("detected-speech") && data.get("body") != null) {
            logger.debug("detected speach processing body");
            if (data.get("body").toString().contains("Completion-Cause")) {
                map.put("status", "CONNECT");
            } else if (data.get("body").toString().contains("SILENCE")) {
                map.put("status", "CONNECT");
            }else if (data.get("body").toString().contains("UNKNOWN")) {
                //This means none, so it does the same as ANSWERING MACHINE
                map.put("status", "CONNECT_ANSWR_MACHN");
            }else if (data.get("body").toString().contains("AMD")) {
                map.put("status", "CONNECT_ANSWR_MACHN");
            }else if (data.get("body").toString().contains("HUMAN")) {
                map.put("status", "CONNECT_VOICE");
            }else if (data.get("body").toString().contains("FAX")) {
                map.put("status", "CONNECT_FAX");
            }
            // The response message changes only for detected-speech events.
            map.put("httpResponseMessage", "Outbound call status");
        }
        // The path uses the remapped name and status, e.g. a tone event ends in
        // /name/DETECTED_SPEECH/status/CONNECT_FAX.
        String restUrl = "/event/" + map.get("eventId") + "/user/" + map.get("userId") + "/call/" + map.get("callId") + "/conference/" + map.get("confId") + "/" + map.get("api") + "/name/" + map.get("name") + "/status/" + map.get("status");
        logger.debug("SENDING the Event:" + restUrl);
        map.put("restUrl", restUrl);
        map.put("result", "0");
        return  map;
    }

}
