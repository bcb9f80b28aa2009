// Stand-in for the sign-in services and the app's login server, which can't be had here: one
// small HTTP server on 127.0.0.1. It answers WeChat's code exchange and user info and QQ's user
// info from the accounts in accounts.json, refusing unknown codes and tokens, and logs users in
// after checking the request's token against the app's id and key.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads accounts.json once and binds four routes on the loopback address, so the server is live
 * when the constructor returns, and stop shuts it down. Accounts under "wechat" or "qq" are
 * matched by exact string on code or access_token, and token lookups also need the same openid. A
 * login form is accepted only when its token is the lowercase hex SHA-256 of app_id, "+", key,
 * "@", from, "=", data, "#" and appKey joined, where setAppKey can replace appKey at run time.
 * Each new from/openid pair gets the next user_id, counting from 1, held only in memory.
 */
public class StandInServer {
    private final JsonObject accounts;
    private final HttpServer server;
    /** One user id per (from, openid). */
    private final Map<String, Integer> userIds = new HashMap<>();
    private volatile String appKey;

    public StandInServer(int port, String accountsFile) throws IOException {
        accounts = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(accountsFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        appKey = accounts.get("app_key").getAsString();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sns/oauth2/access_token", this::wxToken);
        server.createContext("/sns/userinfo", this::wxUser);
        server.createContext("/user/get_user_info", this::qqUser);
        server.createContext("/login", this::login);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The key that login requests must be signed with. */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/server/accounts.json");
        System.out.println("stand-in server on " + server.url());
    }

    private void wxToken(HttpExchange exchange) throws IOException {
        JsonObject account = find("wechat", "code", query(exchange).get("code"));
        if (account == null) {
            send(exchange, 400, error("errcode", 40029, "errmsg", "invalid code"));
            return;
        }
        JsonObject token = new JsonObject();
        token.add("access_token", account.get("access_token"));
        token.addProperty("expires_in", 7200);
        token.addProperty("refresh_token", "refresh-" + account.get("access_token").getAsString());
        token.add("openid", account.get("openid"));
        // The scope is fixed here whatever the request asked, unlike WeChat, which returns the
        // scope the user granted.
        token.addProperty("scope", "snsapi_userinfo");
        token.add("unionid", account.get("unionid"));
        send(exchange, 200, token);
    }

    private void wxUser(HttpExchange exchange) throws IOException {
        JsonObject account = byToken("wechat", query(exchange));
        if (account == null) {
            send(exchange, 401, error("errcode", 40001, "errmsg", "invalid credential"));
            return;
        }
        JsonObject user = account.deepCopy();
        user.remove("code");
        user.remove("access_token");
        send(exchange, 200, user);
    }

    private void qqUser(HttpExchange exchange) throws IOException {
        JsonObject account = byToken("qq", query(exchange));
        if (account == null) {
            send(exchange, 200, error("ret", 100016, "msg", "access token check failed"));
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("ret", 0);
        user.add("nickname", account.get("nickname"));
        user.add("gender", account.get("gender"));
        user.add("figureurl_qq_2", account.get("figureurl_qq_2"));
        send(exchange, 200, user);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String from = form.get("from");
        String data = form.get("data");
        String key = form.get("key");
        String expected = sha256(accounts.get("app_id").getAsString() + "+" + key + "@" + from + "=" + data + "#" + appKey);
        if (from == null || data == null || key == null || !expected.equals(form.get("token"))) {
            send(exchange, 403, error("code", 403, "msg", "bad token"));
            return;
        }
        JsonObject info = new JsonParser().parse(data).getAsJsonObject();
        String openid = info.get("openid").getAsString();
        int userId;
        synchronized (userIds) {
            userId = userIds.computeIfAbsent(from + "/" + openid, k -> userIds.size() + 1);
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", userId);
        user.add("nickname", info.get("nickname"));
        JsonElement head = info.has("headimgurl") ? info.get("headimgurl") : info.get("figureurl_qq_1");
        user.addProperty("head_img", head == null ? "" : head.getAsString());
        user.addProperty("login", false);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("msg", "ok");
        answer.add("data", user);
        send(exchange, 200, answer);
    }

    private JsonObject find(String kind, String field, String value) {
        for (JsonElement element : accounts.get(kind).getAsJsonArray()) {
            JsonObject account = element.getAsJsonObject();
            if (account.get(field).getAsString().equals(value)) {
                return account;
            }
        }
        return null;
    }

    /** The account whose access token and openid the query gives, or null. */
    private JsonObject byToken(String kind, Map<String, String> query) {
        JsonObject account = find(kind, "access_token", query.get("access_token"));
        return account != null && account.get("openid").getAsString().equals(query.get("openid")) ? account : null;
    }

    private static JsonObject error(String codeName, int code, String messageName, String message) {
        JsonObject error = new JsonObject();
        error.addProperty(codeName, code);
        error.addProperty(messageName, message);
        return error;
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        String query = exchange.getRequestURI().getRawQuery();
        return parse(query == null ? "" : query);
    }

    private static Map<String, String> parse(String text) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String sha256(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
