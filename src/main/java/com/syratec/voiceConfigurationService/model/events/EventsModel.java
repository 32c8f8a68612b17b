/*
 * Converts a generic call event into the outgoing event payload. A CHANNEL_ANSWER whose callId is
 * missing, empty or 0 is rejected by marking the input map with result -1. Any other event is
 * copied into a new map with defaulted ids, event-specific fields for DTMF, recording, silence,
 * answer, bridge and hangup, and a REST path. The hangup status comes from the event cause, or
 * from a SIP code looked up first in the provider error-code table and then in environment
 * configuration. For AI connections the event name is rewritten in the input map before it is
 * copied.
 */
package com.syratec.voiceConfigurationService.model.events;

import com.syratec.voiceConfigurationService.controller.ControllerManager;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomain;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomainTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigSipProviderErrorCodesTable;
import com.syratec.voiceConfigurationService.manager.BEManager;
import com.syratec.voiceConfigurationService.manager.ConfManager;
import com.syratec.voiceConfigurationService.manager.EnvManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsModel implements EventsModelInterface {
    private static final Logger logger = LoggerFactory.getLogger(EventsModel.class);

    /**
     * Negative codes go straight to UNKNOWN_ERROR. Otherwise the provider table is tried first,
     * then EnvManager's generic mapping, and UNKNOWN_ERROR is returned when neither knows the
     * code.
     */
    private String mapSipCodeToVccCode(int sipCode) {
        logger.debug("SIP CODE to look in the DB:" + sipCode);
        if (sipCode < 0) {
            return "UNKNOWN_ERROR";
        }

        String resultStr = ConfigSipProviderErrorCodesTable.instance().getResultString(sipCode);

        // We could not find specific error code, get generic from config
        if (resultStr == null) {
            resultStr = EnvManager.getInstance().getResultString(sipCode);
        }

        return resultStr == null ? "UNKNOWN_ERROR" : resultStr;
    }

    @Override
    public Map<String, Object> getModelData(Map<String,Object> data) {
        logger.debug("EventsModel");
    	// Every event is accepted except CHANNEL_ANSWER with a missing, empty or 0 callId. For
    	// example, CHANNEL_ANSWER with callId 0 is rejected, while CHANNEL_HANGUP with callId 0
    	// passes. name must be present, because toString is called on it.
    	if ((data.get("callId") != null && !data.get("callId").toString().isEmpty() && !data.get("callId").toString().contentEquals("0")) || !(data.get("name").toString().equalsIgnoreCase("CHANNEL_ANSWER"))) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (data.get("sip_code") != null && !data.get("sip_code").toString().isEmpty())
                map.put("sip_code", data.get("sip_code"));
            else
                map.put("sip_code", "0");
            map.put("eventId", data.get("event_id"));
            if (data.get("timeout") != null && !data.get("timeout").toString().isEmpty())
                map.put("timeout", data.get("timeout"));
            else
                map.put("timeout", "0");
            if (data.get("user_id") != null && !data.get("user_id").toString().isEmpty())
                map.put("userId", data.get("user_id"));
            else
                map.put("userId", "0");
            if (data.get("station_id") != null && !data.get("station_id").toString().isEmpty())
                map.put("stationId", data.get("station_id"));
            else
                map.put("stationId", "0");
            if (data.get("conf_id") != null && !data.get("conf_id").toString().isEmpty())
                map.put("confId", data.get("conf_id"));
            else
                map.put("confId", "0");
            if (data.get("name").toString().equalsIgnoreCase("DTMF")) {
                if (data.get("dtmf_seq") != null && !data.get("dtmf_seq").toString().isEmpty())
                    map.put("sequenceNum", data.get("dtmf_seq"));
                else
                    map.put("sequenceNum", "0");
                if (data.get("dtmf") != null && !data.get("dtmf").toString().isEmpty())
                    map.put("dtmf", BEManager.instance().convertDTMF(data.get("dtmf").toString()));
                else
                    map.put("dtmf", "0");
            }
            // All three recording events carry a duration and a normalized cause.
            if (data.get("name").toString().equalsIgnoreCase("RECORD_DATA")
                    || data.get("name").toString().equalsIgnoreCase("RECORD_STOP")
                    || data.get("name").toString().equalsIgnoreCase("RECORD_FAIL")) {
                if (data.get("record_ms") != null && !data.get("record_ms").toString().isEmpty())
                    map.put("record_ms", data.get("record_ms"));
                else
                    map.put("record_ms", "0");
                // Objects.toString keeps a missing fail_reason as null instead of turning it into
                // the text null.
                String cause = Objects.toString(data.get("fail_reason"), null);
                if (cause != null && !cause.isEmpty()) {
                    // Only four stop reasons are forwarded. Any other non-empty reason becomes
                    // INTERCEPT, and an absent or empty one becomes 0.
                    if (cause.equals("HANGUP") || cause.equals("INITIAL_MAX_SILENCE")
                            || cause.equals("MAX_SILENCE") || cause.equals("MAX_TIME")) {
                        // Valid stop reason in REST API. Passing through.
                    } else {
                        // Invalid stop reason in REST API. Using INTERCEPT.
                        cause = "INTERCEPT";
                    }
                } else {
                    cause = "0";
                }
                map.put("cause", cause);
            }
            if (data.get("sipHeaders") != null) {
                map.put("sipHeaders", data.get("sipHeaders"));
                logger.debug("sipHeaders found in the data...copying to map:" + map.get("sipHeaders"));
            }
            // The cast assumes backend_api is a String when present.
            String backendApi = (String) data.get("backend_api");
            map.put("ipv4", data.get("ipv4"));
            map.put("uuid", data.get("uuid"));
            map.put("api", backendApi);
            // The status defaults to answered. For CHANNEL_HANGUP it is replaced further down.
            if (data.get("ans_state") != null)
                map.put("status", data.get("ans_state"));
            else
                map.put("status", "answered");
            if (data.get("number") != null && !data.get("number").toString().isEmpty())
                map.put("number", data.get("number"));
            
            // For DETECTED_SILENCE, the cause field carries speech_type.
            if (data.get("name").toString().equalsIgnoreCase("DETECTED_SILENCE"))
                map.put("cause", data.get("speech_type"));

            if (data.get("name").toString().equalsIgnoreCase("CHANNEL_ANSWER")) {
                map.put("laddr", data.get("remote_media_ip") + ":" + data.get("remote_media_port"));
                if (data.get("refer_param_blog") != null) {
                    // call_id is appended as a query parameter, e.g. a=1 with callId 42 becomes
                    // a=1&call_id=42.
                    String referBlogParam = data.get("refer_param_blog").toString()+"&call_id=" + data.get("callId");
                    map.put("refer_param_blog", referBlogParam);
                } else {
                    logger.debug(data.get("callId") + " : refer_param_blog NOT found");
                }

                // sbc_session_info is copied even when it is absent.
                map.put("sbc_session_info", data.get("sbc_session_info"));
                
                if (data.get("call_data") != null) {
                	map.put("call_data", data.get("call_data"));
                }
            } else if (data.get("name").toString().equalsIgnoreCase("CHANNEL_BRIDGE")
                    && StringUtils.isNotEmpty(backendApi) && backendApi.contentEquals("ai_connect") ) {
                // If this is an AI connection, change CHANNEL_BRIDGE event name to AI_START.
                data.put("name", "AI_START");
            } else if (data.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP")) {
                // If this is an AI connection, change CHANNEL_HANGUP event name to AI_STOP.
                if (StringUtils.isNotEmpty(backendApi) && backendApi.contentEquals("ai_connect")) {
                    // Both AI renames write to data, not map. name is copied from data after this
                    // block, so the REST path carries AI_START or AI_STOP, and an AI hangup no
                    // longer matches CHANNEL_HANGUP in the vccUrl choice below.
                    data.put("name", "AI_STOP");
                }
            	// A missing sip_code counts as 0. With code 0 and a non-empty cause, the cause
            	// becomes the status. Any other code is mapped, e.g. a sip_code of 486 goes
            	// through both lookup tables.
            	int code = Integer.parseInt(Objects.toString(data.get("sip_code"), "0"));
            	if (code == 0 && data.get("cause") != null && !data.get("cause").toString().isEmpty()) {
            		map.put("status", data.get("cause"));
            	}
            	else {
            		map.put("status", mapSipCodeToVccCode(code));
            	}
            	// cause mirrors the final hangup status.
            	map.put("cause", map.get("status"));
            	if (data.get("disposition") != null && !data.get("disposition").toString().isEmpty())
                    map.put("disposition", data.get("disposition"));
                // Headers whose keys start with sip_bye_h_ replace any sipHeaders copied earlier.
                map.put("sipHeaders", ControllerManager.instance().getSipHeaders(data, "sip_bye_h_"));
                //Getting audio stats values
                HashMap<String, String> audioStatValues = ControllerManager.instance().getExtraVariables(data, "variable_audio_stat_");
                if (!audioStatValues.isEmpty()) {
                    map.put("audioStat", audioStatValues);
                    logger.info("Audio statistics for number:" + map.get("number") + " uuid:" + data.get("uuid")+ " are:" + audioStatValues);
                }
            }

            // name is copied here, after the AI renames, so those renames take effect.
            map.put("name", data.get("name"));
            map.put("domain_uid", data.get("domain_uid"));
            map.put("httpResponseMessage", "call status");
            map.put("httpResponseCode", Integer.toString(200));
            map.put("httpResponse", "OK");
            if (data.get("callId") != null && !data.get("callId").toString().isEmpty())
                map.put("callId", data.get("callId"));
            else
                map.put("callId", "0");

            // Only a CHANNEL_HANGUP that was not renamed to AI_STOP can fall back to a domain URL.
            if (data.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP") ) {
                // With data center type 0, a vcc_url that is missing, empty or 0 is replaced by
                // the URL EnvManager derives for the event's domain. Other types default to 0.
                if (ConfManager.instance().getDataCenterType() == 0) {
                    if (data.get("vcc_url") != null && !data.get("vcc_url").toString().isEmpty() && !data.get("vcc_url").toString().contentEquals("0")) {
                        map.put("vccUrl", data.get("vcc_url"));
                    } else {
                        ConfigDomain domain = ConfigDomainTable.instance().get((String)data.get("domain_uid"));
                        map.put("vccUrl", EnvManager.getInstance().getVccUrl(domain));
                    }
                }
                else {
                    if (data.get("vcc_url") != null && !data.get("vcc_url").toString().isEmpty())
                        map.put("vccUrl", data.get("vcc_url"));
                    else map.put("vccUrl", "0");
                }

            }
            else {
                if (data.get("vcc_url") != null && !data.get("vcc_url").toString().isEmpty())
                    map.put("vccUrl", data.get("vcc_url"));
                else
                    map.put("vccUrl", "0");
            }
            if (data.get("region") != null && !data.get("region").toString().isEmpty())
                map.put("region", data.get("region"));

            // For hangups the status segment is the mapped result, e.g.
            // /name/CHANNEL_HANGUP/status/UNKNOWN_ERROR when no table knows the code.
            String restUrl = "/event/" + map.get("eventId") + "/user/" + map.get("userId") + "/call/" + map.get("callId") + "/conference/" + map.get("confId") + "/" + map.get("api") + "/name/" + map.get("name") + "/status/" + map.get("status");
            logger.debug("EventsModel SENDING the Event:" + restUrl);
            map.put("restUrl", restUrl);
            map.put("result", "0");
            return map;
        }
        logger.debug("CHANNEL_ANSWER event with callId 0");
        // The rejection marks and returns the caller's own map.
        data.put("result", "-1");
        return data;
    }
}
