/*
 * Holds one lazily created helper that owns a shared, pooled RestTemplate and offers HTTP calls
 * with retry plus string, hashing and formatting utilities. sendRequest and restPut each loop up
 * to the configured retry count. They stop early only when shouldRetry sees a socket error about
 * too many open files, and return null when no attempt succeeds. The HTTP client, factory and
 * template are static, and they are only configured once the first instance() call runs the
 * private constructor. sendConferenceEvent builds an event path and JSON body from dialog and
 * domain lookups and sends it through restVccPut.
 */
package com.syratec.voiceConfigurationService.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.voiceConfigurationService.db.exception.DBExceptionView;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomain;
import com.syratec.voiceConfigurationService.db.tables.ConfigDomainTable;
import com.syratec.voiceConfigurationService.db.tables.StateDialog;
import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class BEManager {

    /**
     * Volatile so the double-checked read in instance() sees a fully built object.
     */
    private static volatile BEManager beManager = null;
    static Logger logger = LoggerFactory.getLogger(BEManager.class);

    /**
     * Shared by all callers; the constructor later sets its timeouts and swaps in the pooled
     * HttpClient.
     */
    private static HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
    private static RestTemplate restTemplate = new RestTemplate(requestFactory);
    private static PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();

    /**
     * Mutates the static factory and template; instance() ensures this runs once.
     */
    private BEManager(){

        requestFactory.setReadTimeout(ConfManager.instance().getHTTPReadTimeout());
        requestFactory.setConnectTimeout(ConfManager.instance().getHTTPConnectionTimeout());

        // These 1000 ms values become the client's default request config, while the factory
        // timeouts above come from ConfManager.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(1000)
                .setConnectTimeout(1000)
                .setSocketTimeout(1000).build();

        poolingHttpClientConnectionManager.setMaxTotal(10000);
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(10000);
        // Idle connections are evicted after the configured inactivity time in milliseconds.
        // Automatic retries are disabled, so only the loops in sendRequest and restPut retry.
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(poolingHttpClientConnectionManager)
                .setMaxConnPerRoute(10000)
                .setMaxConnTotal(10000)
                .evictIdleConnections(ConfManager.instance().getHttpConnectionInactivityTimeout(), TimeUnit.MILLISECONDS)
                .evictExpiredConnections()
                .disableAutomaticRetries()
                .setDefaultRequestConfig(requestConfig)
                .build();
        requestFactory.setHttpClient(httpClient);

        // Turning off writeAcceptCharset stops the string converter from adding its own long
        // Accept-Charset header; both request methods set UTF-8 themselves.
        for (HttpMessageConverter<?> converter : restTemplate.getMessageConverters()) {
            if(converter instanceof StringHttpMessageConverter) {
                ((StringHttpMessageConverter) converter).setWriteAcceptCharset(false);
            }
        }
    }

    /**
     * Double-checked locking: the outer check skips the lock once the object is built, and the
     * inner check stops two threads that both saw null from building it twice.
     */
    public static BEManager instance() {
        if (beManager == null){
            synchronized (BEManager.class) {
                if (beManager == null)
                    beManager = new BEManager();
            }
        }
        return beManager;
    }

    /**
     * Serializes requestEntity to JSON with Jackson and sends it with the given method. It returns
     * the body as text, an empty string when the reply has no body, or null when no attempt
     * succeeded. Only RestClientException is caught; other runtime errors reach the caller.
     */
    public String sendRequest(HttpMethod method, String url, Object requestEntity) {
        // Jsoup.clean strips markup from the URL before it is logged.
        logger.info("sendPUT URL: [" + method + "]" + Jsoup.clean(url, Whitelist.basic()));
        // Timing starts before the loop, so logged durations cover every attempt so far.
        long startTime = System.nanoTime();

        // Jsonize request
        String requestBody = null;
        // A null entity leaves the body null, so the request carries headers only.
        if (requestEntity != null) {
            requestBody = parseJson(requestEntity);
        }

        // Create headers
        HttpHeaders headers = new HttpHeaders();
        MediaType mediaType = new MediaType("application","json", StandardCharsets.UTF_8);
        headers.setContentType(mediaType);
        ArrayList<Charset> acceptCharset= new ArrayList<Charset>();
        acceptCharset.add(StandardCharsets.UTF_8);
        headers.setAcceptCharset(acceptCharset);
        HttpEntity<String> entity = new HttpEntity<String>(requestBody, headers);

        ResponseEntity<String> response = null;

        // With a configured retry count of zero or less the loop never runs and null is returned.
        for (int i = 0; i < ConfManager.instance().getHTTPMaxRetry(); ++i) {
            try {
                response = restTemplate.exchange(url,method,entity,String.class);
                long endTime = System.nanoTime();
                String body = response.hasBody() ? response.getBody() : "";

                // Cleaned and cut to 78 characters only for the log; the raw body is what gets
                // returned.
                String cleanedBody = Jsoup.clean(body, Whitelist.basic());

                // log status code and the start of the response body
                logger.info("sendRequest API took time in ms: {}, ({}) {{}}", (endTime - startTime) / 1000000,
                        Jsoup.clean(String.valueOf(response.getStatusCode()), Whitelist.basic()), cleanedBody.length() > 78 ? cleanedBody.substring(0, 78) : cleanedBody);
                return body;
            } catch (RestClientException e) {
                logger.warn("restPut RestClientException :" + e.getMessage());

                // getMostSpecificCause gives the deepest cause, or the exception itself when it
                // has none.
                if (!shouldRetry(e.getMostSpecificCause())) {
                    break;
                }
            }
        }

        // Reached after the last failed attempt or an early stop; either way the result is null.
        long endTime = System.nanoTime();
        logger.warn("too many attempts, restPut API took time in ms:" + (endTime - startTime) / 1000000);
        return null;
    }

    /**
     * Builds a new ObjectMapper per call and returns null both for null input and for a
     * serialization failure.
     */
    public String parseJson(Object entity){
        if (entity == null) {
            logger.debug("Cannot parse null json ");
            return null;
        }
        try {
            return new ObjectMapper().writeValueAsString(entity);
        } catch (JsonProcessingException e) {
            logger.warn("Could not parse Json for url [" + e.getMessage() + "] ");
            return null;
        }
    }

    /**
     * A value starting with a space gets "+" prepended with the space kept, so " 15551234" becomes
     * "+ 15551234". Otherwise every "%2b" or "%2B" is replaced, so "%2B15551234" becomes
     * "+15551234".
     */
    public String convertPlus(String phone) {
        if (phone == null) {
            logger.debug("US phone number is null ");
            return null;
        }
        if(phone.startsWith(" "))
            phone = "+"+ phone;
        else
            for (CharSequence replaceStr: Arrays.asList("%2b", "%2B")) {
                if (phone.contains(replaceStr)) {
                    phone = phone.replace(replaceStr, "+");
                }
            }
        return phone;
    }

    /**
     * Maps the encoded forms "%23" to "#" and "%2a" or "%2A" to "*"; any other value, including an
     * already decoded one, comes back unchanged.
     */
    public String convertDTMF(String dtmf) {
        logger.debug("Checking DTMF Conversion [" + dtmf + "] ");
        if (dtmf == null)
            return null;
        if (dtmf.equals("%23")) {
            logger.debug("Convert DTMF to [#] ");
            return "#";
        } else if (dtmf.equals("%2a") || dtmf.equals("%2A")) {
            logger.debug("Convert DTMF to [*] ");
            return "*";
        } else {
            logger.debug("There is no need to convert DTMF [" + dtmf + "] ");
            return dtmf;
        }
    }


    /**
     * Sends requestEntity.toString() as the PUT body, so a JSONObject goes out as its JSON text; a
     * null entity sends no body and no headers. When the reply has no body, a new responseType
     * instance is made by reflection, which for String is an empty string.
     */
    @SuppressWarnings("unchecked")
    public <T> T restPut(String dst,String restUrl, Object requestEntity, Class<T> responseType) {
        String url = dst + restUrl;
        logger.info("restPut URL: [PUT]" + url );
        long startTime = System.nanoTime();

        // Create headers
        HttpHeaders headers = new HttpHeaders();
        MediaType mediaType = new MediaType("application","json", StandardCharsets.UTF_8);
        headers.setContentType(mediaType);
        ArrayList<Charset> acceptCharset= new ArrayList<Charset>();
        acceptCharset.add(StandardCharsets.UTF_8);
        headers.setAcceptCharset(acceptCharset);

        HttpEntity<Object> entity = null;
        if (requestEntity != null) {
            entity = new HttpEntity<Object>(requestEntity.toString(), headers);
        }

        ResponseEntity<T> response = null;

        // Same retry rule as sendRequest. An InstantiationException or IllegalAccessException from
        // building the empty body is logged, and the loop sends the PUT again.
        for (int i = 0; i < ConfManager.instance().getHTTPMaxRetry(); ++i) {
            try {
                response = restTemplate.exchange(url, HttpMethod.PUT,entity, responseType);
                long endTime = System.nanoTime();
                T body = response.hasBody() ? response.getBody() : responseType.newInstance();

                String bodyString = body.toString();
                // log status code and the start of the response body
                logger.info("restPut API took time in ms: {}, ({}) {{}}", (endTime - startTime) / 1000000,response.getStatusCode(), bodyString.length() > 78 ? bodyString.substring(0, 78) : bodyString);
                return body;
            } catch (RestClientException e) {
                logger.warn("restPut REST exception:" + e.getMessage());
                if (!shouldRetry(e.getMostSpecificCause()))
                    break;
            } catch (InstantiationException | IllegalAccessException e) {
                logger.error("restPut REST exception:" + e.getMessage());
            }
        }

        long endTime = System.nanoTime();
        logger.warn("restPut no more attempts, restPut API took time in ms:" + (endTime - startTime) / 1000000);
        return null;
    }

    /**
     * Alias for restPut with vccUrl as the base URL.
     */
    public <T> T restVccPut(String vccUrl,String restUrl, Object requestEntity, Class<T> responseType) {
        return restPut(vccUrl, restUrl, requestEntity, responseType);
    }


    public boolean isDigit(char ch) {
        return (ch >= '0' && ch <= '9');
    }

    /**
     * Only ASCII letters pass; case is ignored by lowering first, so 'É' fails.
     */
    public boolean isLetter(char ch) {
        return ((Character.toLowerCase(ch) >= 'a') && (Character.toLowerCase(ch) <= 'z'));
    }

    /**
     * Prefixes each character found in specialChars with a backslash and keeps digits, ASCII
     * letters, '-' and '_' as they are. Any other character makes the whole result empty, and null
     * also gives an empty string. For example "a.b" becomes "a\.b" and "aé" becomes "".
     */
    public String escape(String esc) {
        StringBuffer es = new StringBuffer();
        boolean isEscape = false;
        char ch = 0;
        String specialChars = "~`!@#$%^&*()+=|\\{}[];:\'\"?/ <>.,\n\t\r\0\b\t ";
        if(esc == null){
            return "";
        }
        logger.debug("The unescaped string is [" + esc + "] ");
        for (int i = 0; i < esc.length(); i++) {
            ch = esc.charAt(i);
            for (int j = 0; j < specialChars.length(); j++) {
                if (ch == specialChars.charAt(j)) {
                    es.append('\\');
                    // isEscape lets a special character skip the allowed-character check below; it
                    // is reset after each character.
                    isEscape = true;
                }
            }
            if (!isEscape && !isDigit(ch) && !isLetter(ch) && ch != '-' && ch != '_') {
                logger.warn("The character [" + ch + "] is not allowed ");
                return "";
            }
            es.append(esc.charAt(i));
            isEscape = false;
        }
        logger.debug("The escaped string is [" + es.toString() + "] ");
        return es.toString();
    }

    /**
     * Replaces each "?" in order with the next parameter as a quoted literal. "?" marks beyond the
     * parameters stay as they are, and a null array substitutes nothing. For example "id=? and
     * n=?" with [5, "O'Brien"] gives "id='5' and n='O''Brien'"; a null element becomes 'null'.
     */
    public String sqlParamsFormat(String query, Object[] params) {
        String formattedQuery = "";
        int i, j=0;
        int size = (params == null) ? 0 : params.length;
        if(query == null) {
            logger.debug("The query is empty in mysql parameters format ");
            return null;
        }
        for(i=0; i<query.length(); i++) {
            // backslashes inside a value are escaped and quotes are doubled so it cannot end the literal
            if(query.charAt(i) == '?' && j < size)
                formattedQuery = formattedQuery + "'" + String.valueOf(params[j++]).replace("\\", "\\\\").replace("'", "''") + "'";
            else
                formattedQuery= formattedQuery + query.charAt(i);
        }
        return formattedQuery;
    }

    public String randomString() {
        return UUID.randomUUID().toString();
    }

    /**
     * Result lies in [min, max] inclusive: min 1 and max 6 give nextInt(6) + 1, so 1 to 6. max
     * must be at least min, or nextInt gets a non-positive bound and throws
     * IllegalArgumentException.
     */
    public int randInt(int min, int max) {
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Hashes "username:domain:password" with SHA-256 into 64 uppercase hex characters, or returns
     * null if any argument is null. getBytes uses the platform default charset, so non-ASCII input
     * can hash differently on other platforms.
     */
    public String calcHa1(Object username, Object domain, Object password) {
        if(username != null && password != null && domain != null){
            String ha1Str = username + ":" + domain + ":" + password;
            String ha1 = null;
            logger.debug("Calculating  SHA-256 string:" + username + ":" + domain + ":****");
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] array = sha256.digest(ha1Str.getBytes());
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < array.length; ++i) {
                    // Or-ing 0x100 forces three hex digits and substring(1) keeps the last two, so
                    // byte 0x0A gives "10A" and then "0A".
                    sb.append(String.format("%02X", (array[i] & 0xFF) | 0x100).substring(1));
                }
                ha1 = sb.toString();
            }
            catch (NoSuchAlgorithmException e) {
            }
            // Stays null if SHA-256 is unavailable, since that exception is ignored.
            return ha1;

        }else{
            logger.warn("Cannot calculate ha1 because the username, password or domain are null ");
            return null;
        }

    }

    /**
     * Sends an "answered" conference event to the VCC endpoint; the PUT result is discarded, so
     * failures only show in the log.
     */
    public void sendConferenceEvent(String event, String confId, String uuid, String eventId, String api, String vccUrl)
            throws DBExceptionView {
        logger.debug("sendConferenceEvent: event [" + event + "] conferenceId [" + confId + "] eventId [" +eventId +"] vccUrl [" +vccUrl +"]");
        Map<String,Object> map = new HashMap<String,Object>();

        // callId falls back to "0" when no dialog is stored for uuid or its call id is empty.
        StateDialog dialog = StateDialogTable.getInstance().get(uuid);
        if(dialog != null && dialog.getCallId() != null && !dialog.getCallId().isEmpty()) {
            map.put("callId", dialog.getCallId());
        }
        else {
            map.put("callId", "0");
        }
        map.put("eventId", eventId);
        map.put("confId", confId);
        map.put("userId", "0");
        map.put("name", event);
        map.put("api", api);
        map.put("status", "answered");
        map.put("httpResponseMessage", "conference status");
        map.put("httpResponseCode", 200);
        map.put("httpResponse", "OK");
        // For eventId "e1", callId "0", confId "c9", api "start" and name "joined", this gives
        // "/event/e1/user/0/call/0/conference/c9/start/name/joined/status/answered".
        String restUrl = "/event/" + map.get("eventId") + "/user/" + map.get("userId") + "/call/" + map.get("callId") + "/conference/" + map.get("confId") + "/" + map.get("api") + "/name/" + map.get("name") + "/status/" + map.get("status");
        // Without a given vccUrl, one is looked up from the domain owning the conference and also
        // put into the JSON body; a supplied vccUrl is not added to the body.
        if (vccUrl == null || vccUrl.isEmpty()) {
            ConfigDomain domain = ConfigDomainTable.instance().getByConferenceUid(map.get("confId").toString());
            vccUrl = EnvManager.getInstance().getVccUrl(domain);
            map.put("vccUrl", vccUrl);
        }
        // Nothing is sent when no URL could be found.
        if (vccUrl != null && !vccUrl.isEmpty()) {
            logger.debug("SENDING the Event:" + restUrl);
            JSONObject obj = new JSONObject(map);
            logger.debug("json to string:" + obj.toString());
            instance().restVccPut(vccUrl,restUrl, obj, String.class);
        }
    }

    /**
     * Returns false only for a SocketException whose message mentions too many open files; every
     * other cause gets another attempt.
     */
    private boolean shouldRetry(Throwable t) { //SocketException
        if ((t instanceof SocketException) && StringUtils.isNotBlank(t.getMessage())
                && t.getMessage().contains("Too many open files")) {
            logger.error("Too many open files not retrying");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Base URL on port 8080, with the path picked by ConfManager's isUseNewUrl flag.
     */
    public String getDCVASUrl(String ipaddress) {
        if (ConfManager.instance().isUseNewUrl()) {
            return "http://" + ipaddress + ":8080/voiceAPIService";
        } else {
            return "http://" + ipaddress + ":8080/frontend";
        }


    }

    public String ipToString(int ipAddress) {
        try {
            byte[] bytes = BigInteger.valueOf(ipAddress).toByteArray();

            InetAddress address = InetAddress.getByAddress(bytes);
            // The address has no host name, so toString starts with "/" and substring(1) removes
            // it.
            return address.toString().substring(1);
        } catch (UnknownHostException ex) {
            logger.error(ex.getMessage());
            return null;
        }
    }

    /**
     * Writes "true" or "false" strings and related settings into model in place and returns that
     * same map. Feature names are matched exactly, and both arguments must be non-null.
     */
    public Map<String, Object> updateModel(List<String> enabledFeatures, Map<String, Object> model) {
        if (enabledFeatures.contains("FLUSH_CHANNEL_JB_ON_DTX"))
            model.put("flushJbOnDtx", "true");
        else
            model.put("flushJbOnDtx", "false");

        // jb_msec stays empty unless JB_FOR_CALL is enabled.
        if (!enabledFeatures.contains("JB_FOR_CALL"))
            model.put("jb_msec", "");
        else
            model.put("jb_msec", "120:200:20");

        if (enabledFeatures.contains("JB_ON_BRIDGE"))
            model.put("jitterBuffer", "true");
        else
            model.put("jitterBuffer", "false");

        // Linear RTP timestamps clear timer_name; otherwise it is set to "soft".
        if (enabledFeatures.contains("SEND_LINEAR_RTP_TIMESTAMPS")) {
            model.put("sendLinearRtpTimestamps", "true");
            model.put("timer_name", "");
        } else {
            model.put("sendLinearRtpTimestamps", "false");
            model.put("timer_name", "soft");
        }
        // NO_LATENCY_CONFERENCE wins when both latency features are enabled, so at most one of the
        // two flags is "true".
        if (enabledFeatures.contains("NO_LATENCY_CONFERENCE")) {
            model.put("noLatencyConference", "true");
            model.put("lowLatencyConference", "false");
        } else if (enabledFeatures.contains("LOW_LATENCY_CONFERENCE")) {
            model.put("noLatencyConference", "false");
            model.put("lowLatencyConference", "true");
        } else {
            model.put("noLatencyConference", "false");
            model.put("lowLatencyConference", "false");
        }
        if (enabledFeatures.contains("FIX_AUDIO_DELAY_AFTER_PTIME_MISMATCH"))
            model.put("fixAudioDelayAfterPtimeMismatch", "true");
        else
            model.put("fixAudioDelayAfterPtimeMismatch", "false");

        return model;
    }
}
