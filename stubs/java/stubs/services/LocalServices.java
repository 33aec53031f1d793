package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for the project's online services, one small HTTP server on 127.0.0.1 that tests start.
 * It is not the real service: the registration service (/lcservice/v1/register/...) and the
 * licence service (/lcservice/v1/keymgr/...) refuse every request, and the version service
 * (/lcservice/v1/customer/appinfo) answers {"AppInfo":[{"Ver":...,"Url":...}]} for the OEM id sent
 * as "track", looked up in a data file of lines "OEM id=version url".
 */
public class LocalServices {

	private final HttpServer server;
	private final Properties versions = new Properties();

	private LocalServices(File versionFile) throws IOException {
		InputStream in = new FileInputStream(versionFile);
		versions.load(in);
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lcservice/v1/register/", refuse("Registration refused"));
		server.createContext("/lcservice/v1/keymgr/", refuse("Licence refused"));
		server.createContext("/lcservice/v1/customer/appinfo", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String track = decode(parameter(exchange.getRequestURI().getRawQuery(), "track"));
				String entry = (track == null ? null : versions.getProperty(track));
				if (entry == null || entry.trim().split("\\s+").length != 2) {
					reply(exchange, 404, "{\"ErrCode\":404,\"ErrString\":\"No version for this track\"}");
				} else {
					String[] verUrl = entry.trim().split("\\s+");
					reply(exchange, 200, "{\"AppInfo\":[{\"Ver\":\"" + verUrl[0] + "\",\"Url\":\"" + verUrl[1] + "\"}]}");
				}
			}
		});
		server.start();
	}

	/** Starts the services on a free port of 127.0.0.1. */
	public static LocalServices start(File versionFile) throws IOException {
		return new LocalServices(versionFile);
	}

	/** The base address the libraries' server fields take, e.g. http://127.0.0.1:40000/lcservice. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/lcservice";
	}

	public void stop() {
		server.stop(0);
	}

	private static HttpHandler refuse(final String reason) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				InputStream body = exchange.getRequestBody();
				while (body.read() >= 0) {
				}
				reply(exchange, 403, "{\"ErrCode\":403,\"ErrString\":\"" + reason + "\"}");
			}
		};
	}

	private static String parameter(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return pair.substring(eq + 1);
			}
		}
		return null;
	}

	/** The request values are URL-safe Base64 of the text. */
	private static String decode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new String(Base64.getUrlDecoder().decode(value.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
