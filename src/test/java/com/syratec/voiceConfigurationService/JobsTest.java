/*
 * Runs each job of the service end to end through MockMvc. A test posts form data or queries URLs,
 * then checks the reply text, the database rows written, and the outbound requests returned by
 * arrival(). Tests that change shared settings (the database port or the data center type) put
 * them back in finally blocks, so later tests still run against the usual setup.
 */
package com.syratec.voiceConfigurationService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.syratec.voiceConfigurationService.db.DBEnvManager;
import com.syratec.voiceConfigurationService.db.tables.StateDialogTable;
import com.syratec.voiceConfigurationService.manager.ConfManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;

import org.hamcrest.Matchers;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.w3c.dom.Element;

/**
 * One test for each job of ../shared/JOBS.md, numbered as there.
 */
@ExtendWith(OutputCaptureExtension.class)
class JobsTest extends ServiceTestBase {
	/**
	 * Both /version and /v1/buildVersion must return this exact text. /buildVersion returns only
	 * its third dotted number, 191.
	 */
	static final String VERSION = "13.1.191 Fri Feb 14 12:55:45 UTC 2025";
	/**
	 * Dialog fields in query-string form. Job 12 sends it once as uu3 and once, with the uuid
	 * replaced, as uu4, so it creates a second dialog row.
	 */
	static final String DIALOG = "ipv4=10.0.0.5&call_id=c3&uuid=uu3&sip_to_user=15551234&sip_to_host=h&sip_to_tag=tt3"
			+ "&sip_from_user=1999&sip_from_host=h&sip_from_tag=ft3&contact_user=15551234&contact_host=10.0.0.9"
			+ "&state=confirmed&direction=inbound&profile_name=p&hostname=fs1&contact=c&presence_id=p"
			+ "&presence_data=p&call_info=c&rcd=r&call_info_state=s&domain_uid=d1";

	/**
	 * Uppercase hex of the SHA-256 digest of the UTF-8 bytes. It gives the expected value of the
	 * registration hash in job 7.
	 */
	static String sha256Hex(String text) throws Exception {
		return HexFormat.of().withUpperCase()
				.formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void job1ConfigurationLookUpFallsBackToTheSwitch() throws Exception {
		// With no handler for conference.conf, the service must answer in XML with status "not
		// found" rather than an error.
		mvc.perform(post("/configuration").contentType("application/x-www-form-urlencoded").content("section=configuration&key_value=conference.conf"))
				.andExpect(content().contentTypeCompatibleWith("text/xml"))
				.andExpect(content().string(Matchers.containsString("<result status=\"not found\"/>")));
	}

	@Test
	void job2CsrfPostNeedsTheSessionsToken() throws Exception {
		// csrf() adds the session's valid token, so the reply echoes a 36-character uuid-shaped
		// token. A made-up _csrf value must be rejected with 403.
		mvc.perform(post("/configuration/v1/csrf").with(csrf()))
				.andExpect(content().string(Matchers.matchesPattern("Valid csrf [0-9a-f-]{36}")));
		mvc.perform(post("/configuration/v1/csrf").param("_csrf", "abc"))
				.andExpect(status().isForbidden()).andExpect(status().reason("Invalid CSRF Token"));
	}

	@Test
	void job3AmdDialplanAppliesTheDomainsFeatures() throws Exception {
		// featureStatus 0 is seeded for domain d1, so the AMD dialplan picks up that domain's
		// feature row.
		sql("INSERT INTO ConfigFeature (domainUid, feature, featureStatus) VALUES ('d1', 'ACULAB_AMD', 0)");
		List<String> actions = actions(postForm("/dialplan", "section=dialplan&Hunt-Context=amd"
				+ "&Caller-Destination-Number=777&variable_domain_uid=d1&variable_analyzetime=4000"));
		assertTrue(actions.get(0).startsWith("detect_speech unimrcp {"), actions.get(0));
		// The expected 3000 is not the posted analyzetime of 4000. The test therefore pins the
		// value the service derives, not an echo of the input.
		assertTrue(actions.get(0).contains("<meta name=\"STREAM|CPA_HUMAN_BUSINESS_TIME\" content=\"3000\"/>"
				+ "<meta name=\"STREAM|VAD_EOS_DELAY\""), actions.get(0));
	}

	@Test
	void job4SwitchCallerIsBridgedOrEavesdropsOnTheDialog() throws Exception {
		String call = "section=dialplan&Caller-Destination-Number=15551234&FreeSWITCH-IPv4=10.0.0.5"
				+ "&Channel-Call-UUID=chan2&variable_sip_h_X-Domain=d1&Caller-Username=";
		// The FS caller is bridged to dialog uu1, and the bridging channel chan2 is then stored as
		// that dialog's bridgeUuid.
		assertTrue(actions(postForm("/dialplan", call + "FS")).contains("set bridge_result=${uuid_bridge chan2 uu1}"));
		assertEquals("chan2", one("SELECT bridgeUuid FROM StateDialog WHERE uuid='uu1'"));
		// The feature row has an empty domainUid, and the second call drops its X-Domain header.
		// With caller FS_monitor, the expected action becomes an eavesdrop transfer instead of a
		// bridge.
		sql("INSERT INTO ConfigFeature (domainUid, feature, featureStatus) VALUES ('', 'JB_FOR_CALL_TOALL', 3)");
		assertTrue(actions(postForm("/dialplan", call.replace("&variable_sip_h_X-Domain=d1", "") + "FS_monitor"))
				.contains("set bridge_result=${uuid_transfer chan2 eavesdrop:uu1 inline}"));
	}

	@Test
	void job5InboundCallIsParkedForVccOrRedirected() throws Exception {
		String call = "section=dialplan&Hunt-Context=public&Caller-Destination-Number=15551234&FreeSWITCH-IPv4=10.0.0.5"
				+ "&Channel-Call-UUID=uu1&Caller-Username=%2B1999&Caller-Caller-ID-Number=%2B1999"
				+ "&variable_sip_call_id=c1&variable_sip_req_user=";
		List<String> known = actions(postForm("/dialplan", call + "15551234"));
		// A known number is parked after setting the user, the ANI, the VCC url and the front-end
		// address. An INIT event is then sent for call c1.
		assertTrue(known.containsAll(List.of("set userId=u1", "set ani=+1999", "set vccUrl=http://127.0.0.1:8080",
				"set feVip=127.0.0.1", "park")), known.toString());
		assertTrue(arrival().matches("PUT /event/[0-9a-f-]+/user/0/call/c1/conference/0/inboundCall/name/INIT/status/INIT \\{.*"));
		// An unknown number gets a single redirect action and nothing else.
		assertEquals(List.of("redirect sip:15550000@sbc.example"), actions(postForm("/dialplan", call + "15550000")));
		// The semicolon-separated data variable has an empty providerId, and the call must still
		// be handled as the known user.
		assertTrue(actions(postForm("/dialplan", call + "15551234&variable_Five9-Data=a%3Bb%3BproviderId%3D%3BgroupName%3Dg"))
				.contains("set userId=u1"));
		// Reads and discards the arrival produced by the third call.
		arrival();
	}

	@Test
	void job6ConferenceLoopbackStoresTheInboundLeg() throws Exception {
		sql("INSERT INTO StateConference (domainId, conferenceUid) VALUES (1, 'conf_1_abc')");
		List<String> actions = actions(postForm("/dialplan", "section=dialplan&Hunt-Context=conf"
				+ "&Caller-Destination-Number=CONFLOOP-conf_1_abc&FreeSWITCH-IPv4=10.0.0.5&Channel-Call-UUID=loop1"
				+ "&Caller-Username=loopback"));
		// The inbound leg of a loopback call is parked with a timeout of 28800 seconds (8 hours).
		// On expiry the hangup cause is WRONG_CALL_STATE.
		assertTrue(actions.contains("set park_timeout=28800:WRONG_CALL_STATE"), actions.toString());
		assertEquals("loop1", one("SELECT inboundUuid FROM StateConference"));
	}

	@Test
	void job7RegistrationGetsTheA1HashOfThePassword() throws Exception {
		Element param = (Element) parse(postForm("/directory", "section=directory&domain=example.com"
				+ "&sip_from_user=1001&sip_contact_user=1001&sip_contact_host=10.0.0.7"))
				.getElementsByTagName("param").item(0);
		// The first param's value must equal the uppercase hex SHA-256 of user:domain:password,
		// built with the helper above.
		assertEquals(sha256Hex("1001:example.com:secret"), param.getAttribute("value"));
	}

	@Test
	void job8AnswerEventIsSentToVccWithItsCallData() throws Exception {
		assertEquals("+OK", postForm("/event", "name=CHANNEL_ANSWER&uuid=uu1&event_id=ev1&backend_api=inboundCall"
				+ "&domain_uid=d1&sip_to_tag=tt&sip_from_tag=ft"));
		String put = arrival();
		// The answer event is sent as a PUT carrying the event id, the call id c1 and the status
		// answered. The call data comes from the stored dialog: for example, sipToUser is 15551234
		// even though it was not posted.
		assertTrue(put.startsWith("PUT /event/ev1/user/0/call/c1/conference/0/inboundCall/name/CHANNEL_ANSWER/status/answered {"));
		JSONObject callData = new JSONObject(put.substring(put.indexOf('{'))).getJSONObject("call_data");
		assertEquals("tt", callData.getString("sipToTag"));
		assertEquals("15551234", callData.getString("sipToUser"));
		// Answering sets the dialog state to 1 and records event id ev1 on the dialog.
		assertEquals("1", one("SELECT state FROM StateDialog WHERE uuid='uu1'"));
		assertEquals("ev1", StateDialogTable.getInstance().get("uu1").getEventId());
	}

	@Test
	void job9MonitorAnswersAndCountsTrackedUrls() throws Exception {
		assertEquals("OK", getText("/v1/heartbeat"));
		assertEquals(VERSION, getText("/v1/buildVersion"));
		JSONObject before = stat("/modify_registration", "GET");
		getText("/modify_registration?sip_user=1001&sip_host=h&expires=0&contact=c");
		// The stats entry may not exist before the first call. In that case it counts as 0, so one
		// more request must make totalCount exactly one higher.
		long counted = before == null ? 0 : before.getLong("totalCount");
		assertEquals(counted + 1, stat("/modify_registration", "GET").getLong("totalCount"));
	}

	@Test
	void job10StateVersionAndDatabaseHeartbeat() throws Exception {
		assertEquals(VERSION, getText("/version"));
		assertEquals("191", getText("/buildVersion"));
		assertEquals("OK", getText("/heartbeat"));
	}

	@Test
	void job11AddDbMovesTheServiceToTheNewSettings() throws Exception {
		DBEnvManager env = DBEnvManager.instance();
		int port = env.getDatabasePort();
		String settings = "/add_db?database_ip_address=" + env.getDatabaseIpAddress() + "&database_key_space=" + DATABASE
				+ "&database_username=" + env.getDatabaseUsername() + "&database_password=" + env.getDatabasePassword()
				+ "&database_port=";
		try {
			// Port 1 is accepted, but the new pool can't reach the database, so the heartbeat must
			// report an error.
			assertEquals("+OK", getText(settings + "1"));
			assertEquals("500 Internal Server Error", getText("/heartbeat"));
		} finally {
			// Restores the real port even when an assertion fails, so the tests that follow keep a
			// working database.
			getText(settings + port);
		}
		assertEquals("OK", getText("/heartbeat"));
	}

	@Test
	void job12DialogStateIsStoredAndForwardedToTheDcVas() throws Exception {
		assertEquals("+OK", getText("/add_sip_early_dialog?ipv4=10.0.0.5&call_id=c3&uuid=uu3&state=early"
				+ "&domain_uid=d1&user_uid=u1&direction=inbound&sip_to_user=15551234"));
		assertEquals("+OK", getText("/update_sip_dialog?" + DIALOG));
		assertEquals("tt3", one("SELECT toTag FROM StateDialog WHERE uuid='uu3'"));
		// Data center type 0 makes add_sip_dialog also forward the dialog as a GET to the
		// /frontend path. The finally block puts type 1 back.
		ConfManager.instance().setDataCenterType(0);
		try {
			assertEquals("+OK", getText("/add_sip_dialog?" + DIALOG.replace("uu3", "uu4")));
		} finally {
			ConfManager.instance().setDataCenterType(1);
		}
		assertTrue(arrival().startsWith("GET /frontend/add_sip_dialog?ipv4=10.0.0.5&call_id=c3&uuid=uu4&"));
		assertEquals("ft3", one("SELECT fromTag FROM StateDialog WHERE uuid='uu4'"));
	}

	@Test
	void job13RegistrationIsAddedWithItsAddressesAndRemoved() throws Exception {
		assertEquals("+OK", getText("/modify_registration?call_id=r1&sip_user=1001&sip_host=example.com"
				+ "&presence_hosts=x&contact=%22u%22%20%3Csip:1001@10.0.0.7%3E&status=Registered&rpid=u&expires=3600"
				+ "&user_agent=ua&server_user=s&server_host=h&profile_name=p&hostname=fs1&network_ip=10.0.0.7"
				+ "&network_port=5060&uac_ip=192.168.1.20&uac_port=5062&sip_username=1001&sip_realm=example.com"
				+ "&mwi_user=1001&mwi_host=h&orig_server_host=h&orig_hostname=h&sub_host=h"));
		assertEquals("1 <sip:1001@10.0.0.7> -1062731500 5062",
				one("SELECT CONCAT_WS(' ', stationId, contact, uacIp, uacPort) FROM StateRegistration"));
		// expires=0 removes the registration, so no row is left.
		assertEquals("+OK", getText("/modify_registration?sip_user=1001&sip_host=example.com&expires=0&contact=c"));
		assertNull(one("SELECT stationId FROM StateRegistration"));
	}

	@Test
	void job14ConferenceStateIsKeptAndReportedToVcc() throws Exception {
		// The conference row must exist before the updates, which are reported to VCC in order:
		// create, add and kick. Each step produces one PUT whose event id matches the request.
		sql("INSERT INTO StateConference (domainId, conferenceUid) VALUES (1, 'conf_1_abc')");
		String conference = "name=conf_1_abc&ipv4=10.0.0.5&conf_id=conf_1_abc&vcc_url=http%3A%2F%2F127.0.0.1%3A8080";
		assertEquals("+OK", getText("/update_conference?" + conference + "&uuid=out1&backend_api=create&event_id=e1"));
		assertTrue(arrival().startsWith("PUT /event/e1/user/0/call/0/conference/conf_1_abc/create/name/CONFERENCE_CREATE/"));
		assertEquals("+OK", getText("/add_conference_member?" + conference + "&uuid=uu1&id=7&backend_api=add&event_id=e2"));
		assertEquals("uu1", one("SELECT uuid FROM StateConferenceMember WHERE conferenceId='conf_1_abc'"));
		assertTrue(arrival().startsWith("PUT /event/e2/user/0/call/c1/conference/conf_1_abc/add/name/CONFERENCE_ADD/"));
		assertEquals("+OK", getText("/delete_conference_member?" + conference + "&uuid=uu1&backend_api=kick&event_id=e3"));
		assertTrue(arrival().startsWith("PUT /event/e3/user/0/call/c1/conference/conf_1_abc/kick/name/CONFERENCE_KICK/"));
		assertNull(one("SELECT uuid FROM StateConferenceMember"));
		// The uuid "none" has no dialog, so adding it as a member fails with -ERR.
		assertEquals("-ERR", getText("/add_conference_member?" + conference + "&uuid=none&id=8&backend_api=add&event_id=e4"));
	}

	@Test
	void job15EveryLogLineOfARequestCarriesItsIds(CapturedOutput output) throws Exception {
		getText("/add_sip_early_dialog?ipv4=10.0.0.5&call_id=c15&uuid=uu15&state=early&direction=inbound&sip_to_user=1"
				+ "&domain_uid=&user_uid=");
		// Every log line of a request must carry an 8-digit uppercase hex rand id and the
		// request's call id. Here that is checked on the INSERT statement that the request
		// triggers.
		assertTrue(Pattern.compile("\\[rand:[0-9A-F]{8}\\|callId:c15\\] .*PBQuery \\[INSERT INTO StateDialog")
				.matcher(output.getOut()).find());
	}
}
