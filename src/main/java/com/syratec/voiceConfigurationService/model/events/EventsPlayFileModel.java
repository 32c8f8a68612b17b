/*
 * Turns a raw playback event map into the field map used to send a play-file status event. Only
 * the PLAYBACK_START, PLAYBACK_STOP and PLAYBACK_FAIL names are accepted. Ids that are missing or
 * empty get "0", and the event is relabelled as a music-on-hold start or stop when moh_status asks
 * for it. A REST path is built from the collected values. The caller reads "result" to tell a
 * rejected event ("-1") from a built one ("0"), and reads "restUrl" for the path.
 */
package com.syratec.voiceConfigurationService.model.events;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsPlayFileModel implements EventsModelInterface {
    private static final Logger logger = LoggerFactory.getLogger(EventsPlayFileModel.class);

    @Override
    public Map<String, Object> getModelData(Map<String, Object> data) {
        logger.debug("EventsPlayFileModel");
        Map<String, Object> map = new HashMap<>();

        // Names are compared ignoring case, so playback_stop passes. Any other name returns a map
        // holding only result -1, with no restUrl.
        if (!data.get("name").toString().equalsIgnoreCase("PLAYBACK_START")
                && !data.get("name").toString().equalsIgnoreCase("PLAYBACK_STOP")
                && !data.get("name").toString().equalsIgnoreCase("PLAYBACK_FAIL")) {
            map.put("result", "-1");
            return map;
        }
        map.put("eventId", data.get("event_id"));
        map.put("domain_uid", data.get("domain_uid"));

        // Absent or empty ids become the string "0", so the user, conference and call segments of
        // the path never read null.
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

        if (data.get("callId") != null && !data.get("callId").toString().isEmpty()) {
            map.put("callId", data.get("callId"));
        } else {
            map.put("callId", "0");
        }

        if (data.get("vcc_url") != null && !data.get("vcc_url").toString().isEmpty()) {
            map.put("vccUrl", data.get("vcc_url"));
        } else {
            map.put("vccUrl", "0");
        }

        // When moh_status is startMoh or stopMoh (case ignored), the event is reported as
        // MOH_START or MOH_STOP. The event id switches to current_event_id, replacing the event_id
        // set above, and restUrl then uses that id.
        if (data.get("moh_status") != null &&
                data.get("moh_status").toString().equalsIgnoreCase("startMoh")) {
            map.put("name", "MOH_START");
            map.put("eventId", data.get("current_event_id"));
        } else if ( data.get("moh_status") != null &&
                data.get("moh_status").toString().equalsIgnoreCase("stopMoh")) {
            map.put("name", "MOH_STOP");
            map.put("eventId", data.get("current_event_id"));
        } else {
            map.put("name", data.get("name"));
        }

        map.put("api", data.get("backend_api"));
        map.put("status", data.get("ans_state"));
        map.put("httpResponseMessage", "call status");
        map.put("httpResponseCode", Integer.toString(200));
        map.put("httpResponse", "OK");

        if (data.get("fail_reason") != null && !data.get("fail_reason").toString().isEmpty()) {
            map.put("fail_reason", data.get("fail_reason"));
        } else {
            map.put("fail_reason", "0");
        }

        map.put("httpResponseMessage", "play file status");
        // The path runs event, user, call, conference, then api with no label, then name and
        // status. E.g. eventId 7, no user, callId abc, no conf, api play, name PLAYBACK_STOP and
        // status done give
        // /event/7/user/0/call/abc/conference/0/play/name/PLAYBACK_STOP/status/done. An absent api
        // or status is concatenated as the text null.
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
