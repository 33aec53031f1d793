package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Wi-Fi tuner's auth service (not the tuner's firmware), an HTTP server on
 * 127.0.0.1 that tests start. GET /cgi-bin/auth1.sh?stringA=A answers a fresh random string B
 * and a newline; GET /cgi-bin/auth2.sh?stringC=C answers "true\n" when C is the hex MD5 of
 * "A B MAC" for an A it handed a B to, MAC being the client's MAC address in upper case (given at
 * start, as the tuner knows it from its Wi-Fi), else "false\n". Any other path gets 404.
 */
public class TunerAuthService {

	private final HttpServer server;
	private final String clientMac;
	private final Map<String, String> answers = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	private TunerAuthService(String clientMac) throws IOException {
		this.clientMac = clientMac.toUpperCase();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String query = exchange.getRequestURI().getQuery();
				if (path.equals("/cgi-bin/auth1.sh") && query != null && query.startsWith("stringA=")) {
					reply(exchange, 200, challenge(query.substring(8)) + "\n");
				} else if (path.equals("/cgi-bin/auth2.sh") && query != null && query.startsWith("stringC=")) {
					reply(exchange, 200, verify(query.substring(8)) + "\n");
				} else {
					reply(exchange, 404, "");
				}
			}
		});
		server.start();
	}

	/** Starts the service on a free port of 127.0.0.1 for a client with this MAC address. */
	public static TunerAuthService start(String clientMac) throws IOException {
		return new TunerAuthService(clientMac);
	}

	/** host:port, the value of the app's tuner_address setting. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String challenge(String stringA) {
		String stringB = new BigInteger(64, random).toString(16);
		answers.put(stringA, stringB);
		return stringB;
	}

	private synchronized boolean verify(String stringC) {
		for (Map.Entry<String, String> e : answers.entrySet()) {
			if (md5Hex(e.getKey() + " " + e.getValue() + " " + clientMac).equalsIgnoreCase(stringC)) {
				answers.remove(e.getKey());
				return true;
			}
		}
		return false;
	}

	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
