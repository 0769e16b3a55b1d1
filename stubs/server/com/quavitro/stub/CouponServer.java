/*
 * Stand-in for the coupon server that the app calls, which can't be had here.
 * It listens on 127.0.0.1:80 (stubs/hosts points every host of the app there) and answers
 * each call by the path's last segment and requestType, computed from stubs/data/data.json,
 * the images and the update file beside it, and from what earlier calls changed.
 */
package com.quavitro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponServer {
	public static final File DATA_DIR = new File("stubs/data");
	private static final List<String> GB2312_NAMES = List.of("traderName", "shopName", "shoppingMallName", "userName");

	/** The server's data; a test may change it to set up a case. */
	public JSONObject data;
	private final HttpServer server;

	public CouponServer() throws IOException, JSONException {
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
	}

	public static CouponServer start() throws IOException, JSONException {
		CouponServer couponServer = new CouponServer();
		couponServer.server.start();
		return couponServer;
	}

	public void stop() {
		server.stop(0);
	}

	/** Reloads the data file, forgetting what earlier calls changed. */
	public void reset() throws IOException, JSONException {
		data = new JSONObject(Files.readString(new File(DATA_DIR, "data.json").toPath()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String last = path.substring(path.lastIndexOf('/') + 1);
			String downloadUrl = data.getString("downloadUrl");
			if (path.startsWith("/yhnj/")) {
				sendFile(exchange, new File(DATA_DIR, path.substring("/yhnj/".length())));
			} else if (last.equals(downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1))) {
				sendFile(exchange, new File(DATA_DIR, last));
			} else if (last.equals("feedBack.action")) {
				Map<String, String> q = query(exchange);
				send(exchange, 200, "text/html; charset=UTF-8", ("<html><body><h3>意见反馈</h3><p>用户："
						+ q.get("userName") + "</p><p>来自：" + q.get("origination") + "</p></body></html>")
						.getBytes(StandardCharsets.UTF_8));
			} else {
				JSONObject map = answer(last, query(exchange));
				send(exchange, 200, "application/json; charset=UTF-8",
						new JSONObject().put("map", map).toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(name, URLDecoder.decode(value, GB2312_NAMES.contains(name) ? "GB2312" : "UTF-8"));
		}
		return q;
	}

	private JSONObject answer(String servlet, Map<String, String> q) throws JSONException {
		String type = q.getOrDefault("requestType", "");
		String name = q.containsKey("shopName") ? q.get("shopName")
				: q.containsKey("traderName") ? q.get("traderName") : q.get("shoppingMallName");
		JSONObject map = new JSONObject();
		switch (servlet) {
		case "GetClientVersionServlet":
			return map.put("clientVersion", data.getInt("clientVersion")).put("downloadUrl", data.getString("downloadUrl"));
		case "GetUserIdServlet": {
			JSONArray users = data.getJSONArray("users");
			int id = 0;
			for (int i = 0; i < users.length(); i++) {
				id = Math.max(id, users.getJSONObject(i).getInt("id"));
			}
			users.put(new JSONObject().put("id", String.valueOf(id + 1)).put("userName", "").put("score", 0));
			return map.put("id", String.valueOf(id + 1));
		}
		case "UserAccessStatServlet": {
			JSONObject user = findUser(q.get("id"));
			if (user != null) {
				user.put("userName", q.get("userName")).put("visits", user.optInt("visits") + 1);
			}
			return map.put("clearToZeroFlag", data.getInt("clearToZeroFlag"));
		}
		case "UserScoreStatServlet": {
			JSONObject user = findUser(q.get("id"));
			if (user == null) {
				user = new JSONObject().put("id", q.get("id"));
				data.getJSONArray("users").put(user);
			}
			int score = Integer.parseInt(q.get("score"));
			user.put("score", score).put("userName", q.get("userName"));
			return map.put("order", rank(score)).put("score", score);
		}
		case "GetUserScoreRankListServlet": {
			JSONArray list = new JSONArray();
			for (JSONObject user : sortedUsers()) {
				list.put(rankRow(user));
			}
			return map.put("list", list);
		}
		case "GetAwardedUserListServlet": {
			JSONObject award = data.getJSONObject("award");
			JSONArray list = new JSONArray();
			JSONArray winners = award.getJSONArray("winners");
			for (int i = 0; i < winners.length(); i++) {
				list.put(rankRow(findUser(winners.getString(i))));
			}
			JSONObject info = new JSONObject(award, new String[] { "startDate", "expireDate", "description",
					"phoneNumber", "address" });
			return map.put("awardInfo", info).put("list", list);
		}
		case "GetGeneralData":
			return map.put("bulletinList", data.getJSONArray("bulletins"));
		case "GetTraderGiant":
			if (type.equals("traderGiantList")) {
				return map.put("traderGiantList", data.getJSONArray("giantTraders"));
			}
			return couponList(map, name, "traderName");
		case "GetTraderLocal": {
			if (type.equals("traderLocalList")) {
				return map.put("traderLocalList", pickAll("localTraders", "traderLogoUrl", "traderName"));
			}
			JSONObject trader = find("localTraders", "traderName", name);
			if (trader == null) {
				return map;
			}
			if (type.equals("traderLocalInfo")) {
				return map.put("traderLocalInfo", pick(trader, "introduction", "phoneNumber"));
			}
			if (type.equals("address")) {
				return map.put("address", pick(trader, "address", "longitude", "latitude"));
			}
			return couponList(map, name, "traderName");
		}
		case "GetStreetbyShop":
			if (type.equals("streetbyShopList")) {
				return map.put("streetbyShopList", pickAll("streetShops", "shopUrl", "shopName"));
			}
			return shopDetail(map, "streetShops", type, name, "streetbyShopInfo");
		case "GetShoppingMall":
			if (type.equals("shoppingMallList")) {
				return map.put("shoppingMallList", pickAll("malls", "shoppingMallUrl", "shoppingMallName"));
			}
			JSONObject mall = find("malls", "shoppingMallName", name);
			return mall == null ? map : map.put("shoppingMallInfo", pick(mall, "shoppingMallPromotion", "shopPromotion"));
		case "GetFineFoodShop":
			return fineFood(map, type, name, q);
		default:
			return map;
		}
	}

	private JSONObject fineFood(JSONObject map, String type, String name, Map<String, String> q) throws JSONException {
		JSONArray shops = data.getJSONArray("foodShops");
		if (type.equals("fineFoodShopList")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < shops.length(); i++) {
				if (shops.getJSONObject(i).optBoolean("thisWeek")) {
					list.put(pick(shops.getJSONObject(i), "shopUrl", "shopName"));
				}
			}
			return map.put("NOofFineFoodShop", shops.length()).put("fineFoodShopList", list);
		}
		if (type.equals("fineFoodShopListbyDistance")) {
			double lon = Double.parseDouble(q.get("longitude"));
			double lat = Double.parseDouble(q.get("latitude"));
			double limit = Double.parseDouble(q.get("distance"));
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (int i = 0; i < shops.length(); i++) {
				JSONObject shop = shops.getJSONObject(i);
				double d = distance(lat, lon, shop.getDouble("latitude"), shop.getDouble("longitude"));
				if (d <= limit) {
					near.add(pick(shop, "shopName", "shopUrl", "summary", "shortAddress").put("distance", d));
				}
			}
			near.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
			return map.put("fineFoodShopList", new JSONArray(near));
		}
		JSONObject shop = find("foodShops", "shopName", name);
		if (shop == null) {
			return map;
		}
		if (type.equals("addVisitingTime") || type.equals("reduceVisitingTime")) {
			int visiting = shop.getInt("NOofVisiting") + (type.equals("addVisitingTime") ? 1 : -1);
			shop.put("NOofVisiting", visiting);
			return map.put("NOofVisiting", visiting);
		}
		return shopDetail(map, "foodShops", type, name, "fineFoodShopInfo");
	}

	/** The info, address, coupon and photo calls that street shops and food shops share. */
	private JSONObject shopDetail(JSONObject map, String list, String type, String name, String infoKey) throws JSONException {
		JSONObject shop = find(list, "shopName", name);
		if (shop == null) {
			return map;
		}
		if (type.equals(infoKey)) {
			return map.put(infoKey, pick(shop, "NOofVisiting", "introduction", "phoneNumber"));
		}
		if (type.equals("address")) {
			return map.put("address", pick(shop, "shopAddress", "longitude", "latitude"));
		}
		if (type.equals("photoList")) {
			return map.put("photoList", shop.getJSONArray("photoList"));
		}
		return couponList(map, name, "shopName");
	}

	private JSONObject couponList(JSONObject map, String name, String nameKey) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray coupons = data.getJSONArray("coupons");
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject coupon = coupons.getJSONObject(i);
			if (coupon.getString("traderName").equals(name)) {
				JSONObject row = new JSONObject(coupon.toString());
				row.put(nameKey, row.remove("traderName"));
				list.put(row);
			}
		}
		return map.put("couponList", list);
	}

	private JSONObject find(String list, String key, String value) throws JSONException {
		JSONArray array = data.getJSONArray(list);
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString(key).equals(value)) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject findUser(String id) throws JSONException {
		return find("users", "id", id);
	}

	private List<JSONObject> sortedUsers() throws JSONException {
		List<JSONObject> users = new ArrayList<JSONObject>();
		JSONArray array = data.getJSONArray("users");
		for (int i = 0; i < array.length(); i++) {
			users.add(array.getJSONObject(i));
		}
		users.sort((a, b) -> b.optInt("score") - a.optInt("score"));
		return users;
	}

	/** 1 plus the number of users with a higher score. */
	private int rank(int score) throws JSONException {
		int higher = 0;
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getInt("score") > score) {
				higher++;
			}
		}
		return higher + 1;
	}

	private JSONObject rankRow(JSONObject user) throws JSONException {
		return pick(user, "id", "userName", "score").put("order", rank(user.getInt("score")));
	}

	private JSONArray pickAll(String list, String... keys) throws JSONException {
		JSONArray array = data.getJSONArray(list);
		JSONArray to = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			to.put(pick(array.getJSONObject(i), keys));
		}
		return to;
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			if (from.has(key)) {
				to.put(key, from.get(key));
			}
		}
		return to;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile()) {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
