/*
 * Turns a raw call event into the outgoing event payload, but only when backend_api is connect.
 * Any other event is returned as the input map marked with result -1. Missing or empty identifiers
 * default to the string 0. CHANNEL_ANSWER, DTMF and CHANNEL_HANGUP add extra fields. The payload
 * ends with a REST path built from the ids, api, name and status, plus result 0.
 */
package com.syratec.voiceConfigurationService.model.events;

import com.syratec.voiceConfigurationService.controller.ControllerManager;
import com.syratec.voiceConfigurationService.manager.BEManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsConnectModel implements EventsModelInterface {
    private static final Logger logger = LoggerFactory.getLogger(EventsConnectModel.class);

    @Override
    public Map<String, Object> getModelData(Map<String,Object> data) {
        // The match on connect is case-insensitive. Every other API falls through to the rejection
        // at the end.
        if(data.get("backend_api") != null && data.get("backend_api").toString().equalsIgnoreCase("connect")) {
            logger.debug("EventsConnectModel");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("eventId", data.get("event_id"));
            // This pattern repeats below: copy the field when it is present and non-empty,
            // otherwise store the string 0, so these keys always hold a value.
            if(data.get("sip_code") != null && !data.get("sip_code").toString().isEmpty())
                map.put("sip_code", data.get("sip_code"));
            else
                map.put("sip_code", "0");
            if(data.get("timeout") != null && !data.get("timeout").toString().isEmpty())
                map.put("timeout", data.get("timeout"));
            else
                map.put("timeout", "0");
            if(data.get("station_id") != null && !data.get("station_id").toString().isEmpty()) {
                map.put("stationId", data.get("station_id"));
            }
            else {
                map.put("stationId", "0");
            }
            if(data.get("user_id") != null && !data.get("user_id").toString().isEmpty())
                map.put("userId", data.get("user_id"));
            else
                map.put("userId", "0");
            if(data.get("conf_id") != null && !data.get("conf_id").toString().isEmpty())
                map.put("confId", data.get("conf_id"));
            else
                map.put("confId", "0");

            if(data.get("vcc_url") != null && !data.get("vcc_url").toString().isEmpty())
                map.put("vccUrl", data.get("vcc_url"));
            else
                map.put("vccUrl", "0");

            // name, backend_api and ans_state are copied as they are. A missing one appears as the
            // text null in the REST path.
            map.put("name", data.get("name"));
            map.put("api", data.get("backend_api"));
            map.put("status", data.get("ans_state"));
            // number is added only when present, so consumers must tolerate its absence.
            if(data.get("number") != null && !data.get("number").toString().isEmpty())
                map.put("number", data.get("number"));
            map.put("httpResponseMessage", "call status");
            map.put("httpResponseCode", Integer.toString(200));
            map.put("httpResponse", "OK");
            if(data.get("callId") != null && !data.get("callId").toString().isEmpty())
                map.put("callId", data.get("callId"));
            else
                map.put("callId", "0");
            // From this point name must be present, because toString is called on it.
            if (data.get("name").toString().equalsIgnoreCase("CHANNEL_ANSWER")) {
                map.put("laddr",data.get("remote_media_ip") + ":" + data.get("remote_media_port"));
                // The cast assumes gcid is a String. gcid and the remote signaling address are
                // copied only when gcid has non-whitespace text.
                if(StringUtils.isNotBlank((String) data.get("gcid"))) {
                	map.put("gcid", data.get("gcid"));  
                	map.put("remoteAddress", data.get("remote_signaling_ip"));
                }
            }
            // Digits and their sequence number default to 0 when absent.
            if (data.get("name").toString().equalsIgnoreCase("DTMF")){
                if(data.get("dtmf_seq") != null && !data.get("dtmf_seq").toString().isEmpty())
                    map.put("sequenceNum", data.get("dtmf_seq"));
                else
                    map.put("sequenceNum", "0");
                if(data.get("dtmf") != null && !data.get("dtmf").toString().isEmpty())
                    map.put("dtmf", data.get("dtmf"));
                else
                    map.put("dtmf", "0");
            }
            
            if(data.get("region") != null && !data.get("region").toString().isEmpty())
                map.put("region", data.get("region"));
            
            map.put("ipv4", data.get("ipv4"));
            map.put("uuid", data.get("uuid"));
            map.put("domain_uid", data.get("domain_uid"));
            
            logger.debug("stationId:" + map.get("stationId") + ", ipv4:" + data.get("ipv4") + ", uuid:" + data.get("uuid"));

            //Getting audio stats values
            if (data.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP")) {
                // Collects the event entries whose keys start with variable_audio_stat_. The
                // result is attached only when at least one is found.
                HashMap<String, String> audioStatValues = ControllerManager.instance().getExtraVariables(data, "variable_audio_stat_");
                if (!audioStatValues.isEmpty()) {
                    map.put("audioStat", audioStatValues);
                    logger.info("Audio statistics for stationId:" + map.get("stationId") + " uuid:" + data.get("uuid") + " are:" + audioStatValues);
                }
            }

            if (data.get("name").toString().equalsIgnoreCase("CHANNEL_CREATE")) {
                logger.debug("vcs CallbackEventsModel uuid:" + data.get("uuid").toString() + ", station_id:" + data.get("station_id"));
            }

            // With eventId 7, userId 0, callId 12, confId 0, api connect, name DTMF and status
            // answered, the path is
            // /event/7/user/0/call/12/conference/0/connect/name/DTMF/status/answered.
            String restUrl = "/event/" + map.get("eventId") + "/user/" + map.get("userId") + "/call/" + map.get("callId") + "/conference/" + map.get("confId") + "/" + map.get("api") + "/name/" + map.get("name") + "/status/" + map.get("status");
            // The logged payload does not yet contain restUrl or result.
            logger.debug("SENDING Event [" + restUrl + "] {" + BEManager.instance().parseJson(map) + "} ");
            map.put("restUrl", restUrl);
            map.put("result", "0");
            return  map;
        }

        logger.warn("EventsConnectModel Invalid API");
        // The rejection marks and returns the caller's own map, not a new one.
        data.put("result", "-1");
        return  data;
    }
}
