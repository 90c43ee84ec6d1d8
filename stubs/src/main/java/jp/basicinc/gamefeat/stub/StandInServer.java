package jp.basicinc.gamefeat.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the ad and ranking servers, which are not rebuilt here: a plain JDK HTTP server
 * that answers what the SDK, the icon loader and the ranking SDK parse. Its ads come from
 * inventory.json (beside this class's resources; edit it freely); image paths of that file are
 * relative and are served as generated one-colour PNGs on this server's own base URL. Every
 * request is printed as one line and kept for {@link #requests()}. Unknown paths answer 404.
 *
 * Start alone: main(port), or in-process: start(port); point the SDK at it with the system
 * property gamefeat.server set to {@link #baseUrl()}.
 */
public class StandInServer {

	private final HttpServer server;
	private final JSONObject inventory;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, List<String>> scores = new HashMap<String, List<String>>();
	private volatile String failing;

	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
		System.out.println("stand-in server at " + s.baseUrl() + " (-Dgamefeat.server=" + s.baseUrl() + ")");
		Thread.currentThread().join();
	}

	/** Starts on the given port (0: any free one). */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	private StandInServer(int port) throws IOException {
		InputStream is = StandInServer.class.getResourceAsStream("/inventory.json");
		try {
			inventory = new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("inventory.json: " + e.getMessage());
		} finally {
			is.close();
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The requests received so far, one line each: method, path, query, body. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** Answers 503 to every request whose path holds pathPart, until called with null. */
	public void fail(String pathPart) {
		failing = pathPart;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String line = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
				+ (body.isEmpty() ? "" : " " + body);
		requests.add(line);
		System.out.println("[stand-in] " + line);
		Map<String, String> q = params(query);
		try {
			if (failing != null && path.contains(failing)) {
				send(ex, 503, "text/plain", "failing".getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/requestUUID.json")) {
				json(ex, new JSONObject().put("Items", new JSONObject().put("uuid", UUID.randomUUID().toString().replace("-", ""))));
			} else if (path.equals("/api/v1/reportUUID.json") || path.equals("/api/v1/requestAdsAll.json")) {
				json(ex, preload(q.get("count")));
			} else if (path.equals("/api/v1/requestAds") && "json".equals(q.get("type"))) {
				json(ex, absolute(inventory.getJSONArray("ads")));
			} else if (path.equals("/api/v1/requestAppList.json")) {
				json(ex, new JSONObject().put("Items", new JSONObject().put("packagename", inventory.getJSONArray("installed_check"))));
			} else if (path.equals("/api/v1/requestWallBtn.json")) {
				json(ex, new JSONObject().put("Items", absolute(inventory.getJSONObject("wall_button"))));
			} else if (path.equals("/api/v1/requestIconAds.json")) {
				json(ex, new JSONObject().put("Items", icons(q.get("count"))));
			} else if (path.equals("/api/v1/requestBanner")) {
				png(ex, path, 320, 50);
			} else if (path.equals("/api/v1/requestRectBanner")) {
				png(ex, path, 300, 250);
			} else if (path.equals("/api/v1/requestOverlay")) {
				png(ex, path, Integer.parseInt(q.get("w")), Integer.parseInt(q.get("h")));
			} else if (path.startsWith("/img/")) {
				png(ex, path, 114, 114);
			} else if (path.startsWith("/api/ranking/v1/register") && path.endsWith("Score.json")) {
				json(ex, keepScores(q.get("game_name"), q.get("score")));
			} else if (path.equals("/api/v1/reportInstallApps") || path.equals("/api/v1/reportIconMediaImp.json")
					|| path.startsWith("/api/v1/countUpAds/")
					|| path.matches("/api/v1/report(Icon|Popup|Url)?Cv/") || path.matches("/api/v1/report(Url)?Click/")) {
				json(ex, new JSONObject());
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// the preload object of reportUUID.json and requestAdsAll.json
	private JSONObject preload(String count) throws JSONException {
		JSONArray icons = icons(count);
		JSONArray popupIcons = icons("4");
		JSONArray customs = absolute(inventory.getJSONArray("customs"));
		JSONObject imp = new JSONObject()
				.put("Icons", new JSONObject().put("imp_icon", ids(icons)).put("imp_icon_self", ""))
				.put("Popups", new JSONObject().put("imp_icon", ids(popupIcons)).put("imp_popup_self", "")
						.put("imp_popup", inventory.getJSONObject("popup").getString("ad_id")).put("imp_icon_self", ""))
				.put("Customs", ids(customs));
		return new JSONObject()
				.put("Customs", customs)
				.put("Icons", icons)
				.put("Popups", new JSONObject().put("Popup", absolute(inventory.getJSONObject("popup"))).put("Icon", popupIcons))
				.put("Imp", imp);
	}

	private JSONArray icons(String count) throws JSONException {
		JSONArray all = absolute(inventory.getJSONArray("icons"));
		int n = count == null ? all.length() : Math.min(all.length(), Integer.parseInt(count));
		JSONArray out = new JSONArray();
		for (int i = 0; i < n; i++) {
			out.put(all.get(i));
		}
		return out;
	}

	private static String ids(JSONArray ads) throws JSONException {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < ads.length(); i++) {
			ids.add(ads.getJSONObject(i).getString("ad_id"));
		}
		return String.join(",", ids);
	}

	private JSONObject keepScores(String games, String values) throws JSONException {
		List<String> g = Arrays.asList(games.split(","));
		List<String> v = Arrays.asList(values.split(","));
		JSONObject kept = new JSONObject();
		synchronized (scores) {
			for (int i = 0; i < g.size() && i < v.size(); i++) {
				scores.computeIfAbsent(g.get(i), k -> new ArrayList<String>()).add(v.get(i));
				kept.put(g.get(i), new JSONArray(scores.get(g.get(i))));
			}
		}
		return new JSONObject().put("Items", kept);
	}

	// image paths of the inventory are relative: serve them on this server's base
	private JSONArray absolute(JSONArray a) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			out.put(absolute(a.getJSONObject(i)));
		}
		return out;
	}

	private JSONObject absolute(JSONObject o) throws JSONException {
		JSONObject out = new JSONObject(o.toString());
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String k = it.next();
			Object v = o.get(k);
			if (k.endsWith("_url") && v instanceof String && ((String) v).startsWith("/")) {
				out.put(k, baseUrl() + v);
			}
		}
		return out;
	}

	private static Map<String, String> params(String query) {
		Map<String, String> m = new HashMap<String, String>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return m;
	}

	private static void json(HttpExchange ex, Object o) throws IOException {
		send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	// a one-colour PNG, its colour taken from the path
	private static void png(HttpExchange ex, String path, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, 0x404040 | (path.hashCode() & 0xbfbfbf));
		img.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}
}
