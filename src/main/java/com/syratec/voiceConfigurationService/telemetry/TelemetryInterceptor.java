/*
 * Counts, per tracked URL pattern and HTTP method, how many requests arrived and how many failed,
 * and renders those counts as JSON. preHandle finds the first configured regex that matches the
 * whole request URI and bumps its total. afterCompletion repeats the match and bumps the failed
 * count when the HTTP status is neither 200 nor 201, or when a 200/201 body carries an
 * httpResponseCode other than 200, 201 or 0. Both counter maps are static, so every instance and
 * the static getRequestStats share one process-wide set of counts. Each hook catches its own
 * exceptions, so telemetry does not alter request handling.
 */
package com.syratec.voiceConfigurationService.telemetry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.ContentCachingResponseWrapper;
import org.springframework.web.util.WebUtils;

@Component
public class TelemetryInterceptor implements HandlerInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(TelemetryInterceptor.class);
    /**
     * Regular expressions, each matched against the entire request URI; while the list is empty
     * nothing is counted.
     */
    private List<String> trackUrls = new ArrayList<>();
    /**
     * Keyed by pattern plus method, not by the literal URI, so /items/1 and /items/2 under a
     * pattern /items/.* share one counter.
     */
    private static final ConcurrentHashMap<URLInfo, AtomicLong> totalCounts = new ConcurrentHashMap<>();
    /**
     * Holds an entry only once a failure is seen; getRequestStats reports a missing key as zero.
     */
    private static final ConcurrentHashMap<URLInfo, AtomicLong> failedCounts = new ConcurrentHashMap<>();
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Replaces the default empty list with the injected one; the log line fires only when at least
     * one pattern is given.
     */
    @Autowired
    public void setTrackUrls(List<String> trackUrls) {
        this.trackUrls = trackUrls;
        if(!trackUrls.isEmpty()) {
            logger.info("Setting the tracked urls in TelemetryInterceptor {}", Arrays.toString(trackUrls.toArray()));
        }
    }

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        try {
            String requestUri = request.getRequestURI();
            String method = request.getMethod();

            logger.trace("Entering in to TelemetryInterceptor preHandle {} - tracker Urls {}", request.getRequestURI(), Arrays.toString(trackUrls.toArray()));
            // Only the first matching pattern in list order is counted, so overlapping patterns
            // never double-count one request.
            trackUrls.stream()
                    .filter(requestUri::matches)
                    .findFirst()
                    .ifPresent(matchingUrl -> {
                        // afterCompletion builds an equal key the same way, which is what lets its
                        // failures line up with these totals.
                        URLInfo urlInfo = new URLInfo(matchingUrl, HttpMethod.valueOf(method));
                        incrementTotalCount(urlInfo);
                        logger.debug("Telemetry incrementing total count for requestUri {} {}", requestUri, totalCounts.get(urlInfo).get());
                    });
        } catch (Exception e) {
            logger.info("Exception in TelemetryInterceptor.preHandle ", e);
        }

        // Returning true lets the request continue even when the tracking above threw.
        return true;
    }

    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        try {
            String requestUri = request.getRequestURI();
            String method = request.getMethod();

            logger.trace("Entering TelemetryInterceptor afterCompletion for URI: {}", requestUri);
            trackUrls.stream()
                    .filter(requestUri::matches)
                    .findFirst()
                    .ifPresent(matchingUrl -> {
                        // The status is read after the handler has finished, so it reflects the
                        // outcome of this request.
                        int statusCode = response.getStatus();
                        String responseBody = null;
                        JsonNode jsonNode;
                        URLInfo urlInfo = new URLInfo(matchingUrl, HttpMethod.valueOf(method));

                        // HTTP 200 - OK - Requested action has been successfully processed.
                        // HTTP 201 - The POST/PUT request was successful and the resource is created
                        if(statusCode == 200 || statusCode == 201) {
                            try {
                                // The body is the copy WebAppConfig's filter keeps. Unparseable
                                // body: getJsonNode returns null and no failure is counted.
                                ContentCachingResponseWrapper copy = WebUtils.getNativeResponse(response, ContentCachingResponseWrapper.class);
                                // The cached bytes are decoded with the response's own character
                                // encoding; without a caching wrapper the body stays null.
                                responseBody = copy == null ? null : new String(copy.getContentAsByteArray(), copy.getCharacterEncoding());
                                jsonNode = getJsonNode(responseBody);
                                if (jsonNode != null) {
                                    JsonNode httpResponseCodeNode = jsonNode.get("httpResponseCode");

                                    // Responses without an httpResponseCode field default to 0
                                    Integer httpResponseCode = 0;
                                    if (httpResponseCodeNode != null) {
                                        // The node's JSON text is parsed, so a numeric 404 yields
                                        // 404, while a string "404" keeps its quotes, throws, and
                                        // lands in the catch below as a success.
                                        httpResponseCode = Integer.valueOf(String.valueOf(httpResponseCodeNode));
                                    }

                                    logger.trace("Request body of " + requestUri + " is " + jsonNode.toString() + ", response code " + httpResponseCode);

                                    // The HTTP status and the body's httpResponseCode may differ; a failing body code counts as a failure
                                    if(httpResponseCode != 200 && httpResponseCode != 201 && httpResponseCode != 0) {
                                        incrementFailedCount(urlInfo);
                                        logger.info("Telemetry incrementing failed count for requestUri {} {}", requestUri, failedCounts.get(urlInfo).get());
                                    }
                                }
                            } catch (Exception e) {
                                logger.debug("Unable to get httpResponseCode from response body with exception " + e.getMessage() + ", regard as a successful scenario by default.");
                            }
                        } else {
                            // Any status other than 200 or 201, such as 404 or 500, counts as a
                            // failure without looking at the body.
                            incrementFailedCount(urlInfo);
                            logger.info("Telemetry incrementing failed count for {} {} - Failed Count: {}", matchingUrl, method, failedCounts.get(urlInfo).get());
                        }
                    });
        } catch(Exception e) {
            logger.info("Exception in TelemetryInterceptor.afterCompletion ", e);
        }
    }

    /**
     * Returns the parsed tree, or null for any parse failure, which callers treat as nothing to
     * inspect.
     */
    public static JsonNode getJsonNode(String jsonString) {
        try {
            return new ObjectMapper().readTree(jsonString);
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Builds a telemetryStats list with one entry per key in the total map, each holding endpoint,
     * httpMethod, totalCount and failedCount as strings; a key with no failures reports "0".
     */
    public static String getRequestStats() {
        List<Map<String, String>> stats = totalCounts.entrySet().stream()
                .map(urlInfoAtomicLongEntry -> {
                    URLInfo urlInfo = urlInfoAtomicLongEntry.getKey();
                    Map<String, String> stat = new HashMap<>();
                    stat.put("endpoint", urlInfoAtomicLongEntry.getKey().getEndpoint());
                    stat.put("httpMethod", String.valueOf(urlInfoAtomicLongEntry.getKey().getHttpMethod()));
                    stat.put("totalCount", String.valueOf(urlInfoAtomicLongEntry.getValue()));
                    stat.put("failedCount", String.valueOf(failedCounts.getOrDefault(urlInfo, new AtomicLong(0))));

                    return stat;
                })
                .collect(Collectors.toList());

        HashMap<String, Object> result = new HashMap<>();
        result.put("telemetryStats", stats);

        try {
            return objectMapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            logger.info("Failed to convert stats to JSON", e);
            // A serialization failure yields an empty JSON object rather than an exception.
            return "{}";
        }
    }

    /**
     * Creates the counter on first use, then increments it with a compare-and-set loop so
     * concurrent increments on the same key are not lost.
     */
    private void incrementTotalCount(URLInfo urlInfo) {
        // populating the map if no value exist
        AtomicLong totalCount = totalCounts.computeIfAbsent(urlInfo, k -> new AtomicLong(0L));

        // increment atomically, wrapping to 0 at Long.MAX_VALUE
        long currentValue;
        do {
            currentValue = totalCount.get();
            // Trace at the ceiling: the value resets to 0, the CAS from Long.MAX_VALUE then fails,
            // the loop rereads 0 and stores 1, so the next count after the maximum is 1.
            if (currentValue == Long.MAX_VALUE) {
                totalCount.compareAndSet(Long.MAX_VALUE, 0L);
            }
        } while (!totalCount.compareAndSet(currentValue, currentValue + 1));

        // put back to the map
        totalCounts.put(urlInfo, totalCount);
    }

    /**
     * Same creation and compare-and-set increment as incrementTotalCount, applied to the failure
     * map.
     */
    private void incrementFailedCount(URLInfo urlInfo) {
        // populating the map if no value exist
        AtomicLong failedCount = failedCounts.computeIfAbsent(urlInfo, k -> new AtomicLong(0L));

        // increment atomically, wrapping to 0 at Long.MAX_VALUE
        long currentValue;
        do {
            currentValue = failedCount.get();
            if (currentValue == Long.MAX_VALUE) {
                failedCount.compareAndSet(Long.MAX_VALUE, 0L);
            }
        } while (!failedCount.compareAndSet(currentValue, currentValue + 1));

        // put back to the map
        failedCounts.put(urlInfo, failedCount);
    }
}
