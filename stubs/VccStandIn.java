// Stand-in for the VCC REST server (event PUTs) and the DC VAS peer (forwarded GET state calls),
// which can't be had here. It listens on 127.0.0.1 at the port given as its argument, answers every
// request with 200 and an empty body, and prints the method, path and body of each request.
// Run: java stubs/VccStandIn.java 8090

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VccStandIn {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
