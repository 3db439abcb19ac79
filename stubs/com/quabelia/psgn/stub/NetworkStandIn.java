/*
 * Stand-in for the network's servers: DVS (billing, items, subscriptions), HSS (install, open,
 * track), LES (config, profile, friends, dashboard data, leaderboards, achievements, game save),
 * EXES (expansions) and the asset host (dashboard pages and images). One HTTP server on
 * 127.0.0.1 answers every endpoint the SDK calls, in the shape its caller parses, from
 * stubs/resources/network/data.json and from what it was sent. Runs and tests point
 * PSGNConstServer's hosts and PSGN_*_REMOTE_IMAGE_URL fields at url().
 */
package com.quabelia.psgn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkStandIn {

    public static class Request {
        public final String method, path, query;
        public final Map<String, String> params;

        Request(String method, String path, String query, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = Collections.unmodifiableMap(params);
        }

        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /** Parameters the SDK adds to every call (PSGNPlayer.appendVariables): never player settings. */
    private static final List<String> SDK_PARAMS = Arrays.asList("did", "pkg", "phone", "ver", "vernum", "device", "hour",
            "imei", "tp", "netcn", "dkey", "sgn_pid", "plat", "uguid", "confv", "verify");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new ArrayList<Request>();
    private final Map<String, String> overrides = new ConcurrentHashMap<String, String>();
    private volatile boolean down;
    private JSONObject data;
    /** guid of each device (did), and the state of each player by guid. */
    private final Map<String, String> device_guids = new HashMap<String, String>();
    private final Map<String, JSONObject> players = new HashMap<String, JSONObject>();

    private NetworkStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static NetworkStandIn start() {
        try {
            NetworkStandIn stand_in = new NetworkStandIn();
            stand_in.data = new JSONObject(new String(resource("data.json"), "UTF-8").replace("{HOST}", stand_in.url()));
            stand_in.server.start();
            return stand_in;
        } catch (Exception e) {
            throw new IllegalStateException("network stand-in did not start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public Request last(String path) {
        List<Request> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.equals(path)) return all.get(i);
        }
        return null;
    }

    public int count(String path) {
        int n = 0;
        for (Request request : requests()) {
            if (request.path.equals(path)) n++;
        }
        return n;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public void answer(String path, String body) {
        if (body == null) overrides.remove(path);
        else overrides.put(path, body);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new LinkedHashMap<String, String>();
            parse(query, params);
            if ("POST".equals(exchange.getRequestMethod())) parse(new String(read(exchange.getRequestBody()), "UTF-8"), params);
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestMethod(), path, query == null ? "" : query, params));
            }
            int status = 200;
            byte[] body;
            if (down) {
                status = 503;
                body = new byte[0];
            } else if (overrides.containsKey(path)) {
                body = overrides.get(path).getBytes("UTF-8");
            } else if (path.matches("dashboard/[\\w/-]+\\.(html|png)")) {
                body = resource(path);
            } else {
                String answer = answer(path, params, query == null ? "" : query);
                body = answer == null ? null : answer.getBytes("UTF-8");
            }
            if (body == null) {
                status = 404;
                body = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png"
                    : path.endsWith(".html") || path.equals("purchase.php") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the answer was already started
            }
        } finally {
            exchange.close();
        }
    }

    /** The answer of one endpoint, or null for an unknown path. */
    private synchronized String answer(String path, Map<String, String> p, String query) throws Exception {
        if (!path.endsWith(".php")) return null;
        String guid = guidOf(p);
        JSONObject player = player(guid);
        JSONObject profile = player.getJSONObject("profile");
        switch (path) {
            case "inst.php":
            case "check.php": {
                JSONObject answer = new JSONObject().put("guid", guid).put("uguid_key", sha1("key:" + guid));
                if (path.equals("inst.php")) answer.put("fb_app_id", data.optString("fb_app_id"));
                else answer.put("CONFIG_VERSION", data.getJSONObject("config").getInt("CONFIG_VERSION"));
                return answer.toString();
            }
            case "getScript.php":
                return data.getJSONObject("config").toString();
            case "track.php":
                if (p.containsKey("galaxy_game_player")) player.put("game", new JSONObject(p.get("galaxy_game_player")));
                return "1";
            case "getFullProfile.php":
                return fullProfile(guid, player).toString();
            case "processFriends.php": {
                JSONObject friends = new JSONObject(p.get("galaxy_friends"));
                for (Iterator<String> keys = friends.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    profile.put(key, friends.get(key));
                }
                return fullProfile(guid, player).toString();
            }
            case "getItem.php": {
                JSONObject item = item(p.get("item_id"));
                return item != null ? item.toString()
                        : new JSONObject().put("error", "1").put("errorMessage", "Unknown item " + p.get("item_id")).toString();
            }
            case "provider.php": {
                JSONObject item = item(p.get("item_id"));
                return item != null ? item.toString() : new JSONObject().put("error", "Unknown item " + p.get("item_id")).toString();
            }
            case "purchase.php":
                return purchasePage(p, player, query);
            case "getPurchasedDurables.php":
                return player.getJSONArray("owned").toString();
            case "marketPurchase.php":
                if ("1".equals(p.get("status"))) own(player, p.get("item_id"));
                return "1";
            case "getNotifications.php":
                return player.getJSONArray("notifications").toString();
            case "removeNotification.php":
                removeById(player.getJSONArray("notifications"), "id", p.get("id"));
                return "1";
            case "getGames.php":
                return data.getJSONObject("games").toString();
            case "myplay.php": {
                JSONObject myplay = copy(data.getJSONObject("myplay"));
                myplay.put("scores", player.getJSONObject("scores")).put("achievements", player.getJSONArray("achievements"));
                return myplay.toString();
            }
            case "getCreditTransactions.php":
                return data.getJSONArray("credit_transactions").toString();
            case "updateLeaderboard.php": {
                String board = p.get("leaderboard_id"), score = p.get("score");
                if (board == null || board.isEmpty() || score == null || !score.matches("-?\\d+(\\.\\d+)?")) {
                    return new JSONObject().put("response", "0").toString();
                }
                JSONObject scores = player.getJSONObject("scores");
                if (!scores.has(board) || scores.getDouble(board) < Double.parseDouble(score)) scores.put(board, Double.parseDouble(score));
                return new JSONObject().put("response", "1").toString();
            }
            case "updateAchievement.php": {
                String id = p.get("achievement_id");
                JSONObject achievement = id == null ? null : data.getJSONObject("achievements").optJSONObject(id);
                if (achievement == null) {
                    return new JSONObject().put("error", "1").put("errorMessage", "Unknown achievement " + id).toString();
                }
                if (!contains(player.getJSONArray("achievements"), id)) player.getJSONArray("achievements").put(id);
                return copy(achievement).put("id", id).toString();
            }
            case "getFriendProfile.php": {
                JSONObject friend = data.getJSONObject("friend_profiles").optJSONObject(String.valueOf(p.get("friend_guid")));
                return friend != null ? friend.toString() : new JSONObject().put("error", "Unknown friend").toString();
            }
            case "updateSettings.php": {
                JSONObject settings = profile.getJSONObject("settings");
                for (Map.Entry<String, String> entry : p.entrySet()) {
                    if (!SDK_PARAMS.contains(entry.getKey())) settings.put(entry.getKey(), entry.getValue());
                }
                return settings.toString();
            }
            case "inviteFriend.php":
            case "requestFriend.php":
                return "1";
            case "acceptFriend.php": {
                JSONObject friend = data.getJSONObject("friend_profiles").optJSONObject(String.valueOf(p.get("id")));
                if (friend != null) {
                    removeById(profile.getJSONArray("friends"), "guid", p.get("id"));
                    profile.getJSONArray("friends").put(summary(friend));
                }
                removeById(player.getJSONArray("notifications"), "from", p.get("id"));
                return "1";
            }
            case "removeFriend.php":
                removeById(profile.getJSONArray("friends"), "guid", p.get("id"));
                removeById(profile.getJSONArray("top_friends"), "guid", p.get("id"));
                return "1";
            case "getGameProfile.php":
                return player.optJSONObject("game") != null ? player.getJSONObject("game").toString() : "{}";
            case "getAvailableExpansions.php": {
                JSONArray all = data.getJSONArray("expansions"), found = new JSONArray();
                String type = p.get("type");
                for (int i = 0; i < all.length(); i++) {
                    if (type == null || type.isEmpty() || type.equals("null") || type.equals(all.getJSONObject(i).optString("type"))) {
                        found.put(all.getJSONObject(i));
                    }
                }
                return found.toString();
            }
            case "getExpansion.php": {
                JSONArray all = data.getJSONArray("expansions");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).optString("id").equals(p.get("id"))) return all.getJSONObject(i).toString();
                }
                return "";
            }
            case "getPlayerSubscription.php":
                return data.getJSONArray("subscriptions").toString();
            default:
                return null;
        }
    }

    /** The web billing dialog: Buy pays (step=pay), then Continue hands the purchase key to the SDK. */
    private String purchasePage(Map<String, String> p, JSONObject player, String query) throws Exception {
        JSONObject item = item(p.get("item_id"));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Purchase</title></head><body style=\"font-family:sans-serif;background:#f4f4f4\">");
        if (item == null) {
            html.append("<h2>Item not available</h2><button id=\"close\" onclick=\"PSGN.dismiss()\">Close</button>");
        } else if ("pay".equals(p.get("step"))) {
            own(player, p.get("item_id"));
            // the key PSGNScriptInterface.purchaseComplete checks: sha1(sha1(guid + item_id) + package)
            String key = sha1(sha1(p.get("uguid") + p.get("item_id")) + p.get("pkg"));
            html.append("<h2>Payment accepted</h2><p>").append(escape(item.optString("name"))).append("</p>")
                    .append("<button id=\"continue\" onclick=\"PSGN.purchaseComplete('").append(key).append("')\">Continue</button>");
        } else {
            html.append("<h2>").append(escape(item.optString("name"))).append("</h2><p>").append(escape(item.optString("product_text")))
                    .append("</p><p><b>").append(escape(item.optString("price_text"))).append("</b></p>")
                    .append("<a id=\"buy\" href=\"purchase.php?").append(escape(query)).append("&amp;step=pay\" style=\"padding:6px 16px;background:#1e6fd9;color:#fff;text-decoration:none\">Buy</a> ")
                    .append("<button id=\"cancel\" onclick=\"PSGN.dismiss()\">Cancel</button>");
        }
        return html.append("<script>PSGN.finishLoading();</script></body></html>").toString();
    }

    /** The guid of the player: the uguid sent, else the one kept for the device (did), made on first sight. */
    private String guidOf(Map<String, String> p) throws Exception {
        String guid = p.get("uguid");
        if (guid != null && !guid.isEmpty() && !guid.equals("null")) return guid;
        String did = String.valueOf(p.get("did"));
        if (!device_guids.containsKey(did)) device_guids.put(did, "g-" + sha1("device:" + did).substring(0, 12));
        return device_guids.get(did);
    }

    /** The player's state, made from the data file on first sight: profile, notifications, owned items, scores, achievements, game. */
    private JSONObject player(String guid) throws Exception {
        if (!players.containsKey(guid)) {
            JSONObject profile = copy(data.getJSONObject("player"));
            for (String list : new String[]{"friends", "top_friends"}) {
                JSONArray guids = profile.getJSONArray(list), friends = new JSONArray();
                for (int i = 0; i < guids.length(); i++) {
                    friends.put(summary(data.getJSONObject("friend_profiles").getJSONObject(guids.getString(i))));
                }
                profile.put(list, friends);
            }
            players.put(guid, new JSONObject().put("profile", profile).put("owned", new JSONArray()).put("scores", new JSONObject())
                    .put("achievements", new JSONArray()).put("notifications", new JSONArray(data.getJSONArray("notifications").toString())));
        }
        return players.get(guid);
    }

    private JSONObject fullProfile(String guid, JSONObject player) throws Exception {
        return copy(player.getJSONObject("profile")).put("guid", guid).put("uguid_key", sha1("key:" + guid))
                .put("new_notifications", player.getJSONArray("notifications").length());
    }

    /** The item with its item_id, provider and (when it has one) item_key, or null. */
    private JSONObject item(String item_id) throws Exception {
        JSONObject item = item_id == null ? null : data.getJSONObject("items").optJSONObject(item_id);
        return item == null ? null : copy(item).put("item_id", item_id);
    }

    private void own(JSONObject player, String item_id) throws Exception {
        JSONObject item = item(item_id);
        JSONArray owned = player.getJSONArray("owned");
        for (int i = 0; i < owned.length(); i++) {
            if (owned.getJSONObject(i).optString("item_id").equals(item_id)) return;
        }
        if (item != null) owned.put(item);
    }

    private static JSONObject summary(JSONObject friend) throws Exception {
        return new JSONObject().put("guid", friend.optString("guid")).put("name", friend.optString("name"))
                .put("fbid", friend.optString("fbid")).put("picture", friend.optString("picture"));
    }

    private static void removeById(JSONArray list, String key, String id) {
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null && entry.optString(key).equals(id)) list.remove(i);
        }
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.optString(i))) return true;
        }
        return false;
    }

    private static JSONObject copy(JSONObject object) throws Exception {
        return new JSONObject(object.toString());
    }

    private static void parse(String text, Map<String, String> into) throws Exception {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int at = pair.indexOf('=');
            String key = URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), "UTF-8");
            into.put(key, at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = NetworkStandIn.class.getResourceAsStream("/network/" + name);
        return in == null ? null : read(in);
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
