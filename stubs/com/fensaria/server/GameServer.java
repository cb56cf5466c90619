// Stand-in for the game's server (not reachable here): the account, setting, social and app
// services that Muse calls, over real HTTPS on this machine, keeping tokens, members and push
// devices in memory. The hosts file stubs/hosts maps the server's names to 127.0.0.1; its
// certificate is the JVM's default key store (javax.net.ssl.keyStore, made by the build).
package com.fensaria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer implements HttpHandler {
	private final String domain;
	private final HttpServer server;
	/** Session token to the device's MAC. */
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** Device MAC to member number. */
	private final Map<String, String> members = new ConcurrentHashMap<String, String>();
	/** Member number to the push registration id its device sent. */
	public final Map<String, String> devices = new ConcurrentHashMap<String, String>();

	/**
	 * Serves the services of https://*.domain on 127.0.0.1 at this port.
	 */
	public GameServer(String domain, int port) throws IOException {
		this.domain = domain;
		server = create(port);
		server.createContext("/", this);
		server.start();
	}

	/** An HTTPS server on 127.0.0.1 at this port with the JVM's default certificate. */
	public static HttpServer create(int port) throws IOException {
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		try {
			https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		return https;
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			reply = answer(exchange.getRequestURI().getPath(), new JSONObject(read(exchange.getRequestBody())));
		} catch (JSONException e) {
			reply = null;
		}
		byte[] body = (reply != null ? reply : "").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(reply != null ? 200 : 404, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		String text = bytes.toString("UTF-8");
		return text.length() > 0 ? text : "{}";
	}

	private String answer(String path, JSONObject request) throws JSONException {
		JSONObject reply = new JSONObject();
		String token = request.optString("S_TOKEN");
		if (path.equals("/Muse.svc/GetSessionToken")) {
			token = UUID.randomUUID().toString();
			tokens.put(token, request.getString("nm"));
			reply.put("ST", token).put("SC", 1);
		} else if (path.equals("/SSO.svc/IsLastLoginData")) {
			String mac = tokens.get(token);
			if (mac == null)
				return reply.put("EM", "unknown session token").put("SC", 0).toString();
			if (!members.containsKey(mac))
				members.put(mac, String.valueOf(1000 + members.size()));
			reply.put("RD", UUID.randomUUID().toString()).put("AN", members.get(mac));
			reply.put("UA", "https://app." + domain + "/Home/Login?ad=" + request.optString("ad")).put("SC", 1);
		} else if (path.equals("/SSO.svc/Logout")) {
			if (tokens.remove(token) == null)
				return reply.put("EM", "unknown session token").toString();
			reply.put("UA", "https://app." + domain + "/Home/Index");
		} else if (path.equals("/SSO.svc/CloseApp")) {
			tokens.remove(token);
			reply.put("SC", 1);
		} else if (path.equals("/Chat.svc/AddDeviceInfo")) {
			devices.put(request.getString("MemNo"), request.getString("Token"));
			reply.put("SC", 1);
		} else {
			return null;
		}
		return reply.toString();
	}
}
