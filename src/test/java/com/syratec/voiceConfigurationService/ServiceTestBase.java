/*
 * Gives every test class the running service over MockMvc, a database rebuilt from schema.sql and
 * a local HTTP listener. The static block runs once per JVM: it recreates voice_test, loads the
 * schema and starts the listener, which queues each request it gets as "method uri body" in
 * arrivals. Before each test, freshData() truncates the tables, seeds one linked farm, domain,
 * user, number, station and dialog, empties the queue and points the VCC url at the listener. The
 * helpers send form posts and GETs, run SQL over direct JDBC, and parse returned XML or the
 * telemetry JSON.
 */
package com.syratec.voiceConfigurationService;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.syratec.voiceConfigurationService.db.DBEnvManager;
import com.syratec.voiceConfigurationService.manager.ConfManager;
import com.syratec.voiceConfigurationService.telemetry.TelemetryInterceptor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The service as its start class joins it, on the database voice_test made from schema.sql, with
 * one listener on 127.0.0.1:8080 standing for VCC and the DC VAS peer (whose port the code fixes).
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class ServiceTestBase {
	static final String DATABASE = "voice_test";
	static final BlockingQueue<String> arrivals = new LinkedBlockingQueue<>();

	static {
		try {
			// Points the shared key space setting at the test database. connect() below still
			// names its database explicitly.
			DBEnvManager.instance().setDatabaseKeySpace(DATABASE);
			// An empty name gives a connection with no database selected, which the drop and
			// create need.
			execute("", "DROP DATABASE IF EXISTS " + DATABASE, "CREATE DATABASE " + DATABASE);
			try (InputStream schema = ServiceTestBase.class.getResourceAsStream("/schema.sql")) {
				// The schema is split on every ';', so no statement may contain one inside it. The
				// blank piece after the last ';' is skipped by execute().
				execute(DATABASE, new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";"));
			}
			// Binding fails if port 8080 is already in use, and that failure stops class
			// initialisation.
			HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
			listener.createContext("/", exchange -> {
				arrivals.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// A length of -1 answers 200 with no body. close() ends the exchange so the sender
				// is not left waiting.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			listener.start();
		} catch (Exception e) {
			// Wrapping the exception makes every test of the class fail at once rather than run
			// against a half-built database.
			throw new ExceptionInInitializerError(e);
		}
	}

	@Autowired
	MockMvc mvc;

	@BeforeEach
	void freshData() throws Exception {
		// Truncating first gives each test the same rows. The seeded ids chain farm 1, domain 1,
		// user 1, number 1 and station 1, and dialog uu1 belongs to domain d1.
		sql("TRUNCATE ConfigFarm", "TRUNCATE ConfigDomain", "TRUNCATE ConfigUser", "TRUNCATE ConfigStation",
				"TRUNCATE ConfigNumber", "TRUNCATE ConfigFeature", "TRUNCATE ConfigSound", "TRUNCATE ConfigSipProviders",
				"TRUNCATE ConfigSipProviderErrorCodes", "TRUNCATE StateDialog", "TRUNCATE StateRegistration",
				"TRUNCATE StateConference", "TRUNCATE StateConferenceMember",
				"INSERT INTO ConfigFarm (farmId, farmUid, feVip) VALUES (1, 'f1', '127.0.0.1')",
				"INSERT INTO ConfigDomain (domainId, domainUid, farmId, name) VALUES (1, 'd1', 1, 'example.com')",
				"INSERT INTO ConfigUser (userId, userUid, domainId) VALUES (1, 'u1', 1)",
				"INSERT INTO ConfigNumber (numberId, number, userId) VALUES (1, '15551234', 1)",
				"INSERT INTO ConfigStation (stationId, stationUid, domainId, username, password) VALUES (1, 's1', 1, '1001', 'secret')",
				"INSERT INTO StateDialog (ipv4, callId, uuid, sipToUser, contact, domainUid, direction) "
						+ "VALUES (167772165, 'c1', 'uu1', '15551234', '15551234', 'd1', 1)");
		// Requests left over from an earlier test are discarded so they cannot satisfy the next
		// test's assertions.
		arrivals.clear();
		// Reset every time, because tests that rebuild ConfManager replace the instance holding
		// this url.
		ConfManager.instance().setVCCUrl("http://127.0.0.1:8080");
	}

	/** A plain form POST, as the switch sends it: no cookie, no CSRF token. */
	String postForm(String url, String form) throws Exception {
		return mvc.perform(post(url).contentType(MediaType.APPLICATION_FORM_URLENCODED).content(form))
				.andReturn().getResponse().getContentAsString();
	}

	String getText(String url) throws Exception {
		// Passing a URI keeps already percent-encoded query values exactly as written instead of
		// treating the string as a template.
		return mvc.perform(get(new URI(url))).andReturn().getResponse().getContentAsString();
	}

	/** The next request the listener received, waiting up to five seconds for it. */
	static String arrival() throws InterruptedException {
		// poll returns null after the timeout, and the assertion turns that into a failure.
		String request = arrivals.poll(5, TimeUnit.SECONDS);
		assertNotNull(request, "nothing arrived at the listener");
		return request;
	}

	static void sql(String... statements) throws Exception {
		execute(DATABASE, statements);
	}

	/** The first column of the first row, or null when there is no row. */
	static String one(String query) throws Exception {
		try (Connection connection = connect(DATABASE); ResultSet rs = connection.createStatement().executeQuery(query)) {
			// getString returns any column type as text, which is why callers compare with
			// strings.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void execute(String database, String... statements) throws Exception {
		try (Connection connection = connect(database); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				// Blank statements are skipped, which covers the empty pieces produced by
				// splitting on ';'.
				if (!sql.isBlank()) {
					statement.execute(sql);
				}
			}
		}
	}

	private static Connection connect(String database) throws Exception {
		DBEnvManager env = DBEnvManager.instance();
		// Host, port, user and password all come from the shared DBEnvManager.
		return DriverManager.getConnection("jdbc:mysql://" + env.getDatabaseIpAddress() + ":" + env.getDatabasePort()
				+ "/" + database, env.getDatabaseUsername(), env.getDatabasePassword());
	}

	/** Parses a rendered document, failing when it is not well-formed XML. */
	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** The dialplan actions of a document, each as "application data". */
	static List<String> actions(String xml) throws Exception {
		NodeList nodes = parse(xml).getElementsByTagName("action");
		List<String> actions = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element action = (Element) nodes.item(i);
			// trim() drops the trailing space when an action has no data, so it reads "park"
			// rather than "park ".
			actions.add((action.getAttribute("application") + " " + action.getAttribute("data")).trim());
		}
		return actions;
	}

	/** The telemetry entry of a tracked url and method, or null. */
	static JSONObject stat(String endpoint, String method) {
		// Searches the telemetryStats array for the first entry whose endpoint and method both
		// match.
		JSONArray stats = new JSONObject(TelemetryInterceptor.getRequestStats()).getJSONArray("telemetryStats");
		for (int i = 0; i < stats.length(); i++) {
			JSONObject entry = stats.getJSONObject(i);
			if (entry.getString("endpoint").equals(endpoint) && entry.getString("httpMethod").equals(method)) {
				return entry;
			}
		}
		return null;
	}
}
