/*
 * Stub API server for tests and local runs: a small working stand-in for the app's API on
 * 127.0.0.1. It speaks the app's protocol (ApiClient.sendRequest): a POST whose body is
 * Base64(DES(JSON {"path", "params"})) and an answer Base64(DES(JSON {"status", "msg", "data"})),
 * status 1 = success, negative = refused. Users (created by /api/register.json and checked on
 * every later call), tickets and the requests received (the reports among them) live in memory;
 * locations, products, the latest version and the app settings come from stubserver/data.json.
 * Payments are refused (no purchase can be verified here) and VIP-only locations answer -15 to
 * free users. GET /api/faq.html serves the FAQ page.
 * Start alone: mvn -q test-compile exec:java -Dexec.args=PORT (see README).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CryptoUtil;

public class ApiServer {
    private final HttpServer server;
    private final JSONObject config;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> ticketsByUser = new LinkedHashMap<>();
    private final Map<Integer, List<JSONObject>> messages = new LinkedHashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private int nextTicketId = 1;
    private JSONArray tcpGateways = new JSONArray();
    private JSONArray tcpBackGateways = new JSONArray();

    private ApiServer(int port) throws Exception {
        config = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/server/stubserver/data.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Acquire answers one TCP/TLS gateway (gwType 2) at this address from now on. */
    public synchronized void setTcpGateway(String host, int port) throws Exception {
        tcpGateways = new JSONArray().put(gateway(host, port, 1));
    }

    /** Acquire also answers this TCP/TLS gateway as the backup group, tried after the first. */
    public synchronized void setTcpBackGateway(String host, int port) throws Exception {
        tcpBackGateways = new JSONArray().put(gateway(host, port, 2));
    }

    private static JSONObject gateway(String host, int port, int order) throws Exception {
        return new JSONObject().put("hostname", host).put("port", port).put("gwType", 2).put("order", order);
    }

    /** Creates a user as /api/register.json does (for tests that start with a stored account). */
    public synchronized JSONObject addUser(String username) throws Exception {
        JSONObject user = new JSONObject().put("username", username).put("password", UUID.randomUUID().toString())
                .put("loginType", 0).put("vipType", 0).put("vipEndSec", 0).put("vipRemainSec", 0)
                .put("sessionTime", System.currentTimeMillis() / 1000)
                .put("timeLimit", config.optLong("freeTimeLimit"));
        users.put(username, user);
        return user;
    }

    /** The stored user, or null. */
    public synchronized JSONObject user(String username) {
        return users.get(username);
    }

    /** Whether an account holds this pair: its username and password, or its sign-in name and password. */
    public synchronized boolean holds(String name, String password) {
        for (JSONObject user : users.values()) {
            if (name.equals(user.optString("username")) && password.equals(user.optString("password"))
                    || !name.isEmpty() && name.equals(user.optString("signInUsername"))
                    && password.equals(user.optString("signInPassword"))) {
                return true;
            }
        }
        return false;
    }

    /** The params of every request received on this path (e.g. the connectionLog reports), oldest first. */
    public synchronized List<JSONObject> requests(String path) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : requests) {
            if (request.getString("path").equals(path)) {
                list.add(request.getJSONObject("params"));
            }
        }
        return list;
    }

    /** A support answer to a ticket: the ticket shows as unread until setViewed. */
    public synchronized void supportReply(int ticketId, String content) throws Exception {
        messages.get(ticketId).add(message(ticketId, content));
        for (List<JSONObject> list : ticketsByUser.values()) {
            for (JSONObject ticket : list) {
                if (ticket.getInt("id") == ticketId) {
                    ticket.put("read", false);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server at " + s.url() + " (Ctrl-C stops it)");
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.equals("/api/faq.html")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String html = "<html><body><h1>FAQ</h1><p>App: " + q.get("alias") + ", channel: "
                        + q.get("channel") + "</p><h2>How do I connect?</h2><p>Pick a location and tap Connect.</p>"
                        + "<h2>Why is a location locked?</h2><p>Some locations are for VIP members.</p></body></html>";
                reply(ex, 200, "text/html; charset=utf-8", html);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 404, "text/plain", "not found");
                return;
            }
            JSONObject content = new JSONObject(crypt(Cipher.DECRYPT_MODE, readAll(ex.getRequestBody())));
            JSONObject answer = answer(content.getString("path"), content.getJSONObject("params"));
            reply(ex, 200, "text/plain", crypt(Cipher.ENCRYPT_MODE, answer.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain", "error");
            } catch (Exception ignored) {
            }
        }
    }

    private synchronized JSONObject answer(String path, JSONObject p) throws Exception {
        requests.add(new JSONObject().put("path", path).put("params", p));
        if (path.equals("/api/register.json")) {
            String username = p.optString("username");
            String deviceId = p.optString("deviceId");
            String input = username + (deviceId.trim().length() > 0 ? deviceId : "") + "YOUR_REGISTER_SALT";
            if (username.isEmpty() || !CryptoUtil.digest(input).equals(p.optString("secret"))) {
                return result(-3, "Registration refused: bad secret", null);
            }
            JSONObject user = users.get(username);
            if (user == null) {
                user = addUser(username).put("channel", p.optString("channel")).put("alias", p.optString("alias"));
            }
            return result(1, "", settings().put("user", user).put("products", config.getJSONArray("products")));
        }
        JSONObject user = users.get(p.optString("username"));
        if (user == null || !user.getString("password").equals(p.optString("password"))) {
            return result(-2, "Wrong username or password", null);
        }
        switch (path) {
            case "/api/location.json":
                return result(1, "", settings().put("user", user).put("locations", config.getJSONArray("locations"))
                        .put("products", config.getJSONArray("products")).put("version", config.getJSONObject("version")));
            case "/api/speedTestData.json": {
                JSONArray tests = new JSONArray();
                JSONArray locations = config.getJSONArray("locations");
                for (int i = 0; i < locations.length(); i++) {
                    tests.put(new JSONObject().put("id", locations.getJSONObject(i).getString("id")).put("url", url() + "/api/faq.html"));
                }
                return result(1, "", new JSONObject().put("speedTest", tests));
            }
            case "/api/acquire.json": {
                JSONObject location = null;
                JSONArray locations = config.getJSONArray("locations");
                for (int i = 0; i < locations.length(); i++) {
                    if (locations.getJSONObject(i).getString("id").equals(p.optString("location"))) {
                        location = locations.getJSONObject(i);
                    }
                }
                if (location == null) {
                    return result(-1, "Unknown location", null);
                }
                if (user.getInt("vipType") != 0 && user.getLong("vipEndSec") < System.currentTimeMillis() / 1000) {
                    return result(-11, "Your VIP membership has expired", null);
                }
                if (location.optInt("level") > 0 && user.getInt("vipType") == 0) {
                    return result(-15, "This location is for VIP members", null);
                }
                // the IKEv2 and Hysteria2 gateways of data.json, then the TCP ones a test set
                return result(1, "", new JSONObject(config.getJSONObject("gateways").toString()).put("user", user)
                        .put("geo", location.optString("country")).put("userIp", "127.0.0.1")
                        .put("tcpGateways", tcpGateways).put("tcpBackGateways", tcpBackGateways));
            }
            case "/api/connectionLog.json":
            case "/api/speedStat.json":
                return result(1, "", user);
            case "/api/googleSignIn.json":
                user.put("signInUsername", tokenName(p.optString("idToken")))
                        .put("signInPassword", UUID.randomUUID().toString()).put("loginType", 1);
                return result(1, "", user);
            case "/api/setShareDone.json":
                user.put("shareDone", true);
                return result(1, "", user);
            case "/api/reset.json":
                // sign-out: the account drops its Google sign-in and has no sign-in name
                user.remove("signInUsername");
                user.remove("signInPassword");
                user.put("loginType", 0);
                return result(1, "", user);
            case "/api/accountDeleteRequest.json":
                user.put("deleteRequested", true);
                return result(1, "Your account deletion request has been received", user);
            case "/api/ticket/listTicket.json":
                return result(1, "", new JSONObject().put("tickets", new JSONArray(tickets(user))));
            case "/api/ticket/new.json": {
                int id = nextTicketId++;
                JSONObject ticket = new JSONObject().put("id", id).put("content", p.optString("content"))
                        .put("createTime", now()).put("read", false);
                tickets(user).add(0, ticket);
                messages.put(id, new ArrayList<>(List.of(message(id, p.optString("content")))));
                return result(1, "", new JSONObject().put("tickets", new JSONArray().put(ticket)));
            }
            case "/api/ticket/reply.json":
            case "/api/ticket/ticketDetail.json":
            case "/api/ticket/setViewed.json": {
                JSONObject ticket = null;
                for (JSONObject t : tickets(user)) {
                    if (String.valueOf(t.getInt("id")).equals(p.optString("ticketId"))) {
                        ticket = t;
                    }
                }
                if (ticket == null) {
                    return result(-1, "No such ticket", null);
                }
                List<JSONObject> list = messages.get(ticket.getInt("id"));
                if (path.equals("/api/ticket/setViewed.json")) {
                    ticket.put("read", true);
                    return result(1, "", user);
                }
                if (path.equals("/api/ticket/reply.json")) {
                    list.add(message(ticket.getInt("id"), p.optString("content")));
                }
                return result(1, "", new JSONObject().put("tickets", new JSONArray(list)));
            }
            case "/api/faq.json":
            case "/api/privacy.json":
                return result(1, "", new JSONObject().put("content", config.getJSONObject("content").getString(path)));
            case "/api/smsLoginRegister.json":
                return result(-1, "SMS login is not available", null);
            default:
                if (path.startsWith("/api/payment/")) {
                    return result(-1, "The purchase could not be verified", null);
                }
                return result(-1, "Unknown path " + path, null);
        }
    }

    /** The app settings of data.json, with this server as the preferred gateway. */
    private JSONObject settings() throws Exception {
        return new JSONObject(config.getJSONObject("settings").toString()).put("preferGw2", url());
    }

    private List<JSONObject> tickets(JSONObject user) throws Exception {
        String username = user.getString("username");
        if (!ticketsByUser.containsKey(username)) {
            ticketsByUser.put(username, new ArrayList<>());
        }
        return ticketsByUser.get(username);
    }

    private static JSONObject message(int ticketId, String content) throws Exception {
        return new JSONObject().put("id", ticketId).put("content", content)
                .put("createTime", now()).put("read", true);
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
    }

    /** The account name of a sign-in token: the email of a JWT payload, else the token itself. */
    private static String tokenName(String token) {
        try {
            String[] parts = token.split("\\.");
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getString("email");
        } catch (Exception e) {
            return token;
        }
    }

    private static JSONObject result(int status, String msg, JSONObject data) throws Exception {
        JSONObject obj = new JSONObject().put("status", status).put("msg", msg);
        if (data != null) {
            obj.put("data", data);
        }
        return obj;
    }

    private static String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(mode, CryptoUtil.cipherKey);
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
