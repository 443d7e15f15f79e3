package gcmsend;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Random;

import taxiapi.TaxiApiServer;

/**
 * Stand-in for Google's GCM send server (https://gcm-http.googleapis.com/gcm/send), which can't
 * be had here: a small HTTP server on 127.0.0.1 that takes gcm-server's send requests. As Google
 * would, it delivers each message's data to the device whose registration id the push stand-in
 * (GCMRegistrar) issued, as a RECEIVE broadcast to the app; any other id is NotRegistered.
 */
public class GcmSendServer {
	public static final String HOST = "gcm-http.googleapis.com";

	private final Context device;
	private final Random random = new Random();
	private long lastMessageId;
	private HttpServer server;

	private GcmSendServer(Context device) {
		this.device = device;
	}

	/** Starts on a free port of 127.0.0.1, delivering to the app of the given context. */
	public static GcmSendServer start(Context device) throws IOException {
		GcmSendServer gcm = new GcmSendServer(device);
		gcm.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gcm.server.createContext("/gcm/send", exchange -> gcm.handle(exchange));
		gcm.server.start();
		return gcm;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String body = TaxiApiServer.read(exchange.getRequestBody());
		// Any non-empty value after "key=" passes here, whereas Google's server checks the key and
		// answers 401 for a wrong one.
		if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
			send(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		try {
			JSONObject in = new JSONObject(body);
			JSONArray ids = in.has("to") ? new JSONArray().put(in.getString("to")) : in.optJSONArray("registration_ids");
			if (ids == null) {
				send(exchange, 400, "text/plain", "Missing \"to\" or \"registration_ids\" field");
				return;
			}
			JSONArray results = new JSONArray();
			int success = 0;
			for (int i = 0; i < ids.length(); i++) {
				if (ids.getString(i).equals(GCMRegistrar.getRegistrationId(device))) {
					deliver(in.optJSONObject("data"));
					results.put(new JSONObject().put("message_id", "0:" + (++lastMessageId)));
					success++;
				} else {
					// Every other id is NotRegistered here; Google's server answers
					// InvalidRegistration for a malformed id.
					results.put(new JSONObject().put("error", "NotRegistered"));
				}
			}
			// canonical_ids is always 0 and no result carries a newer registration_id, whereas
			// Google's server can report one.
			JSONObject out = new JSONObject().put("multicast_id", random.nextLong()).put("success", success)
					.put("failure", ids.length() - success).put("canonical_ids", 0).put("results", results);
			send(exchange, 200, "application/json", out.toString());
		} catch (JSONException e) {
			send(exchange, 400, "text/plain", "Invalid JSON: " + e.getMessage());
		}
	}

	/** The device's part: the message's data as the extras of a RECEIVE broadcast on its main thread. */
	private void deliver(JSONObject data) throws JSONException {
		final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(device.getPackageName());
		if (data != null) {
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, data.getString(key));
			}
		}
		new Handler(Looper.getMainLooper()).post(() -> device.sendBroadcast(intent));
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		TaxiApiServer.send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
	}
}
