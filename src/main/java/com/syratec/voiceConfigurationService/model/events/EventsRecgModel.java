/*
 * Turns a raw speech-recognition event map into the field map used to send a recognition event.
 * The ASR event id is preferred, and user and conference ids and the VCC URL default to "0".
 * Cause, speech type and a URL-decoded body are copied only when present, and a REST path is built
 * from the result. Unlike the play-file model, it accepts any event name and sets result to "0" on
 * its only return.
 */
package com.syratec.voiceConfigurationService.model.events;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsRecgModel implements EventsModelInterface {
    private static final Logger logger = LoggerFactory.getLogger(EventsRecgModel.class);

    @Override
    public Map<String, Object> getModelData(Map<String, Object> data) {
        logger.debug("EventsStartRecgModel");
        Map<String, Object> map = new HashMap<>();

        map.put("name", data.get("name"));
        map.put("api", data.get("backend_api"));
        map.put("status", data.get("ans_state"));
        map.put("domain_uid", data.get("domain_uid"));

        // asr_event_id wins over event_id when it is present and non-empty, so the path carries
        // the recognition event's own id.
        if (data.get("asr_event_id") != null && !data.get("asr_event_id").toString().isEmpty()) {
            map.put("eventId", data.get("asr_event_id"));
        } else {
            map.put("eventId", data.get("event_id"));
        }

        if (data.get("user_id") != null && !data.get("user_id").toString().isEmpty()) {
            map.put("userId", data.get("user_id"));
        } else {
            map.put("userId", "0");
        }

        if (data.get("conf_id") != null && !data.get("conf_id").toString().isEmpty()) {
            map.put("confId", data.get("conf_id"));
        } else {
            map.put("confId", "0");
        }

        // No default is written for callId. Without it the key stays absent and the path segment
        // after /call/ reads null.
        if (data.get("callId") != null && !data.get("callId").toString().isEmpty()) {
            map.put("callId", data.get("callId"));
        }

        if (data.get("vcc_url") != null && !data.get("vcc_url").toString().isEmpty()) {
            map.put("vccUrl", data.get("vcc_url"));
        } else {
            map.put("vccUrl", "0");
        }

        if (data.get("asr_completion_cause") != null && !data.get("asr_completion_cause").toString().isEmpty()) {
            map.put("cause", data.get("asr_completion_cause"));
        }

        if (data.get("speech_type") != null && !data.get("speech_type").toString().isEmpty()) {
            map.put("speechType", data.get("speech_type"));
        }

        // The body is URL-decoded as UTF-8, so a%20b becomes "a b" and + becomes a space. A
        // malformed escape such as %zz raises IllegalArgumentException, which is caught and
        // logged, leaving body out of the map instead of failing the event.
        if (data.get("body") != null && !data.get("body").toString().isEmpty()) {
            try {
                map.put("body", URLDecoder.decode(data.get("body").toString(), StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                logger.warn("Can't decode body: " + data.get("body"));
            }
        }

        // Same layout as the play-file path: event, user, call, conference, unlabelled api, name,
        // status.
        String restUrl = "/event/" + map.get("eventId")
                       + "/user/" + map.get("userId")
                       + "/call/" + map.get("callId")
                       + "/conference/" + map.get("confId") + "/"
                       + map.get("api")
                       + "/name/" + map.get("name")
                       + "/status/" + map.get("status");
        logger.debug("SENDING the Event:" + restUrl);

        map.put("restUrl", restUrl);
        map.put("result", "0");
        return map;
    }

}
