/*
 * Processes one telephony event, held as a key/value map, on a worker thread and forwards it as
 * JSON over REST to VCC or DC VAS. The constructor copies the map and the caller's logging
 * context. run then logs the event and drops hangups caused by moves and transfers. It validates
 * and URL-decodes fields, updates the dialog rows in StateDialogTable, and picks an events model
 * from the event name and backend_api. When the map that model builds has a restUrl and result
 * "0", sendEvent turns it into JSON and PUTs it to the target found from the map or from the
 * domain tables. All helpers rewrite the one eventData map in place and in a fixed order, so each
 * later step sees earlier rewrites, such as an event_id taken from playfile. The dialog row for a
 * hangup is deleted either in sendEvent or at the end of run.
 */
package com.syratec.voiceConfigurationService.manager;

import com.syratec.voiceConfigurationService.common.IWRCallData;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomain;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomainTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigFarm;
import com.syratec.voiceConfigurationService.db.tables.ConfigFarmTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigFeatureTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigStationTable;
import com.syratec.voiceConfigurationService.db.tables.StateDialog;
import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;
import com.syratec.voiceConfigurationService.model.events.EventsConnectModel;
import com.syratec.voiceConfigurationService.model.events.EventsDialAmdModel;
import com.syratec.voiceConfigurationService.model.events.EventsModel;
import com.syratec.voiceConfigurationService.model.events.EventsModelInterface;
import com.syratec.voiceConfigurationService.model.events.EventsPlayFileModel;
import com.syratec.voiceConfigurationService.model.events.EventsRecgModel;
import com.google.common.net.InetAddresses;
import com.google.common.primitives.UnsignedInts;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * A Runnable, so each event can be handed to a separate thread; every instance owns its own event
 * map and shares only the singleton tables and managers with other instances.
 */
public class EventThread implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(EventThread.class);
    /**
     * The working event map. Every helper reads and writes this map, so the order of calls in run
     * decides which rewritten values later steps and the model see.
     */
    private Map<String, Object> eventData = new HashMap<>();
    /**
     * Context map of the thread that built this object, restored in run so log lines from the
     * worker thread carry the same MDC keys.
     */
    private Map<String, String> mdc = null;

    /**
     * Copies the entries into this object's own map, so keys that run adds, rewrites or removes do
     * not change the caller's map; the values themselves are the same objects. The MDC snapshot is
     * taken here, on the submitting thread, not in run.
     */
    public EventThread(HashMap<String, Object> data) {
        eventData.keySet().removeAll(data.keySet());
        eventData.putAll(data);
        mdc = MDC.getCopyOfContextMap();
    }

    /**
     * True only for CHANNEL_HANGUP and CHANNEL_UNBRIDGE, in any letter case; sendEvent uses it to
     * decide whether the DC VAS route applies.
     */
    private boolean isChannelEvent(String event) {
        if (event.equalsIgnoreCase("CHANNEL_HANGUP") || event.equalsIgnoreCase("CHANNEL_UNBRIDGE")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Logs a fixed list of keys at debug level and does not change the map; a key that is absent
     * prints as "null". The whole string is built even when debug logging is off.
     */
    private void eventDebugInfo(Map<String, Object> eventData) {
        logger.debug("eventDebugInfo name:" + eventData.get("name") + ", userId:" + eventData.get("user_id") + ", stationId:" + eventData.get("station_id") + ", backend_api:" + eventData.get("backend_api") + ", event_id:" + eventData.get("event_id")
                + ", domain_uid:" + eventData.get("domain_uid") + ", current_event_id:" + eventData.get("current_event_id") + ", vcc_url:" + eventData.get("vcc_url") + ", speechType:" + eventData.get("speech_type") + ", asr_event_id:" + eventData.get("asr_event_id") + ", asr_completion_cause:"
                + eventData.get("asr_completion_cause") + ", DTMF:" + eventData.get("dtmf") + ", DTMF seq num:" + eventData.get("dtmf_seq") + ", confId:" + eventData.get("conf_id") + ", uuid:" + eventData.get("uuid") + ", ipv4:" + eventData.get("ipv4") + ", record_ms:" + eventData.get("record_ms")
                + ", fail_reason:" + eventData.get("fail_reason") + ", timestamp:" + eventData.get("timestamp") + ", body:" + eventData.get("body") + ", cause:" + eventData.get("cause") + ", sip_code:" + eventData.get("sip_code") + ", vm_play_file:" + eventData.get("vm_play_file") + ", sipHeaders:"
                + eventData.get("sipHeaders") + ", timeout:" + eventData.get("timeout") + ", domain_uid:" + eventData.get("domain_uid") + ", carrier:" + eventData.get("carrier"));
    }

    /**
     * Returns false, and run then drops the event, when name or uuid is empty. Otherwise it fills
     * conf_id, derives number, and URL-decodes playfile, req_uri, station_id, vcc_url and
     * vcc_call_id in place. Each of these keys must hold a String or null, because of the casts.
     */
    private boolean validateAndUpdateEvent(Map<String, Object> eventData) {
        if (StringUtils.isEmpty((String) eventData.get("name"))) {
            logger.debug("vcs validateAndUpdateEvent: no name in the event dropping the event");
            return false;
        }
        // An empty conf_id is replaced by conf_name, so later steps that read conf_id also see
        // conference names; if conf_name is absent too, conf_id is set to null.
        if (StringUtils.isEmpty((String) eventData.get("conf_id"))) {
            eventData.put("conf_id", eventData.get("conf_name"));
        }
        if (StringUtils.isEmpty((String) eventData.get("uuid"))) {
            logger.debug("vcs validateAndUpdateEvent: no uuid in the event, can not locate the channel, dropping the event");
            return false;
        }

        // Decoding turns an encoded "|" back into a literal one, which the playback and record
        // handlers split on. For example, "a.wav%7Cevent_id%3D5" becomes "a.wav|event_id=5". If
        // decoding fails, the raw value is kept.
        if (StringUtils.isNotEmpty((String) eventData.get("playfile"))) {
            logger.debug("validateAndUpdateEvent playfile before decode:" + eventData.get("playfile"));
            String file = eventData.get("playfile").toString();
            try {
                file = URLDecoder.decode(eventData.get("playfile").toString(), "UTF-8");
                logger.debug("validateAndUpdateEvent playfile after decode:" + file);
            } catch (Exception e) {
                logger.warn("Error decoding playfile");
                file = eventData.get("playfile").toString();
            }
            eventData.put("playfile", file);
        }
        // req_uri itself is left as received; only a new number key is added, holding the text
        // before the first '@'. For example, "1000%40host" decodes to "1000@host", which gives
        // number "1000". A value with no '@' becomes the whole number.
        if (StringUtils.isNotEmpty((String) eventData.get("req_uri"))) {
            logger.debug("req_uri before decode:" + eventData.get("req_uri"));
            String req_uri = null;
            try {
                req_uri = URLDecoder.decode(eventData.get("req_uri").toString(), "UTF-8");
                logger.debug("req_uri after decode:" + req_uri);
            } catch (Exception e) {
                logger.warn("Error decoding req_uri:" + eventData.get("req_uri"));
                req_uri = eventData.get("req_uri").toString();
            }
            String[] parts = req_uri.split("@");
            eventData.put("number", parts[0]);
            logger.debug("validateAndUpdateEvent destination number:" + eventData.get("number"));
        }

        // When decoding fails, no put happens, so station_id keeps its original encoded value.
        if (StringUtils.isNotEmpty((String) eventData.get("station_id"))) {
            try {
                String station_id = URLDecoder.decode(eventData.get("station_id").toString(), "UTF-8");
                eventData.put("station_id", station_id);
            } catch (Exception e) {
                logger.warn("Error decoding station_id:" + eventData.get("station_id").toString());
            }
        }
        // The decoded vcc_url can later be replaced by refer_events_vcc_url in
        // handleReferTransferEvents.
        if (StringUtils.isNotEmpty((String) eventData.get("vcc_url"))) {
            logger.debug("vcc_url before decode:" + eventData.get("vcc_url"));
            String vcc_url = null;
            try {
                vcc_url = URLDecoder.decode(eventData.get("vcc_url").toString(), "UTF-8");
                logger.debug("vcc_url after decode:" + vcc_url);
            } catch (Exception e) {
                logger.warn("Error decoding vcc_url:" + eventData.get("vcc_url"));
                vcc_url = eventData.get("vcc_url").toString();
            }
            eventData.put("vcc_url", vcc_url);
        }
        // Decoded the same way as vcc_url; on CHANNEL_CREATE run stores this value against the
        // uuid.
        if (StringUtils.isNotEmpty((String) eventData.get("vcc_call_id"))) {
            logger.debug("vcc_call_id before decode:" + eventData.get("vcc_call_id"));
            String vcc_call_id = null;
            try {
                vcc_call_id = URLDecoder.decode(eventData.get("vcc_call_id").toString(), "UTF-8");
                logger.debug("vcc_call_id after decode:" + vcc_call_id);
            } catch (Exception e) {
                logger.warn("Error decoding vcc_call_id:" + eventData.get("vcc_call_id"));
                vcc_call_id = eventData.get("vcc_call_id").toString();
            }
            eventData.put("vcc_call_id", vcc_call_id);
        }

        return true;
    }

    /**
     * True only for CREATE, PROGRESS, PROGRESS_MEDIA, ANSWER, UNBRIDGE and MAINTENANCE channel
     * events whose backend_api is exactly "ai_connect". The backend_api test is case-sensitive,
     * unlike the name test. Expects name to be present, which validation guarantees.
     */
    private boolean isEventNotNeededByVCC(Map<String, Object> eventData) {
        if (eventData.get("name").toString().equalsIgnoreCase("CHANNEL_CREATE") || eventData.get("name").toString().equalsIgnoreCase("CHANNEL_PROGRESS") || eventData.get("name").toString().equalsIgnoreCase("CHANNEL_PROGRESS_MEDIA")
                || eventData.get("name").toString().equalsIgnoreCase("CHANNEL_ANSWER") || eventData.get("name").toString().equalsIgnoreCase("CHANNEL_UNBRIDGE") || eventData.get("name").toString().equalsIgnoreCase("CHANNEL_MAINTENANCE")) {
            if (eventData.get("backend_api") != null) {
                if (eventData.get("backend_api").toString().contentEquals("ai_connect")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ten names count as common channel events. CHANNEL_UNBRIDGE is not among them, so it takes
     * the non-common path for both the callId source and the choice of model.
     */
    private boolean isChannelCommonEvent(String event) {
        if (event.equalsIgnoreCase("CHANNEL_CREATE") || event.equalsIgnoreCase("CHANNEL_PROGRESS") || event.equalsIgnoreCase("CHANNEL_PROGRESS_MEDIA") || event.equalsIgnoreCase("CHANNEL_HANGUP") || event.equalsIgnoreCase("CHANNEL_ANSWER")
                || event.equalsIgnoreCase("CHANNEL_MAINTENANCE") || event.equalsIgnoreCase("DETECTED_SPEECH") || event.equalsIgnoreCase("DETECTED_TONE") || event.equalsIgnoreCase("DETECTED_SILENCE") || event.equalsIgnoreCase("DTMF")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns EventsRecgModel for speech_type detected-speech or begin-speaking, or for closed
     * while the ASR result has not been sent. Any other case, including a missing speech_type,
     * returns null and run sends nothing. It overwrites the callId that run set earlier with the
     * dialog row's callId, or "0" when there is no row or its callId is empty.
     */
    private EventsModelInterface handleAsrEvent(Map<String, Object> eventData) {
        if (eventData.get("speech_type") != null) {
            // parseBoolean treats only "true", in any case, as true; a missing flag defaults to
            // false, so a closed event without the flag is accepted.
            boolean asrResultIsSent = Boolean.parseBoolean(eventData.getOrDefault("asr_result_is_sent", "false").toString());
            if (eventData.get("speech_type").toString().equalsIgnoreCase("detected-speech") || eventData.get("speech_type").toString().equalsIgnoreCase("begin-speaking")
                    || (eventData.get("speech_type").toString().equalsIgnoreCase("closed") && !asrResultIsSent)) {
                // The uuid must be present here; run calls this only after validation has
                // confirmed it.
                StateDialog response = StateDialogTable.getInstance().get(eventData.get("uuid").toString());
                if (response != null && !StringUtils.isEmpty(response.getCallId())) {
                    eventData.put("callId", response.getCallId());
                } else {
                    eventData.put("callId", "0");
                }
                return new EventsRecgModel();
            }
        }
        return null;
    }

    /**
     * Used for DETECTED_SPEECH and DETECTED_TONE. It accepts every tone and every speech event
     * whose speech_type is missing, detected-speech or closed, except a closed DETECTED_SPEECH
     * with asr_result_is_sent "true". Other speech types, such as begin-speaking, are logged and
     * return null.
     */
    private EventsModelInterface handleDetectedSpeechEvent(Map<String, Object> eventData) {
        if (eventData.get("name").toString().equalsIgnoreCase("DETECTED_TONE") || eventData.get("speech_type") == null || eventData.get("speech_type").toString().equalsIgnoreCase("detected-speech")
                || eventData.get("speech_type") != null && eventData.get("speech_type").toString().equalsIgnoreCase("closed"))
        {
            if (eventData.get("name").toString().equalsIgnoreCase("DETECTED_SPEECH") && eventData.get("speech_type") != null && eventData.get("speech_type").toString().equalsIgnoreCase("closed")
                    && eventData.get("asr_result_is_sent") != null && eventData.get("asr_result_is_sent").toString().equalsIgnoreCase("true")) {
                logger.warn("Closed event with asr_result_is_sent \"true\" is not applicable");
                return null;
            }
            return new EventsDialAmdModel();
        } else {
            // speech_type cannot be null here, because a null speech_type already takes the
            // accepting branch above.
            logger.warn("speech-type:" + eventData.get("speech_type").toString() + " is not applicable");
            return null;
        }
    }

    /**
     * A non-empty current_event_id replaces event_id, so silence, bridge, monitor and TTS events
     * are reported under the current event id. This always returns a plain EventsModel.
     */
    private EventsModelInterface handleAndChangeEventId(Map<String, Object> eventData) {
        if (StringUtils.isNotEmpty((String) eventData.get("current_event_id"))) {
            eventData.put("event_id", eventData.get("current_event_id"));
        }
        return new EventsModel();
    }

    /**
     * playfile is expected as "file|key=eventId|key=backendApi". Only the value after '=' in the
     * second and third segments is used, and the keys are ignored. For example,
     * "hello.wav|event_id=42|backend_api=play" sets event_id "42" and backend_api "play". Returns
     * null unless both values end up non-empty.
     */
    private EventsModelInterface handlePlaybackEvents(Map<String, Object> eventData) {
        logger.debug("handlePlaybackEvents playfile:" + eventData.get("playfile"));

        // Rejects the event only when playfile has no '|' and moh_status is present with a value
        // other than startMoh or stopMoh. A playfile without '|' and without moh_status passes,
        // and then depends on event_id and backend_api already being in the event.
        if ((eventData.get("playfile") != null) && (!eventData.get("playfile").toString().contains("|")) && (eventData.get("moh_status") != null) && (!eventData.get("moh_status").equals("startMoh"))
                && (!eventData.get("moh_status").equals("stopMoh"))) {
            logger.error("play file param does not contain eventid, api or moh_status is in progress");
            return null;
        }
        // A missing playfile becomes "", which splits into a single segment, so nothing is
        // extracted.
        String playfile = StringUtils.defaultString((String) eventData.get("playfile"));
        String[] keyValue;
        String[] parts = playfile.split("\\|");

        if (parts.length >= 2 && parts[1].contains("=")) {
            // The -1 limit keeps an empty value, so "event_id=" gives "" and the empty check below
            // rejects it. "a=b=c" gives "b", because only the second piece is read.
            keyValue = parts[1].split("=", -1);
            logger.debug("event_id :" + keyValue[1]);
            eventData.put("event_id", keyValue[1]);
        }

        if (parts.length >= 3 && parts[2].contains("=")) {
            logger.debug("backend_api part :" + parts[2]);
            keyValue = parts[2].split("=", -1);
            logger.debug("backend_api :" + keyValue[1]);
            eventData.put("backend_api", keyValue[1]);
        }
        // These checks apply whether the values came from playfile or were already present in the
        // event.
        if (StringUtils.isEmpty((String) eventData.get("backend_api"))) {
            logger.error("backend_api missing or empty");
            return null;
        }
        if (StringUtils.isEmpty((String) eventData.get("event_id"))) {
            logger.error("event_id missing or empty");
            return null;
        }
        return new EventsPlayFileModel();
    }

    /**
     * Requires a '|' in playfile; a null playfile also fails. The values are then extracted as in
     * handlePlaybackEvents, and RECORD names are rewritten before the required-field checks.
     */
    private EventsModelInterface handleRecordEvents(Map<String, Object> eventData) {
        logger.debug("handleRecordEvents playfile:" + eventData.get("playfile"));

        if (!StringUtils.contains((String) eventData.get("playfile"), "|")) {
            logger.error("record file param does not contain eventid, api");
            return null;
        }
        String[] keyValue;
        String playfile = eventData.get("playfile").toString();
        String[] parts = playfile.split("\\|");
        if (parts.length >= 2 && parts[1].contains("=")) {
            keyValue = parts[1].split("=", -1);
            eventData.put("event_id", keyValue[1]);
        }
        if (parts.length >= 3 && parts[2].contains("=")) {
            keyValue = parts[2].split("=", -1);
            eventData.put("backend_api", keyValue[1]);
        }

        // Renames RECORD_STOP to RECORD_DATA and RECORD_DONE to RECORD_STOP; RECORD_FAIL keeps its
        // name. The else-if stops a RECORD_DONE event from being renamed a second time, to
        // RECORD_DATA.
        if (eventData.get("name").toString().equalsIgnoreCase("RECORD_STOP")) {
            eventData.put("name", "RECORD_DATA");
        } else if (eventData.get("name").toString().equalsIgnoreCase("RECORD_DONE")) {
            eventData.put("name", "RECORD_STOP");
        }

        if (StringUtils.isEmpty((String) eventData.get("backend_api"))) {
            logger.error("backend_api missing or empty");
            return null;
        }
        if (StringUtils.isEmpty((String) eventData.get("event_id"))) {
            logger.error("event_id missing or empty");
            return null;
        }

        return new EventsModel();
    }

    private long validateIpAddress(String ipAddress, boolean handleDomainName) {
        // ipAddress can either be a domain name; or an IP address
        if (ipAddress == null || ipAddress.isEmpty()) {
            logger.error("validateIpAddress - Could not validate the ip address because it is empty ");
            return 0;
        }

        try {
            InetAddress addr = InetAddresses.forString(ipAddress);
            logger.debug("validateIpAddress - returning:" + UnsignedInts.toLong(InetAddresses.coerceToInteger(addr)));
            return UnsignedInts.toLong(InetAddresses.coerceToInteger(addr));
        } catch (Exception e) {
            if (!handleDomainName) {
                logger.warn("validateIpAddress - exception:" + e.getMessage());
                return 0;
            }

            logger.debug("validateIpAddress - exception:" + e.getMessage() + " checking if it is domain name:" + ipAddress);
            try {
                InetAddress addr = InetAddress.getByName(ipAddress);
                logger.debug("validateIpAddress: returning:" + UnsignedInts.toLong(InetAddresses.coerceToInteger(addr)));
                return UnsignedInts.toLong(InetAddresses.coerceToInteger(addr));
            } catch (UnknownHostException e1) {
                logger.warn("UnknownHostException exception:" + e.getMessage() + " not a proper IP address OR a domain name:" + ipAddress);
            }
        }

        return 0;
    }

    private boolean isXSBCIPValid(String carrier) {
        /**
         * X-SBC header is valid only when it ends with "_" followed by the SBC IP address
         */
        if (StringUtils.isBlank(carrier)) {
            logger.error("isXSBCIPValid - carrier is null/empty");
            return false;
        }
        String sbcIP = "";
        // capture endpoint/appName
        int pos = carrier.contains("_")?carrier.lastIndexOf("_"):-1;
        logger.info("isXSBCIPValid - carrier=" + carrier + "; pos=" + pos);
        if(pos <= 0) {
            logger.error("isXSBCIPValid - Invalid carrier (X-SBC-IP)=" + carrier);
            return false;
        }
        // capture the sbcIp
        sbcIP = carrier.substring(pos + 1);
        long destinationIp = 0;
        if (StringUtils.isNotBlank(sbcIP)) {
            destinationIp = validateIpAddress(sbcIP, false);
        }
        if (destinationIp <= 0) {
            logger.error("getSBCIpAndValidateXSBCHeader - sbcIP of the carrier is invalid [" + sbcIP + "]");
            return false;
        }
        return true;
    }
    
    /**
     * Builds a query-style string from SIP fields for a later REFER transfer, or returns null.
     * Called only when the call's dialog row exists. uuid must be present, and so must ipv4,
     * because its toString is called.
     */
    private String buildReferParamBlog(Map<String, Object> eventData) {
        /* Build refer_param_blob for Refer transfer and send to VCC in CHANNEL_ANSWER event */
        String carrier = (String) eventData.get("carrier");
        String callUuid = eventData.get("uuid").toString();
        StateDialog callDialog = StringUtils.isNotBlank(callUuid) ? StateDialogTable.getInstance().get(callUuid) : null;
        String referBlog = null;
        String sipFromUser = (String) eventData.get("sip_from_user");
        // Each SIP field is removed from the event map as it is read. These keys therefore never
        // reach the model's map, even when no blob is built.
        eventData.remove("sip_from_user");
        String sipFromHost = (String) eventData.get("sip_from_host");
        eventData.remove("sip_from_host");
        String sipFromTag = (String) eventData.get("sip_from_tag");
        eventData.remove("sip_from_tag");
        String sipToUser = (String) eventData.get("sip_to_user");
        eventData.remove("sip_to_user");
        String sipToHost = (String) eventData.get("sip_to_host");
        eventData.remove("sip_to_host");
        String sipToTag = (String) eventData.get("sip_to_tag");
        eventData.remove("sip_to_tag");
        String callDirection = (String) eventData.get("call_direction");
        eventData.remove("call_direction");

        // A carrier missing from the event falls back to the carrier stored in the dialog row,
        // which must exist at this point.
        if (StringUtils.isBlank(carrier)) {
            carrier = callDialog.getCarrier();
            logger.debug("buildReferParamBlog - carrier null for uuid=" + callUuid + ", updating from voiceDB - " + carrier + ", ipv4 - " + eventData.get("ipv4").toString());
        } 
        if(!isXSBCIPValid(carrier)) {
            logger.error("buildReferParamBlog - Invalid X-SBC format=" + carrier + " received for uuid=" + callUuid);
            return null;
        }
        // All ten values must be non-blank; if any one is blank, the method logs it and returns
        // null, and no refer_param_blog is added.
        if (StringUtils.isNotBlank(sipFromUser) && StringUtils.isNotBlank(sipFromHost) && StringUtils.isNotBlank(sipFromTag) && StringUtils.isNotBlank(sipToUser) && StringUtils.isNotBlank(sipToHost)
                && StringUtils.isNotBlank(sipToTag) && StringUtils.isNotBlank(carrier) && StringUtils.isNotBlank(eventData.get("ipv4").toString()) && StringUtils.isNotBlank(callDirection)
                && StringUtils.isNotBlank(callUuid)) {
            if (sipFromUser.contentEquals("xfer_inbound") || sipFromUser.contentEquals("xfer_outbound")) {
                // IWR dialing case: update fromUser to get original caller DN for the call
                sipFromUser = callDialog.getSipToUser();
                logger.debug("buildReferParamBlog - IWR dialog, fromUser is updated from voiceDB to - " + sipFromUser + " for uuid - " + callUuid);
            }
            // The values are joined without URL encoding, e.g.
            // "from_user=1001&from_host=h&...&uuid=u1", so any '&' or '=' in a value would split a
            // field.
            referBlog = "from_user=" + sipFromUser + "&from_host=" + sipFromHost + "&from_tag=" + sipFromTag + "&to_user=" + sipToUser + "&to_host=" + sipToHost + "&to_tag=" + sipToTag + "&carrier=" + carrier
                    + "&ipv4=" + eventData.get("ipv4").toString() + "&call_direction=" + callDirection + "&uuid=" + callUuid;
            logger.debug("buildReferParamBlog - referBlog received for uuid - " + callUuid + " : " + referBlog);
        } else {
            logger.debug("buildReferParamBlog - refer params null for uuid - " + callUuid);
        }
        return referBlog;
    }
    /**
     * current_event_id replaces event_id, and a decoded refer_events_vcc_url overwrites vcc_url.
     * As a result, REFER events go to the refer URL, not the URL decoded during validation.
     */
    private EventsModelInterface handleReferTransferEvents(Map<String, Object> eventData) {
        if (StringUtils.isNotEmpty((String) eventData.get("current_event_id"))) {
            eventData.put("event_id", eventData.get("current_event_id"));
        }
        if (StringUtils.isNotEmpty((String) eventData.get("refer_events_vcc_url"))) {
            logger.debug("refer_events_vcc_url before decode:" + eventData.get("refer_events_vcc_url"));
            String refer_events_vcc_url = null;
            try {
                refer_events_vcc_url = URLDecoder.decode(eventData.get("refer_events_vcc_url").toString(), "UTF-8");
                logger.debug("refer_events_vcc_url after decode:" + refer_events_vcc_url);
            } catch (Exception e) {
                logger.warn("Error decoding vcc_url:" + eventData.get("refer_events_vcc_url"));
                refer_events_vcc_url = eventData.get("refer_events_vcc_url").toString();
            }
            eventData.put("vcc_url", refer_events_vcc_url);
        }
        return new EventsModel();
    }
    
    
    /**
     * Elapsed milliseconds come from integer division of the nanoTime difference, so 2499999 ns
     * logs as 2 ms.
     */
    private void printEndTime(long startTime) {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String strDate = sdf.format(now);
        long endTime = System.nanoTime();
        logger.debug("vcs eventHandler: Completed processing event at:" + strDate + "vcs eventHandler: took time in ms:" + (endTime - startTime) / 1000000);
    }

    /**
     * Runs the whole pipeline: log, direct send, hangup filter, validation, dialog-state updates,
     * AI filter, callId selection, model choice, and then send or cleanup. Each early return
     * leaves the remaining steps undone.
     */
    @Override
    public void run() {
        // Must run before any logging, so the worker thread's log lines carry the submitter's
        // context.
        MDC.setContextMap(mdc);
        SimpleDateFormat sdf;
        String strDate;
        Date now;
        long startTime, endTime;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        now = new Date();
        strDate = sdf.format(now);
        logger.debug("Received event at:" + strDate);
        startTime = System.nanoTime();
        eventDebugInfo(eventData);
        endTime = System.nanoTime();
        logger.debug("vcs eventHandler: after eventDebugInfo() time in ms:" + (endTime - startTime) / 1000000);
        logger.debug("Event [" + BEManager.instance().parseJson(eventData) + "][" + strDate + "][" + (endTime - startTime) / 1000000 + "] msec");
        // For a DETECTED_SPEECH detected-speech event with a body, the info log is written from a
        // copy with body replaced by "XXXX". eventData itself keeps the real body for the model.
        if (eventData.get("name") != null && eventData.get("name").toString().equalsIgnoreCase("DETECTED_SPEECH") && eventData.get("speech_type") != null
                && eventData.get("speech_type").toString().equalsIgnoreCase("detected-speech") && eventData.get("body") != null) {
            Map<String, Object> temp = new HashMap<String, Object>();
            eventData.forEach((k, v) -> {
                if (k.equalsIgnoreCase("body")) {
                    temp.put(k, "XXXX");
                } else {
                    temp.put(k, v);
                }
            });
            logger.info("Event [" + BEManager.instance().parseJson(temp) + "][" + strDate + "][" + (endTime - startTime) / 1000000 + "] msec");
        } else {
            logger.info("Event [" + BEManager.instance().parseJson(eventData) + "][" + strDate + "][" + (endTime - startTime) / 1000000 + "] msec");
        }

        // An event that already carries restUrl with result "0" is sent as it is, with no
        // validation, state update or model. result is expected to be present whenever restUrl is.
        if (eventData.get("restUrl") != null && eventData.get("result").equals("0")) {
            sendEvent(eventData);
            printEndTime(startTime);
            return;
        }

        // Hangups caused by fs_xfer or move are dropped without touching the dialog row. call_move
        // also deletes the row. All three comparisons are exact and case-sensitive.
        if (eventData.get("name") != null && eventData.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP")) {
            // if there is a transfer to another FS then do not process the hangup
            if (eventData.get("backend_api") != null && eventData.get("backend_api").toString().contentEquals("fs_xfer")) {
                logger.debug("vcs eventHandler: CHANNEL_HANGUP due to transfer to another FS, not sending to VCC");
                return;
            } else if (eventData.get("backend_api") != null && eventData.get("backend_api").toString().contentEquals("move")) {
                logger.debug("vcs eventHandler: CHANNEL_HANGUP due to station move to another FS, not sending to VCC");
                return;
            } else if (eventData.get("backend_api") != null && eventData.get("backend_api").toString().contentEquals("call_move")) {
                logger.debug("vcs eventHandler: CHANNEL_HANGUP due to call move to another FS, not sending to VCC");
                StateDialogTable.getInstance().delete(eventData.get("uuid").toString());
                return;
            } else {
                // Any other hangup is dropped when the dialog row's stored ipv4 differs from the
                // event's ipv4 and backend_api is present and not xfer_pop_move. An example is a
                // hangup reported from a server other than the one recorded for the call.
                String uuid = eventData.get("uuid").toString();
                StateDialog callDialog = StringUtils.isNotBlank(uuid) ? StateDialogTable.getInstance().get(uuid) : null;
                // The event's ipv4 must be an IP literal here, because forString does no name
                // lookup.
                if(eventData.get("ipv4") != null && callDialog!=null && callDialog.getIpv4()!= InetAddresses.coerceToInteger((InetAddresses.forString(eventData.get("ipv4").toString()))) 
                        && eventData.get("backend_api") != null && !eventData.get("backend_api").toString().contentEquals("xfer_pop_move"))
                {
                    logger.debug("vcs eventHandler: CHANNEL_HANGUP due to differences in ipv4 comparison to StateDialogTable, not sending to VCC");
                    return;
                }
            }
        }
        EventsModelInterface model;
        Map<String, Object> map = null;

        /**
         * First Validate the event
         */
        if (!validateAndUpdateEvent(eventData)) {
            printEndTime(startTime);
            return;
        }

        endTime = System.nanoTime();
        logger.debug("vcs eventHandler: after validateAndUpdateEvent()  time in ms:" + (endTime - startTime) / 1000000);

        // These dialog-table updates run before the AI-channel filter below, so state is kept
        // current even for events that are then not sent.
        if (eventData.get("name").toString().equalsIgnoreCase("CHANNEL_CREATE")) {
            // CHANNEL_CREATE records vcc_call_id and event_id against the uuid and adds this
            // service's region to the event.
            if (StringUtils.isNotEmpty((String) eventData.get("vcc_call_id"))) {
                StateDialogTable.getInstance().updateVccCallID(eventData.get("uuid").toString(), eventData.get("vcc_call_id").toString());
            }
            if (StringUtils.isNotEmpty((String) eventData.get("event_id"))) {
                StateDialogTable.getInstance().updateEventId(eventData.get("uuid").toString(), eventData.get("event_id").toString());
            }
            eventData.put("region", ConfManager.instance().getRegion());
        } else if (eventData.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP")) {
            // This removes only the linked uuids; the dialog row itself is removed later, in
            // sendEvent or at the end of run.
            StateDialogTable.getInstance().deleteLinkedUuids(eventData.get("uuid").toString());
        } else if (eventData.get("name").toString().equalsIgnoreCase("CHANNEL_ANSWER")) {
            // CHANNEL_ANSWER stores the event id, attaches call_data and callId from the dialog
            // row, and may add REFER data. The row is then marked answered, with the carrier when
            // one applies.
            if (StringUtils.isNotEmpty((String) eventData.get("event_id"))) {
                StateDialogTable.getInstance().updateEventId(eventData.get("uuid").toString(), eventData.get("event_id").toString());
            }
            String carrier = (String) eventData.get("carrier");
            // getDomain tries domain_uid first and then the uuid, unlike the longer lookup chain
            // in findDomain.
            ConfigDomain domain = getDomain(eventData);
            String callUuid = eventData.get("uuid").toString();
            StateDialog callDialog = StringUtils.isNotBlank(callUuid) ? StateDialogTable.getInstance().get(callUuid) : null;
            // The carrier is stored only if the event carries one. The branch below can still
            // cancel that when neither REFER mode applies to the domain.
            boolean updateCarrier = StringUtils.isNotBlank(carrier);
            if (domain != null) {
                if (callDialog != null) {
                    // Data center type 1 sends no region in call_data; any other type sends the
                    // configured region.
                    String region = (ConfManager.instance().getDataCenterType() == 1) ? null : ConfManager.instance().getRegion();
                    // call_data is put into the map as an object, not a string, and the model
                    // receives it that way.
                    IWRCallData callData = new IWRCallData((String) eventData.get("sip_to_tag"), (String) eventData.get("sip_from_tag"), BEManager.instance().ipToString(callDialog.getContactHost()),
                            callDialog.getDomainUid(), callDialog.getUuid(), callDialog.getSipToUser(), region);
                    logger.debug("adding call_data to answer event " + callData);
                    eventData.put("call_data", callData);
                    eventData.put("callId", callDialog.getCallId());
                }
                // build refer param blog for Refer transfer and send to VCC in CHANNEL_ANSWER event
                if (ConfigFeatureTable.getInstance().isFeatureEnabled(domain.getDomainUid(), "REFER_TRANSFER")) {
                    // Just update carrier in StateDialogTable for this case
                    logger.debug(callUuid + " - Phase1 REFER : updating carrier");
                }
                else if (callDialog != null && !ConfigStationTable.instance().isStation(callDialog.getSipToUser()) && domain.getReferTransfer() == 1) {
                    // For GA Refer Transfer
                    logger.debug(callUuid + " - GA REFER : updating carrier");
                    // Configured at domain level
                    String referBlog = buildReferParamBlog(eventData);
                    // Both keys are added only when a blob was built. sbc_session_info prefers the
                    // event's carrier and falls back to the dialog's carrier.
                    if(StringUtils.isNotBlank(referBlog)) {
                        eventData.put("refer_param_blog", referBlog);
                        eventData.put("sbc_session_info", StringUtils.isNotBlank(carrier)?carrier: callDialog.getCarrier());
                        logger.info("Adding 'refer_param_blog' : " + referBlog + " and 'sbc_session_info' : " + eventData.get("sbc_session_info") + " in CHANNEL_ANSWER event to VCC for uuid=" +callUuid);
                    }
                } else {
                    // updateCarrier is cleared only on this path. The feature-flag path keeps the
                    // carrier update without a blob, and a missing domain keeps it too.
                    logger.info("Call dialog doesn't exist for uuid-" + callUuid + " OR Neither FVS nor domain level Refer Transfer feature is enabled for domain-" + domain.getDomainUid());
                    updateCarrier = false;
                }
            }
            // update carrier if valid
            if (updateCarrier) {
                // The carrier is written only when it is non-blank; otherwise only the answered
                // state changes.
                StateDialogTable.getInstance().updateAnsweredAndCarrier(eventData.get("uuid").toString(), carrier);
            } else {
                StateDialogTable.getInstance().updateAnswered(eventData.get("uuid").toString());
            }
        } else if (eventData.get("name").toString().equalsIgnoreCase("CHANNEL_MOVE_COMPLETE")) {
            if (StringUtils.isNotEmpty((String) eventData.get("event_id"))) {
                // CHANNEL_MOVE_COMPLETE only refreshes the stored event id.
                StateDialogTable.getInstance().updateEventId(eventData.get("uuid").toString(), eventData.get("event_id").toString());
            }
        }
        else if (eventData.get("name").toString().equalsIgnoreCase("CHANNEL_UNBRIDGE")) {
            // CHANNEL_UNBRIDGE needs bridge_uuid, which is removed from the dialog's bridge set
            // for this uuid.
            StateDialogTable.getInstance().deleteBridgeUuid(eventData.get("uuid").toString(),eventData.get("bridge_uuid").toString());
        }

        // filter out the channel events of AI channels, they are not needed by VCC
        if (isEventNotNeededByVCC(eventData)) {

            // This return comes after the dialog updates above, so AI channels still keep their
            // state current.
            logger.debug("vcs eventHandler: event:" + eventData.get("name").toString() + "  is AI channel related, not sending to VCC");
            return;
        }

        endTime = System.nanoTime();
        logger.debug("vcs eventHandler: after channel events()  time in ms:" + (endTime - startTime) / 1000000);

        /**
         * Create the appropriate model and process the incoming events. The code below will just prepare the data structures
         *
         */

        // prepare the data for sending the events
        if ((eventData.get("backend_api") != null && eventData.get("backend_api").toString().contentEquals("inboundCall")) || (eventData.get("backend_api") != null && eventData.get("backend_api").toString().contentEquals("xfer_dc_to_dc")) || (!isChannelCommonEvent(eventData.get("name").toString()))) {

            // For inboundCall, xfer_dc_to_dc or non-common events, callId comes from the dialog
            // row, or is "0" when there is no row or its callId is empty.
            StateDialog response = StateDialogTable.getInstance().get(eventData.get("uuid").toString());
            endTime = System.nanoTime();
            logger.debug("vcs eventHandler: after StateDialogTable get()  time in ms:" + (endTime - startTime) / 1000000);
            if (response != null) {
                if (response.getCallId() != null && !response.getCallId().isEmpty()) {
                    eventData.put("callId", response.getCallId());
                } else {
                    eventData.put("callId", "0");
                }
            } else {
                eventData.put("callId", "0");
            }
            // update callId for remote xfer
            if (eventData.get("callId") != null && StringUtils.equals("0", (String) eventData.get("callId"))
                    && (eventData.get("backend_api") != null && eventData.get("backend_api").toString().contentEquals("xfer_dc_to_dc"))) {
                // For a remote xfer_dc_to_dc with no local callId, the event's decoded call_id is
                // used instead; it stays "0" when call_id is absent.
                String decoded_call_id = "0";
                if (eventData.get("call_id") != null) {
                    try {
                        decoded_call_id = URLDecoder.decode(eventData.get("call_id").toString(), "UTF-8");
                        logger.debug("call_id after decode:" + decoded_call_id);
                    } catch (Exception e) {
                        logger.warn("Error decoding call_id:" + eventData.get("call_id"));
                        decoded_call_id = eventData.get("call_id").toString();
                    }
                }
                eventData.put("callId", decoded_call_id);
            }
        } else {
            // Common channel events on other backends use the escaped uuid as callId, and "0" when
            // uuid is empty.
            if (StringUtils.isNotEmpty((String) eventData.get("uuid"))) {
                eventData.put("callId", BEManager.instance().escape(eventData.get("uuid").toString()));
            } else {
                eventData.put("callId", "0");
            }
        }

        // Common events need both backend_api and event_id to get a model, unless they are a
        // DETECTED_SPEECH with asr_event_id. createConference never gets one. A null model means
        // nothing is sent.
        if (isChannelCommonEvent(eventData.get("name").toString())) {
            if (eventData.get("name").toString().equalsIgnoreCase("DETECTED_SPEECH") && eventData.get("asr_event_id") != null) {
                model = handleAsrEvent(eventData);
            } else if (eventData.get("backend_api") != null && eventData.get("event_id") != null) {
                // intercept create conf events
                if ((eventData.get("backend_api") != null) && (!eventData.get("backend_api").toString().equalsIgnoreCase("createConference"))) {
                    // connect events, apart from DTMF, use EventsConnectModel; DTMF on connect
                    // falls through to the plain model.
                    if ((eventData.get("backend_api") != null) && (eventData.get("backend_api").toString().equalsIgnoreCase("connect"))
                            && (eventData.get("name").toString().equalsIgnoreCase("DTMF") != true)) {
                        model = new EventsConnectModel();
                    } else {
                        if (!(eventData.get("name").toString().equalsIgnoreCase("DETECTED_SPEECH")) && (!eventData.get("name").toString().equalsIgnoreCase("DETECTED_TONE"))) {
                            if (eventData.get("name").toString().equalsIgnoreCase("DETECTED_SILENCE")) {
                                model = handleAndChangeEventId(eventData);
                            } else {
                                logger.debug("event name:" + eventData.get("name"));
                                model = new EventsModel();
                            }
                        } else {
                            model = handleDetectedSpeechEvent(eventData);
                        }
                    }
                } else {
                    model = null;
                }
            } else {
                model = null;
            }

        } else {
            // Events outside the common set are routed by name, and any other name gets a plain
            // EventsModel. This catch-all includes AI_STOP and CHANNEL_MOVE_COMPLETE.
            if ((eventData.get("name").toString().equalsIgnoreCase("RECORD_STOP")) || (eventData.get("name").toString().equalsIgnoreCase("RECORD_DONE")) || (eventData.get("name").toString().equalsIgnoreCase("RECORD_FAIL"))) {
                model = handleRecordEvents(eventData);
            } else if ((eventData.get("name").toString().equalsIgnoreCase("PLAYBACK_START")) || (eventData.get("name").toString().equalsIgnoreCase("PLAYBACK_FAIL"))
                    || (eventData.get("name").toString().equalsIgnoreCase("PLAYBACK_STOP"))) {
                model = handlePlaybackEvents(eventData);
            } else if ((eventData.get("name").toString().equalsIgnoreCase("START_MONITOR")) || (eventData.get("name").toString().equalsIgnoreCase("STOP_MONITOR")) || (eventData.get("name").toString().equalsIgnoreCase("CHANNEL_BRIDGE")) || (eventData.get("name").toString().equalsIgnoreCase("CHANNEL_UNBRIDGE")) || (eventData.get("name").toString().equalsIgnoreCase("TTS_ERROR")) || (eventData.get("name").toString().equalsIgnoreCase("TTS_BREAK"))
                    || (eventData.get("name").toString().equalsIgnoreCase("TTS_SUCCESS"))) {
                model = handleAndChangeEventId(eventData);
            } else if ((eventData.get("name").toString().equalsIgnoreCase("REFER_TRANSFER_START")) || (eventData.get("name").toString().equalsIgnoreCase("REFER_TRANSFER_SUCCESS"))
                    || (eventData.get("name").toString().equalsIgnoreCase("REFER_TRANSFER_FAILED"))) {
                model = handleReferTransferEvents(eventData);
            } else {
                model = new EventsModel();
            }
        }

        /**
         * Now prepare the json and send the event
         *
         */
        if (model != null) {
            logger.debug("EventThread calling getModelData()");
            // The model turns the prepared event into the outgoing map, and only that map is sent.
            map = model.getModelData(eventData);
            // Both branches return, so the hangup cleanup below runs only when no model was
            // chosen. With a model, sendEvent deletes the row when the map's name is
            // CHANNEL_HANGUP or AI_STOP, and does not delete it when the map is not sent.
            if (map.get("restUrl") != null && map.get("result").equals("0")) {
                sendEvent(map);
                printEndTime(startTime);
                return;
            } else {
                return;
            }
        }

        // For example, a CHANNEL_HANGUP without backend_api gets no model, so its dialog row is
        // deleted here.
        if (eventData.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP") == true) {
            logger.debug("CHANNEL_HANGUP on internal channel uuid:" + eventData.get("uuid") + " clearing the stateDialog table");
            StateDialogTable.getInstance().delete(eventData.get("uuid").toString());
        }
        printEndTime(startTime);
    }

    /**
     * Sends a model's map, or a ready-made event, to VCC. Hangup and unbridge events in data
     * center type 0 go to DC VAS first, and then the dialog row is cleared for hangup or AI_STOP.
     */
    private void sendEvent(Map<String, Object> result) {
        String vccUrl = null;
        // The JSON body is built from result at this point, so keys put into result afterwards
        // (domainUid and vccUrl below) are not part of what is sent.
        JSONObject obj = new JSONObject(result);
        logger.debug("json to string:" + obj.toString());
        // In data center type 0, CHANNEL_UNBRIDGE goes to DC VAS and then also continues to the
        // VCC path below. CHANNEL_HANGUP stops after the DC VAS step.
        if (isChannelEvent(result.get("name").toString()) && ConfManager.instance().getDataCenterType() == 0) {
            ConfigDomain domain = findDomain(result);
            if (domain == null) {
                logger.error("EventThread::sendEvent - could not get domain, no event send");
            } else { 
                logger.debug("ConfigDomain [ " + domain + " ] ");
                result.put("domainUid", domain.getDomainUid());
                // The domain must have a farm entry, because its front-end VIP is read directly to
                // form the DC VAS URL.
                ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
                vccUrl = BEManager.instance().getDCVASUrl(farm.getFeVip());
                logger.debug("Sending event to DC VAS [" + vccUrl + "] eventUrl [" + result.get("restUrl") + "]");
                String response = BEManager.instance().restVccPut(vccUrl, result.get("restUrl").toString(), obj, String.class);
                logger.debug("Response for the event  sent is [" + response + "]");
            }
            // The row is deleted and the method returns even when no domain was found and nothing
            // was sent.
            if ((result.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP") == true) || (result.get("name").toString().equalsIgnoreCase("AI_STOP") == true)) {
                logger.debug("POP CHANNEL_HANGUP not sending to VCC, event processed for the uuid:" + result.get("uuid") + " clearing the stateDialog table");
                StateDialogTable.getInstance().delete(result.get("uuid").toString());
                return;
            }
        }

        // An explicit vccUrl is used unless it is missing, empty or "0". Otherwise the URL comes
        // from the domain found by findDomain.
        if (result.get("vccUrl") != null && !result.get("vccUrl").toString().isEmpty() && !result.get("vccUrl").toString().contentEquals("0")) {
            vccUrl = result.get("vccUrl").toString();
        } else {
            ConfigDomain domain = findDomain(result);
            if (domain == null) {
                logger.error("EventThread::sendEvent - could not get domain, no event send");
            } else { 
                logger.debug("ConfigDomain [ " + domain + " ] ");
                vccUrl = EnvManager.getInstance().getVccUrl(domain);
                result.put("vccUrl", vccUrl);
            }
        }
        // Nothing is sent when no URL could be determined. restUrl must be present, since its
        // toString is called.
        if (StringUtils.isNotEmpty(vccUrl)) {
            logger.debug("Sending event to vccUrl [" + vccUrl + "] eventUrl [" + result.get("restUrl") + "]");
            String response = BEManager.instance().restVccPut(vccUrl, result.get("restUrl").toString(), obj, String.class);
            logger.debug("Response for the event  sent is [" + response + "]");
        }

        // The dialog row is cleared for CHANNEL_HANGUP or AI_STOP whether or not the PUT was made.
        if ((result.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP") == true) || (result.get("name").toString().equalsIgnoreCase("AI_STOP") == true)) {
            logger.debug("CHANNEL_HANGUP event processed for the uuid:" + result.get("uuid") + " clearing the stateDialog table");
            StateDialogTable.getInstance().delete(result.get("uuid").toString());
        }
    }
    
    /**
     * Tries domain_uid, then userId, stationId, callId and confId in that order, and stops at the
     * first match. Each fallback value is skipped when empty or "0". For example, a callId of "0",
     * set when there was no dialog row, falls through to confId.
     */
    private ConfigDomain findDomain(Map<String, Object> result) {
        ConfigDomain domain = null;
        String domainUid = (String) result.get("domain_uid");
        if (StringUtils.isNotEmpty(domainUid)) {
            domain = ConfigDomainTable.instance().get(domainUid);
        }
        if (domain == null) {
            if(result.get("userId") != null && !result.get("userId").toString().isEmpty() && !result.get("userId").toString().contentEquals("0")) {
                domain = ConfigDomainTable.instance().getByUserUid(result.get("userId").toString());
            }
            if (domain == null) {
                if(result.get("stationId") != null && !result.get("stationId").toString().isEmpty() && !result.get("stationId").toString().contentEquals("0")) {
                    domain = ConfigDomainTable.instance().getByStationUid(result.get("stationId").toString());
                }
                if (domain == null) {
                    if(result.get("callId") != null && !result.get("callId").toString().isEmpty() && !result.get("callId").toString().contentEquals("0")) {
                        domain = ConfigDomainTable.instance().getByCallId(result.get("callId").toString());
                    }
                    if (domain == null) {
                        if(result.get("confId") != null && !result.get("confId").toString().isEmpty() && !result.get("confId").toString().contentEquals("0")) {
                            domain = ConfigDomainTable.instance().getByConferenceUid(result.get("confId").toString());
                        }
                    }
                }
            }
        }
        return domain;
    }
    
    /**
     * Returns an empty string, so logging this object shows nothing about its event.
     */
    @Override
    public String toString() {
        return "";
    }

    /**
     * Only domain_uid and then uuid are tried. Returns null when both are missing or unknown, and
     * the answer handling then skips the call_data and REFER steps.
     */
    private ConfigDomain getDomain(Map<String, Object> data) {
        String domainUid = (String) data.get("domain_uid");
        ConfigDomain domain = null;
        if (StringUtils.isNotEmpty(domainUid)) {
            domain = ConfigDomainTable.instance().get(domainUid);
        }
        if (domain == null) {
            if(data.get("uuid") != null && !data.get("uuid").toString().isEmpty()) {
                domain = ConfigDomainTable.instance().getByUuId(data.get("uuid").toString());
            }
        }
        return domain;
    }

}
