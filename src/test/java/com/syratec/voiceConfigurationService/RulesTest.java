/*
 * Checks, one rule per test, how the service handles switch events, dialplan and directory
 * requests, configuration files, database reads, request helpers and telemetry counting. Events
 * are built as key/value maps and run straight through EventThread. What they send is read from
 * the listener queue kept by ServiceTestBase, and state is read back with plain SQL. Most tests
 * rely on the rows that ServiceTestBase seeds before each test, above all dialog uu1 with call id
 * c1 in domain d1. Tests that rebuild ConfManager restore it in a finally block.
 */
package com.syratec.voiceConfigurationService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.voiceConfigurationService.controller.ControllerManager;
import com.syratec.voiceConfigurationService.db.DBEnvManager;
import com.syratec.voiceConfigurationService.db.DBMysqlManager;
import com.syratec.voiceConfigurationService.db.tables.ConfigFeatureTable;
import com.syratec.voiceConfigurationService.db.tables.ConfigNumberTable;
import com.syratec.voiceConfigurationService.manager.BEManager;
import com.syratec.voiceConfigurationService.manager.ConfManager;
import com.syratec.voiceConfigurationService.manager.EventThread;
import com.syratec.voiceConfigurationService.model.configuration.ConfigurationModel;
import com.syratec.voiceConfigurationService.telemetry.TelemetryInterceptor;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.util.ContentCachingResponseWrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The rules and branches the jobs rest on. Events run through EventThread on the test's thread, with
 * an MDC as a request's, so what it sends has arrived when run() returns.
 */
class RulesTest extends ServiceTestBase {

	/**
	 * Arguments must alternate key and value; an odd count makes the last key read past the array
	 * and throws ArrayIndexOutOfBoundsException.
	 */
	static void event(String... pairs) {
		HashMap<String, Object> data = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			data.put(pairs[i], pairs[i + 1]);
		}
		MDC.put("rtid", "test");
		new EventThread(data).run();
	}

	/** The path of the next event sent, or null when none was. */
	static String sentPath() {
		String request = arrivals.poll();
		// The search starts at index 4 to skip the space after a three-letter method. For "PUT
		// /event/e2/... body" this keeps "PUT /event/e2/...", the method and path without the
		// body. poll() does not wait, so null means nothing is queued right now.
		return request == null ? null : request.substring(0, request.indexOf(' ', 4));
	}

	@Test
	void featuresFollowTheDomainRowThenTheToAllRow() throws Exception {
		ConfigFeatureTable features = ConfigFeatureTable.getInstance();
		// With no rows at all, ACULAB_AMD, which is never inserted, is also expected to be enabled
		// for d2.
		assertTrue(features.isFeatureEnabled("d1", "JB_FOR_CALL"), "a feature with no rows is enabled");
		// Only the statuses decide each case. d1 has no JB_FOR_CALL row, so the TOALL status 3
		// applies and disables it; the d2 row with 1 enables it despite that. d1's own
		// JB_ON_BRIDGE row with 0 disables it, while d2 has none and takes the TOALL status 2,
		// which enables it.
		sql("INSERT INTO ConfigFeature (domainUid, feature, featureStatus) VALUES ('', 'JB_FOR_CALL_TOALL', 3),"
				+ " ('d2', 'JB_FOR_CALL', 1), ('', 'JB_ON_BRIDGE_TOALL', 2), ('d1', 'JB_ON_BRIDGE', 0)");
		assertFalse(features.isFeatureEnabled("d1", "JB_FOR_CALL"));
		assertTrue(features.isFeatureEnabled("d2", "JB_FOR_CALL"));
		assertFalse(features.isFeatureEnabled("d1", "JB_ON_BRIDGE"));
		assertTrue(features.isFeatureEnabled("d2", "JB_ON_BRIDGE"));
		assertTrue(features.getEnabledFeatures("d2").containsAll(List.of("JB_FOR_CALL", "JB_ON_BRIDGE", "ACULAB_AMD")));
		// The disabled list holds the plain feature names, in this order, without the _TOALL
		// suffix.
		assertEquals(List.of("JB_FOR_CALL", "JB_ON_BRIDGE"), features.getDisabledFeatures("d1"));
	}

	@Test
	void hangupsOfMovedOrTransferredCallsAreNotReported() throws Exception {
		// The seeded dialog uu1 survives the fs_xfer and move hangups. Only the call_move hangup
		// removes it, and none of the three reports anything.
		event("name", "CHANNEL_HANGUP", "uuid", "uu1", "backend_api", "fs_xfer", "event_id", "e1", "domain_uid", "d1");
		event("name", "CHANNEL_HANGUP", "uuid", "uu1", "backend_api", "move", "event_id", "e1", "domain_uid", "d1");
		assertEquals("uu1", one("SELECT uuid FROM StateDialog"));
		event("name", "CHANNEL_HANGUP", "uuid", "uu1", "backend_api", "call_move", "event_id", "e1", "domain_uid", "d1");
		assertNull(one("SELECT uuid FROM StateDialog"));
		assertNull(sentPath());
	}

	@Test
	void aiChannelEventsUpdateTheDialogButAreNotReported() throws Exception {
		// The answer still changes the seeded dialog's state column to "1".
		event("name", "CHANNEL_ANSWER", "uuid", "uu1", "backend_api", "ai_connect", "event_id", "e1", "domain_uid", "d1");
		assertNull(sentPath());
		assertEquals("1", one("SELECT state FROM StateDialog"));
	}

	@Test
	void recordEventsAreRenamedForVcc() {
		// The array ends with the "name" key, so append() supplies the event name as its value.
		// The event id and backend_api travel inside the playfile after "|" separators.
		String[] record = { "uuid", "uu1", "playfile", "/r.wav|event_id=e2|backend_api=rec", "domain_uid", "d1", "name" };
		event(append(record, "RECORD_STOP"));
		// RECORD_STOP is reported as RECORD_DATA and RECORD_DONE as RECORD_STOP. The call segment
		// is c1, the call id of the seeded dialog, rather than the uuid.
		assertEquals("PUT /event/e2/user/0/call/c1/conference/0/rec/name/RECORD_DATA/status/answered", sentPath());
		event(append(record, "RECORD_DONE"));
		assertEquals("PUT /event/e2/user/0/call/c1/conference/0/rec/name/RECORD_STOP/status/answered", sentPath());
		// Here backend_api comes as its own field rather than inside the playfile, and the result
		// is the same.
		event("name", "RECORD_STOP", "uuid", "uu1", "playfile", "/r.wav|event_id=e2", "backend_api", "rec", "domain_uid", "d1");
		assertEquals("PUT /event/e2/user/0/call/c1/conference/0/rec/name/RECORD_DATA/status/answered", sentPath());
	}

	/**
	 * Returns a copy one element longer with last at the end; the input array is left unchanged.
	 */
	static String[] append(String[] pairs, String last) {
		String[] all = Arrays.copyOf(pairs, pairs.length + 1);
		all[pairs.length] = last;
		return all;
	}

	@Test
	void playbackEventsTakeTheirIdsFromThePlayfileOrTheMusicOnHold() {
		// The id e3 is read from the playfile.
		event("name", "PLAYBACK_STOP", "uuid", "uu1", "playfile", "/p.wav|event_id=e3|backend_api=play", "domain_uid", "d1",
				"ans_state", "answered");
		assertEquals("PUT /event/e3/user/0/call/c1/conference/0/play/name/PLAYBACK_STOP/status/answered", sentPath());
		// With moh_status startMoh the event is reported as MOH_START under current_event_id e4,
		// not event_id e3.
		event("name", "PLAYBACK_START", "uuid", "uu1", "playfile", "/moh.wav", "moh_status", "startMoh", "backend_api", "play",
				"event_id", "e3", "current_event_id", "e4", "domain_uid", "d1", "ans_state", "answered");
		assertEquals("PUT /event/e4/user/0/call/c1/conference/0/play/name/MOH_START/status/answered", sentPath());
		// Any other moh_status on a playback start sends nothing.
		event("name", "PLAYBACK_START", "uuid", "uu1", "playfile", "/moh.wav", "moh_status", "other", "backend_api", "play",
				"event_id", "e3", "domain_uid", "d1");
		assertNull(sentPath());
		// With no playfile, the failure takes its id from the event_id field.
		event("name", "PLAYBACK_FAIL", "uuid", "uu1", "backend_api", "play", "event_id", "e5", "domain_uid", "d1", "ans_state", "answered");
		assertEquals("PUT /event/e5/user/0/call/c1/conference/0/play/name/PLAYBACK_FAIL/status/answered", sentPath());
	}

	@Test
	void referEventsGoToTheirOwnVccUrlWithTheCurrentEventId() {
		// The percent-encoded url decodes to the listener plus "/refer", so the sent path gains
		// that prefix. The id used is current_event_id e6 rather than e5.
		event("name", "REFER_TRANSFER_SUCCESS", "uuid", "uu1", "backend_api", "refer", "event_id", "e5",
				"current_event_id", "e6", "refer_events_vcc_url", "http%3A%2F%2F127.0.0.1%3A8080%2Frefer");
		assertEquals("PUT /refer/event/e6/user/0/call/c1/conference/0/refer/name/REFER_TRANSFER_SUCCESS/status/answered",
				sentPath());
	}

	@Test
	void detectedSpeechAndToneMapToAmdStatuses() {
		// The array ends with the "body" key, and each append() supplies the detection result that
		// picks the status.
		String[] speech = { "name", "DETECTED_SPEECH", "uuid", "uu1", "backend_api", "dial", "event_id", "e7",
				"domain_uid", "d1", "speech_type", "detected-speech", "body" };
		String sent = "PUT /event/e7/user/0/call/uu1/conference/0/dial/name/DETECTED_SPEECH/status/";
		// Traced mappings: "HUMAN RESIDENCE" gives CONNECT_VOICE, "UNKNOWN SILENCE" gives CONNECT
		// and "AMD" gives CONNECT_ANSWR_MACHN. A tone gives CONNECT_FAX, and a begin-speaking
		// speech type sends nothing.
		event(append(speech, "HUMAN RESIDENCE"));
		assertEquals(sent + "CONNECT_VOICE", sentPath());
		event(append(speech, "UNKNOWN SILENCE"));
		assertEquals(sent + "CONNECT", sentPath());
		event(append(speech, "AMD"));
		assertEquals(sent + "CONNECT_ANSWR_MACHN", sentPath());
		event("name", "DETECTED_TONE", "uuid", "uu1", "backend_api", "dial", "event_id", "e7", "domain_uid", "d1");
		assertEquals(sent + "CONNECT_FAX", sentPath());
		event("name", "DETECTED_SPEECH", "uuid", "uu1", "backend_api", "dial", "event_id", "e7", "domain_uid", "d1",
				"speech_type", "begin-speaking");
		assertNull(sentPath());
	}

	@Test
	void hangupStatusComesFromTheSipCodeElseFromTheCause() throws Exception {
		// Error code 503 is mapped for provider 1, so only that code can produce CARRIER_DOWN.
		sql("INSERT INTO ConfigSipProviderErrorCodes (sipCode, resultString, providerId) VALUES (503, 'CARRIER_DOWN', 1)");
		String sent = "PUT /event/e8/user/0/call/uu1/conference/0/dial/name/CHANNEL_HANGUP/status/";
		// Each row holds the sip code, the cause and the expected status. Code 0 falls back to the
		// cause. 486 gives BUSY. 503 takes the table's string whatever the cause. 499 has no
		// mapping and gives UNKNOWN_ERROR.
		for (String[] codeCauseStatus : new String[][] { { "0", "NORMAL_CLEARING", "NORMAL_CLEARING" },
				{ "486", "USER_BUSY", "BUSY" }, { "503", "X", "CARRIER_DOWN" }, { "499", "X", "UNKNOWN_ERROR" } }) {
			event("name", "CHANNEL_HANGUP", "uuid", "uu1", "backend_api", "dial", "event_id", "e8", "domain_uid", "d1",
					"sip_code", codeCauseStatus[0], "cause", codeCauseStatus[1]);
			assertEquals(sent + codeCauseStatus[2], sentPath());
		}
		// The same dialog is hung up four times, and each hangup is still reported.
		assertNull(one("SELECT uuid FROM StateDialog"), "the hangup clears the dialog");
	}

	@Test
	void amdViewFollowsTheTypeTheGreetingTimeAndTheAccurateFeature() throws Exception {
		String amd = "section=dialplan&Hunt-Context=amd&Caller-Destination-Number=777&variable_domain_uid=d1";
		// A FAX type yields only tone detection and a park.
		assertEquals(List.of("tone_detect fax 1100 r", "park"), actions(postForm("/dialplan", amd + "&variable_type=FAX")));
		// Status 0 disables the accurate AMD feature for d1. The greeting time of 5000 then shows
		// up as the last argument of wait_for_silence.
		sql("INSERT INTO ConfigFeature (domainUid, feature, featureStatus) VALUES ('d1', 'ACULAB_ACCURATE_AMD', 0)");
		List<String> actions = actions(postForm("/dialplan", amd + "&variable_maxamgreetingtime=5000"));
		assertEquals(List.of("detect_speech unimrcp:aculab {Vendor-Specific-Parameters=tenant=d1,Recognition-Timeout=}"
				+ "/home/five9inf/freeswitch/grammar/aculab_cpa amd", "wait_for_silence 100 25 0 5000", "park"), actions);
	}

	@Test
	void switchCallerWithoutADialogIsTakenAsAnInboundCall() throws Exception {
		// No dialog exists for chan3, so a call from the switch itself is answered with a redirect
		// to the dialled number.
		assertEquals(List.of("redirect sip:15550000@sbc.example"), actions(postForm("/dialplan",
				"section=dialplan&Caller-Username=FS&Caller-Destination-Number=15550000&variable_sip_req_user=15550000"
						+ "&FreeSWITCH-IPv4=10.0.0.5&Channel-Call-UUID=chan3")));
	}

	@Test
	void storedHa1IsUsedWithTheDomainsNameWhenThereIsNoPassword() throws Exception {
		// With the password cleared on every station, only the stored ha1 value can be returned.
		sql("UPDATE ConfigStation SET password=NULL, ha1='STOREDHA1'");
		Document directory = parse(postForm("/directory", "section=directory&domain=other.org&sip_from_user=1001"));
		// The returned domain is the station's own domain name, example.com, not the other.org
		// that was requested.
		assertEquals("example.com", ((Element) directory.getElementsByTagName("domain").item(0)).getAttribute("name"));
		assertEquals("STOREDHA1", ((Element) directory.getElementsByTagName("param").item(0)).getAttribute("value"));
	}

	@Test
	void transferLegUpdateAddsTheMissingDialogAsInbound() throws Exception {
		// The shared dialog query is changed to name the transfer leg and an outbound direction.
		// The row stored for uu3 still gets direction 1, the value the seeded inbound dialog also
		// carries.
		assertEquals("+OK", getText("/update_sip_dialog?" + JobsTest.DIALOG.replace("sip_to_user=15551234", "sip_to_user=xfer_inbound")
				.replace("direction=inbound", "direction=outbound")));
		// CONCAT_WS joins four columns so that they can be compared in one assertion.
		assertEquals("1 tt3 ft3 167772169",
				one("SELECT CONCAT_WS(' ', direction, toTag, fromTag, contactHost) FROM StateDialog WHERE uuid='uu3'"));
	}

	@Test
	void conferenceMemberIsRemovedByItsBackendVirtualUuid() throws Exception {
		sql("INSERT INTO StateConferenceMember (conferenceId, uuid, memberId) VALUES ('conf_1_abc', 'virt1', '3')");
		// uuid=none matches nothing, so the member can only be found through
		// backend_virtual_uuid=virt1.
		assertEquals("+OK", getText("/delete_conference_member?name=conf_1_abc&ipv4=10.0.0.5&uuid=none&conf_id=conf_1_abc"
				+ "&backend_api=kick&event_id=e9&vcc_url=http%3A%2F%2F127.0.0.1%3A8080&backend_virtual_uuid=virt1"));
		assertNull(one("SELECT uuid FROM StateConferenceMember"));
		// arrival() waits up to five seconds, unlike sentPath(), for the kick event sent to the
		// decoded vcc_url.
		assertTrue(arrival().contains("/name/CONFERENCE_KICK/"));
	}

	@Test
	void anInvalidSettingLeavesTheSettingsAfterItAtTheirDefaults(@TempDir Path base) throws Exception {
		Path conf = Files.createDirectories(base.resolve("conf")).resolve("voiceConfigurationService.properties");
		// ConfManager reads its file from catalina.base/conf, so the property points it at the
		// temporary directory.
		System.setProperty("catalina.base", base.toString());
		try {
			Files.writeString(conf, "voiceConfigurationService.HTTP.maxRetry=5\nvoiceConfigurationService.farm.region=EU\n"
					+ "voiceConfigurationService.freeswitch.jitterBufferOnBridge=yes\n");
			// createSingleton() rereads the file and replaces the shared instance.
			ConfManager.createSingleton();
			assertEquals(5, ConfManager.instance().getHTTPMaxRetry());
			// The region written as EU is expected to read back as SCL.
			assertEquals("SCL", ConfManager.instance().getRegion());
			// maxRetry=x cannot be parsed, so the database retry setting of 7 after it is ignored
			// and stays at 3.
			Files.writeString(conf, "voiceConfigurationService.HTTP.maxRetry=x\nvoiceConfigurationService.database.maxRetry=7\n");
			ConfManager.createSingleton();
			assertEquals(3, ConfManager.instance().getDBMaxRetry());
		} finally {
			System.clearProperty("catalina.base");
			// Clearing the property and rebuilding puts the shared configuration back for later
			// tests.
			ConfManager.createSingleton();
		}
	}

	@Test
	void missingDatabaseEntriesTakeTheDefaults(@TempDir Path base) throws Exception {
		Files.writeString(Files.createDirectories(base.resolve("conf")).resolve("voiceConfigurationService.properties"),
				"voiceConfigurationService.database.port=3306\n");
		System.setProperty("catalina.base", base.toString());
		try {
			// The private constructor is called through reflection to build a fresh instance from
			// this file alone. This leaves the shared instance, which points at voice_test,
			// untouched.
			Constructor<DBEnvManager> constructor = DBEnvManager.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			DBEnvManager env = constructor.newInstance();
			// The file sets only the port, so the address, key space and user all come from
			// defaults.
			assertEquals("127.0.0.1 voice root", env.getDatabaseIpAddress() + " " + env.getDatabaseKeySpace() + " "
					+ env.getDatabaseUsername());
		} finally {
			System.clearProperty("catalina.base");
		}
	}

	@Test
	void readsGiveNullForAMissingRowOrAFailingMapper() {
		// "15551234" is the number seeded for user 1; the second number has no row.
		assertEquals("1", ConfigNumberTable.instance().getUserIdByNumber("15551234"));
		assertNull(ConfigNumberTable.instance().getUserIdByNumber("15550000"));
		DBMysqlManager db = DBMysqlManager.instance();
		RowMapper<String> failing = (rs, rowNum) -> {
			throw new IllegalStateException("unreadable row");
		};
		// A mapper that throws makes both the single-row and the multi-row read return null
		// instead of throwing.
		assertNull(db.mysqlExecSelectOneRow("SELECT 1", null, failing));
		assertNull(db.mysqlExecSelectMultiRows("SELECT 1", null, failing, true));
	}

	@Test
	void switchPostsAreSplitCamelCasedAndDecoded() {
		ControllerManager manager = ControllerManager.instance();
		// Only the text up to a second '=' is kept, so "a=b=c" gives "b". Empty values and keys
		// without '=' are dropped, and the later "d=x" replaces "d=1".
		assertEquals(Map.of("a", "b", "d", "x"), manager.convertFreeSWITCHPost("a=b=c&empty=&novalue&d=1&d=x"));
		// Both '_' and '-' split words; each word is capitalised and the rest lowercased, so "ID"
		// becomes "Id".
		assertEquals("CallerIdNum", manager.toCamel("caller_ID-num"));
		ConfigurationModel model = new ConfigurationModel();
		// A key with no matching setter is skipped without failing.
		manager.setClassMethods("Event-Calling-Function=conference_function&no_such_setter=1", model);
		assertEquals("conference_function", model.getEventCallingFunction());
		// Only keys containing the given prefix count. The rest of the key after the prefix
		// becomes the header name, and the value is percent-decoded.
		assertEquals(Map.of("X-Foo", "a b"), manager.getSipHeaders(
				Map.<String, Object>of("variable_backend_sip_h_X-Foo", "a%20b", "variable_other", "1"), "sip_h_"));
	}

	@Test
	void sqlLoggingEscapingNumbersAndHashes() throws Exception {
		BEManager manager = BEManager.instance();
		// Each '?' takes the next parameter in single quotes, with quotes doubled and backslashes
		// doubled. A '?' left over when the parameters run out stays as it is.
		assertEquals("a='x''y' and b='c\\\\d' and c=?", manager.sqlParamsFormat("a=? and b=? and c=?", new Object[] { "x'y", "c\\d" }));
		// Dots and at signs get a backslash, while '-' and '_' pass unchanged. Input with a
		// non-ASCII letter yields an empty string.
		assertEquals("a\\.b\\@c-d_e", manager.escape("a.b@c-d_e"));
		assertEquals("", manager.escape("a\u00e4"));
		// A leading space becomes '+', and "%2B" is decoded in either letter case.
		assertEquals("+ 1555", manager.convertPlus(" 1555"));
		assertEquals("+1555+", manager.convertPlus("%2B1555%2b"));
		// The ha1 is the SHA-256 hex of "user:domain:password"; a null domain gives null.
		assertEquals(JobsTest.sha256Hex("1001:example.com:secret"), manager.calcHa1("1001", "example.com", "secret"));
		assertNull(manager.calcHa1("1001", null, "secret"));
	}

	@Test
	void failuresAreCountedPerTrackedUrlAndMethod() throws Exception {
		TelemetryInterceptor interceptor = new TelemetryInterceptor();
		// Only urls matching the regex are tracked, and stats are kept per pattern and method.
		interceptor.setTrackUrls(List.of("/probe/.*"));
		// Each row holds the method, the path and the status to set; the untracked 500 must not be
		// counted anywhere.
		String[][] requests = { { "POST", "/probe/a", "200" }, { "POST", "/probe/b", "500" }, { "GET", "/probe/a", "201" },
				{ "POST", "/untracked", "500" } };
		for (String[] request : requests) {
			MockHttpServletRequest servletRequest = new MockHttpServletRequest(request[0], request[1]);
			MockHttpServletResponse response = new MockHttpServletResponse();
			response.setStatus(Integer.parseInt(request[2]));
			interceptor.preHandle(servletRequest, response, null);
			interceptor.afterCompletion(servletRequest, response, null, null);
		}
		MockHttpServletRequest servletRequest = new MockHttpServletRequest("POST", "/probe/c");
		// The status here stays at its default, so only the cached JSON body's httpResponseCode of
		// 500 can mark this request failed.
		ContentCachingResponseWrapper response = new ContentCachingResponseWrapper(new MockHttpServletResponse());
		response.getWriter().write("{\"httpResponseCode\":500}");
		interceptor.preHandle(servletRequest, response, null);
		interceptor.afterCompletion(servletRequest, response, null, null);
		JSONObject post = stat("/probe/.*", "POST");
		// POST gets three tracked requests, and two fail: the 500 on /probe/b and the
		// body-reported 500 on /probe/c. The counts come back as strings.
		assertEquals("3 2", post.getString("totalCount") + " " + post.getString("failedCount"));
		assertEquals("0", stat("/probe/.*", "GET").getString("failedCount"));
		assertNull(stat("/untracked", "POST"));
	}
}
