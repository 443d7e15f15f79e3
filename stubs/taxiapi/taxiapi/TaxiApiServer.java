package taxiapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the taxi company's API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that keeps its state in memory and does what each call of the app asks. An SMS
 * gateway can't be had either, so the SMS code is printed; the dispatcher is the advance call.
 */
public class TaxiApiServer {

	/** A city the server knows, with the street database it serves. */
	public static class City {
		final int id;
		final String name;
		final double latitude;
		final double longitude;
		public File database;
		public int dbVersion;
		/** A connection that drops halfway through the database, as a network failure would. */
		public boolean dropsMidway;

		City(int id, String name, double latitude, double longitude, File database, int dbVersion) {
			this.id = id;
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
			this.database = database;
			this.dbVersion = dbVersion;
		}
	}

	/** An order taken from the app, moved on by the dispatcher. */
	public static class Order {
		public final int id;
		public final JSONObject request;
		public int status = 1;
		public String detail;

		Order(int id, JSONObject request) {
			this.id = id;
			this.request = request;
		}
	}

	public static final double FARE_START = 40;
	public static final double FARE_PER_KM = 8;

	public final Map<Integer, City> cities = new LinkedHashMap<Integer, City>();
	public String currentAndroidRelease = "1.0";
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	public final Map<String, String> users = new HashMap<String, String>();
	public final Map<String, String> devices = new HashMap<String, String>();
	public final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	public final List<String> crashReports = new ArrayList<String>();

	private final Random random = new Random();
	private HttpServer server;

	/**
	 * Starts on a free port of 127.0.0.1. projectDir holds the bundled street database, which is
	 * city 1's at version 10.
	 */
	public static TaxiApiServer start(File projectDir) throws IOException {
		TaxiApiServer api = new TaxiApiServer();
		api.cities.put(1, new City(1, "Central", 50.0000, 36.2300,
				new File(projectDir, "src/main/assets/remote_1_10.db"), 10));
		api.cities.put(2, new City(2, "Riverside", 48.4600, 35.0400,
				new File(projectDir, "stubs/taxiapi/city_2.db"), 3));
		api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.server.createContext("/", exchange -> api.handle(exchange));
		api.server.start();
		return api;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The dispatcher's part: moves an order to a status, with a car or a delay where it has one. */
	public synchronized void advance(int orderId, int status, String detail) {
		Order order = orders.get(orderId);
		order.status = status;
		order.detail = detail;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = read(exchange.getRequestBody());
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String user = auth != null && auth.startsWith("Token ") ? users.get(auth.substring(6)) : null;
		try {
			synchronized (this) {
				if (path.startsWith("/db/")) {
					City city = cities.get(Integer.parseInt(path.substring(4, path.indexOf(".db"))));
					if (!city.database.exists()) {
						sendJson(exchange, 404, new JSONObject().put("error", "no database"));
					} else if (city.dropsMidway) {
						byte[] data = Files.readAllBytes(city.database.toPath());
						exchange.sendResponseHeaders(200, 0);
						exchange.getResponseBody().write(data, 0, data.length / 2);
						exchange.getResponseBody().flush();
						throw new IOException("Connection dropped");
					} else {
						send(exchange, 200, "application/octet-stream", Files.readAllBytes(city.database.toPath()));
					}
					return;
				}
				JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
				Object out = route(exchange, path, query, in, user);
				if (out == null) {
					sendJson(exchange, 404, new JSONObject().put("error", "not found"));
				} else if (out instanceof JSONObject && ((JSONObject) out).has("error")) {
					sendJson(exchange, 400, out);
				} else {
					sendJson(exchange, 200, out);
				}
			}
		} catch (JSONException | RuntimeException e) {
			sendJson(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
		}
	}

	private Object route(HttpExchange exchange, String path, Map<String, String> query, JSONObject in,
			String user) throws JSONException {
		if (path.equals("/api/v1/taxi/city/")) {
			JSONArray list = new JSONArray();
			for (City city : cities.values()) {
				list.put(new JSONObject().put("id", city.id).put("name", city.name)
						.put("db_version", city.dbVersion).put("db_url", url() + "/db/" + city.id + ".db")
						.put("latitude", city.latitude).put("longitude", city.longitude));
			}
			return list;
		}
		if (path.equals("/api/v1/user/register/")) {
			String number = in.getString("number");
			String code = String.format("%04d", random.nextInt(10000));
			smsCodes.put(number, code);
			System.out.println("SMS to " + number + ": " + code);
			return new JSONObject().put("number", number);
		}
		if (path.equals("/api/v1/user/confirm/")) {
			String number = in.optString("number");
			if (!smsCodes.containsKey(number) || !smsCodes.get(number).equals(in.optString("code"))) {
				return new JSONObject().put("error", "wrong code");
			}
			smsCodes.remove(number);
			String token = UUID.randomUUID().toString().replace("-", "");
			users.put(token, number);
			return new JSONObject().put("token", token);
		}
		if (path.equals("/api/v1/release/")) {
			return new JSONObject().put("current_android_release", currentAndroidRelease);
		}
		if (path.equals("/api/v1/taxi/price/")) {
			double km = distanceKm(Double.parseDouble(query.get("start_latitude")),
					Double.parseDouble(query.get("start_longitude")), Double.parseDouble(query.get("finish_latitude")),
					Double.parseDouble(query.get("finish_longitude")));
			return fare(km);
		}
		if (path.equals("/api/v1/crash/")) {
			crashReports.add(in.toString());
			return new JSONObject().put("ok", true);
		}
		if (path.equals("/api/v1/taxi/order/")) {
			return takeOrder(in, user);
		}
		if (user == null) {
			return path.startsWith("/api/v1/") ? new JSONObject().put("error", "not authorized") : null;
		}
		if (path.equals("/api/v1/user/device/")) {
			devices.put(user, in.getString("device_token"));
			return new JSONObject().put("ok", true);
		}
		if (path.startsWith("/api/v1/taxi/order/")) {
			Order order = orders.get(Integer.parseInt(path.split("/")[5]));
			JSONObject status = new JSONObject().put("status", order.status);
			if (order.status == 2) {
				status.put("car", order.detail);
			} else if (order.status == 3) {
				status.put("time_delay", order.detail);
			}
			return status;
		}
		if (path.equals("/api/v1/taxi/cancel/")) {
			Order order = orders.get(Integer.parseInt(in.getString("order_id")));
			if (order.status >= 4 && order.status != 6) {
				return new JSONObject().put("code", "424").put("msg", "The car has already arrived");
			}
			order.status = 6;
			return new JSONObject().put("order_id", order.id).put("status", order.status);
		}
		return null;
	}

	/** Refused orders (unknown user, no start street or building) answer order_id_ext null. */
	private JSONObject takeOrder(JSONObject in, String user) throws JSONException {
		if (user == null || in.optString("start_address").isEmpty() || in.optString("start_building").isEmpty()) {
			return new JSONObject().put("order_id", JSONObject.NULL).put("order_id_ext", JSONObject.NULL);
		}
		Order order = new Order(orders.size() + 1, in);
		orders.put(order.id, order);
		double km = 0;
		if (Double.parseDouble(in.optString("finish_latitude", "0")) != 0) {
			km = distanceKm(Double.parseDouble(in.getString("start_latitude")),
					Double.parseDouble(in.getString("start_longitude")), Double.parseDouble(in.getString("finish_latitude")),
					Double.parseDouble(in.getString("finish_longitude")));
		}
		return fare(km).put("order_id", order.id).put("order_id_ext", String.valueOf(5000 + order.id));
	}

	/** The tariff on a distance: price and distance as the app shows them. */
	private static JSONObject fare(double km) throws JSONException {
		return new JSONObject().put("distance", String.format(Locale.US, "%.1f", km))
				.put("price", String.valueOf(Math.round(FARE_START + FARE_PER_KM * km)));
	}

	/** Great-circle distance in km. */
	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toString("UTF-8").trim();
	}

	private static void sendJson(HttpExchange exchange, int code, Object json) throws IOException {
		send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
