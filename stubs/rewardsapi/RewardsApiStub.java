/*
 * Stand-in for the rewards API dev server (https://dev.rewards-api.example:21042), which can't be
 * had here. It serves the calls that the SDK makes, over HTTPS on 127.0.0.1:21042 with the JVM's
 * default SSL context, and keeps its users in memory. Tests and the example start and stop it.
 */
package rewardsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsApiStub {
	public static final String BASE = "https://dev.rewards-api.example:21042";

	private static class User {
		String key;
		String newKey;
		int availablePoints;
	}

	/** The paths of all requests received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, User> usersByEmail = new HashMap<String, User>();
	private final Map<String, User> usersByKey = new HashMap<String, User>();
	private boolean sendData = true;
	private int connectionTimeout = 1500;
	private int socketTimeout = 2000;
	private final long lastModified = System.currentTimeMillis() / 1000 * 1000;
	private final byte[] sponsorPng;
	private final HttpsServer server;

	public static RewardsApiStub start() throws Exception {
		return new RewardsApiStub();
	}

	private RewardsApiStub() throws Exception {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				image.setRGB(x, y, Color.ORANGE.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		sponsorPng = png.toByteArray();

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 21042), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The config that get_config returns from now on. */
	public synchronized void setConfig(boolean sendData, int connectionTimeout, int socketTimeout) {
		this.sendData = sendData;
		this.connectionTimeout = connectionTimeout;
		this.socketTimeout = socketTimeout;
	}

	/** Gives the user a new key, which the next action reply hands on as "update". */
	public synchronized String rotateKey(String userKey) {
		User user = usersByKey.get(userKey);
		user.newKey = UUID.randomUUID().toString();
		return user.newKey;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		try {
			if (path.equals("/sponsor.png")) {
				sponsor(exchange);
				return;
			}
			Map<String, String> form = readForm(exchange);
			if (path.equals("/1.0/user/get_id"))
				getId(exchange, form);
			else if (path.equals("/1.0/user/get_config"))
				getConfig(exchange, form);
			else if (path.equals("/1.0/action/submit"))
				submit(exchange, form);
			else
				error(exchange, 404, "No such call: " + path);
		} catch (NumberFormatException e) {
			error(exchange, 400, e.toString());
		} catch (JSONException e) {
			error(exchange, 500, e.toString());
		}
	}

	private void getId(HttpExchange exchange, Map<String, String> form)
			throws IOException, JSONException {
		String email = form.get("email");
		if (email == null || email.isEmpty() || form.get("app_key") == null) {
			error(exchange, 400, "email and app_key are required");
			return;
		}
		// "new,old" when the user changed the address: any of them finds the user.
		String[] emails = email.split(",");
		User user = null;
		for (String e : emails)
			if (user == null)
				user = usersByEmail.get(e);
		JSONObject reply = new JSONObject();
		if (user == null) {
			user = new User();
			user.key = UUID.randomUUID().toString();
			usersByKey.put(user.key, user);
			reply.put("url", "http://m.perkloop.example/welcome/" + user.key);
		}
		for (String e : emails)
			usersByEmail.put(e, user);
		reply.put("user_key", user.key);
		send(exchange, 200, reply);
	}

	private void getConfig(HttpExchange exchange, Map<String, String> form)
			throws IOException, JSONException {
		if (!usersByKey.containsKey(form.get("user_key"))) {
			error(exchange, 404, "Unknown user_key");
			return;
		}
		JSONObject reply = new JSONObject();
		reply.put("send_data", sendData);
		reply.put("connection_timeout", connectionTimeout);
		reply.put("socket_timeout", socketTimeout);
		send(exchange, 200, reply);
	}

	private void submit(HttpExchange exchange, Map<String, String> form)
			throws IOException, JSONException {
		User user = usersByKey.get(form.get("user_key"));
		if (user == null) {
			error(exchange, 404, "Unknown user_key");
			return;
		}
		String type = form.get("type");
		String value = form.get("value");
		if (type == null || value == null) {
			error(exchange, 400, "type and value are required");
			return;
		}
		int points = (int) Math.max(1, Math.round(Double.parseDouble(value)));
		user.availablePoints += points;
		JSONObject reply = new JSONObject();
		reply.put("points", points);
		reply.put("available_points", user.availablePoints);
		reply.put("message", "You earned " + points + " points for " + type + "!");
		reply.put("show_notification", true);
		reply.put("sponsor_icon", BASE + "/sponsor.png");
		if (user.newKey != null) {
			usersByKey.remove(user.key);
			user.key = user.newKey;
			user.newKey = null;
			usersByKey.put(user.key, user);
			reply.put("update", new JSONObject().put("user_key", user.key));
		}
		send(exchange, 200, reply);
	}

	private void sponsor(HttpExchange exchange) throws IOException {
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
				.toInstant().toEpochMilli() >= lastModified) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
		write(exchange, 200, sponsorPng);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next() : "";
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void error(HttpExchange exchange, int code, String text) throws IOException {
		try {
			JSONObject error = new JSONObject().put("code", String.valueOf(code)).put("text", text);
			send(exchange, code, new JSONObject().put("error", error));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void send(HttpExchange exchange, int code, JSONObject reply) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		write(exchange, code, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void write(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
