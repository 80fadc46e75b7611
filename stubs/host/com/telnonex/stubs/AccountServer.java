/*
 * Stand-in for the outside account server the app talks to through com.telnonex.actrack
 * (ActrackClientBase, ActrackClient, JSONServiceClient), for the receiver of the feedback form
 * (ScreenSendFeedback posts to the config's UrlFeedback), for the web pages the config links to and
 * for the gym web service that the promotion page (ScreenPromote) asks for a voucher.
 * A small HTTP server on the JDK's com.sun.net.httpserver that keeps everything in memory while it
 * runs. The app's baked-in Config.plist points at http://127.0.0.1:18080/.
 *
 * Endpoints (paths as Config.plist names them):
 *   POST /v2/actrack/usercreate     create a named or anonymous user (no credentials)
 *   POST /v2/actrack/init           sign-in (Basic auth): registers the phone, returns its
 *                                   initiatingDeviceId and the user; stores the sent user names
 *   POST /v1/actrack/updatepassword Basic auth, {"newpassword"}
 *   POST /v2/actrack/userupdate     Basic auth, rename the user (oldUserName -> userName)
 *   GET  /v1/actrack/forgotpassword?userName=  records a reset mail in the outbox
 *   POST /v2/actrack/webui          Basic auth, dataClass "urlparams": the e-mail preference token
 *   GET  /emailprefs?token=         the e-mail preference page
 *   POST /v2/actrack/upload         Basic auth, dataClass "backup": stores one DUExport document
 *   POST /v2/actrack/fetch          Basic auth, pages of stored backup documents ("backups")
 *   POST /v2/actrack/webuinoauth    dataClass "activation": the daily activation record
 *   POST /feedback                  the feedback form (x-www-form-urlencoded)
 *   GET  /pages/NAME                a plain page for the FAQ, privacy, tip and brand links
 *   GET  /webservice/gym.php?email= the gym service (the app's placeholder host
 *                                   www.webservice.example, which the host's network sends
 *                                   here): keeps the address and answers a small XML body;
 *                                   HTTP 400 without an address
 *
 * Answers: JSON with statusCode, internalCode and description; "SUCCESS" in both text fields on
 * success. Refusals come as HTTP 200 with the status in the body (the client's readers parse the
 * body of a 200 only, and the JDK's HttpURLConnection drops the body of a 401 to a streamed POST):
 * wrong password or unknown user statusCode 401/FAIL0006, user exists 400/FAIL0003 (create),
 * user name taken 400/FAIL0002 (rename). Only the password reset, a GET, answers an unknown user
 * with HTTP 401.
 */
package com.telnonex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class AccountServer {

    public static final int DEFAULT_PORT = 18080;

    /**
     * One account. The user name is an e-mail address, or the phone's device id for an anonymous
     * account.
     */
    public static class Account {
        private final long id;
        private String userName;
        private String password;
        private boolean named;
        private String displayName;
        private String firstName;
        private String lastName;
        private long updateTimestampSecs;

        Account(long id, String userName, String password, boolean named) {
            this.id = id;
            this.userName = userName;
            this.password = password;
            this.named = named;
        }

        public synchronized String userName() { return userName; }
        public synchronized String password() { return password; }
        public synchronized boolean isNamed() { return named; }
        public synchronized String firstName() { return firstName; }
        public synchronized String lastName() { return lastName; }

        @Override
        public synchronized String toString() {
            return "Account " + userName + " named=" + named + " name=" + firstName + " " + lastName;
        }
    }

    /** A phone signed in to an account. */
    private static class Device {
        final long id;
        final long accountId;
        final String uuid;
        long loginTimeMs;

        Device(long id, long accountId, String uuid) {
            this.id = id;
            this.accountId = accountId;
            this.uuid = uuid;
        }
    }

    /** One uploaded DUExport document. */
    private static class Backup {
        final long accountId;
        final long deviceId;
        final long timeMs;
        final Object document;

        Backup(long accountId, long deviceId, long timeMs, Object document) {
            this.accountId = accountId;
            this.deviceId = deviceId;
            this.timeMs = timeMs;
            this.document = document;
        }
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new HashMap<>();      // accountId + "/" + uuid
    private final List<Backup> backups = new ArrayList<>();
    private final Map<String, Account> optInTokens = new HashMap<>();
    private final List<String> passwordResetOutbox = new ArrayList<>();
    private final List<Map<String, Object>> activations = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<String> gymEmails = new ArrayList<>();
    private long nextId = 1;

    private AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/v2/actrack/usercreate", new JsonHandler() {
            Object handle(HttpExchange ex, Map<String, Object> body) { return userCreate(body); }
        });
        http.createContext("/v2/actrack/init", new AuthHandler() {
            Object handle(Account a, Map<String, Object> body) { return init(a, body); }
        });
        http.createContext("/v1/actrack/updatepassword", new AuthHandler() {
            Object handle(Account a, Map<String, Object> body) { return updatePassword(a, body); }
        });
        http.createContext("/v2/actrack/userupdate", new AuthHandler() {
            Object handle(Account a, Map<String, Object> body) { return userUpdate(a, body); }
        });
        http.createContext("/v2/actrack/webui", new AuthHandler() {
            Object handle(Account a, Map<String, Object> body) { return webui(a, body); }
        });
        http.createContext("/v2/actrack/upload", new AuthHandler() {
            Object handle(Account a, Map<String, Object> body) { return upload(a, body); }
        });
        http.createContext("/v2/actrack/fetch", new AuthHandler() {
            Object handle(Account a, Map<String, Object> body) { return fetch(a, body); }
        });
        http.createContext("/v2/actrack/webuinoauth", new JsonHandler() {
            Object handle(HttpExchange ex, Map<String, Object> body) { return activation(body); }
        });
        http.createContext("/v1/actrack/forgotpassword", this::forgotPassword);
        http.createContext("/emailprefs", this::emailPrefs);
        http.createContext("/feedback", this::feedback);
        http.createContext("/pages/", this::page);
        http.createContext("/webservice/gym.php", this::gym);
        http.start();
    }

    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ------------------------------------------------------------------ what the server holds

    public synchronized Account account(String userName) {
        return accounts.get(userName);
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized int backupCount(String userName) {
        Account a = accounts.get(userName);
        int n = 0;
        for (Backup b : backups)
            if (a != null && b.accountId == a.id) n++;
        return n;
    }

    public synchronized List<String> passwordResetOutbox() {
        return new ArrayList<>(passwordResetOutbox);
    }

    public synchronized List<Map<String, Object>> activations() {
        return new ArrayList<>(activations);
    }

    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<String> gymEmails() {
        return new ArrayList<>(gymEmails);
    }

    // ------------------------------------------------------------------ the account calls

    private synchronized Object userCreate(Map<String, Object> body) {
        String userName = str(body.get("userName"));
        String password = str(body.get("password"));
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty())
            return status(400, "FAIL0001", "userName and password are required");
        if (accounts.containsKey(userName))
            return status(400, "FAIL0003", "User already exists");
        accounts.put(userName, new Account(nextId++, userName, password, Boolean.TRUE.equals(body.get("changeToNamed"))));
        return success();
    }

    private synchronized Object init(Account a, Map<String, Object> body) {
        String uuid = str(body.get("uuid"));
        String key = a.id + "/" + uuid;
        Device d = devices.get(key);
        if (d == null) {
            d = new Device(nextId++, a.id, uuid);
            devices.put(key, d);
        }
        if (Boolean.TRUE.equals(body.get("temporaryClient"))) {
            Object u = body.get("clientUser");
            if (u instanceof Map) {
                Map<?, ?> user = (Map<?, ?>) u;
                synchronized (a) {
                    if (user.containsKey("displayName")) a.displayName = str(user.get("displayName"));
                    if (user.containsKey("firstName")) a.firstName = str(user.get("firstName"));
                    if (user.containsKey("lastName")) a.lastName = str(user.get("lastName"));
                    if (user.get("updateTimestampSecs") instanceof Number)
                        a.updateTimestampSecs = ((Number) user.get("updateTimestampSecs")).longValue();
                }
            }
        } else {
            // a sign-in: the phone's own earlier backups may come back in a full restore
            d.loginTimeMs = System.currentTimeMillis();
        }
        Map<String, Object> r = success();
        r.put("initiatingDeviceId", d.id);
        Map<String, Object> user = new LinkedHashMap<>();
        synchronized (a) {
            user.put("displayName", a.displayName);
            user.put("firstName", a.firstName);
            user.put("lastName", a.lastName);
            user.put("updateTimestampSecs", a.updateTimestampSecs);
        }
        r.put("clientUser", user);
        return r;
    }

    private synchronized Object updatePassword(Account a, Map<String, Object> body) {
        String password = str(body.get("newpassword"));
        if (password == null || password.isEmpty())
            return status(400, "FAIL0001", "newpassword is required");
        synchronized (a) {
            a.password = password;
        }
        return success();
    }

    private synchronized Object userUpdate(Account a, Map<String, Object> body) {
        String oldUserName = str(body.get("oldUserName"));
        String userName = str(body.get("userName"));
        if (!a.userName().equals(oldUserName) || userName == null || userName.isEmpty())
            return status(400, "FAIL0001", "oldUserName does not match the signed-in user");
        if (!userName.equals(oldUserName) && accounts.containsKey(userName))
            return status(400, "FAIL0002", "User name already in use");
        accounts.remove(oldUserName);
        synchronized (a) {
            a.userName = userName;
            a.named |= Boolean.TRUE.equals(body.get("changeToNamed"));
        }
        accounts.put(userName, a);
        return success();
    }

    private synchronized Object webui(Account a, Map<String, Object> body) {
        if ("fetch".equals(body.get("command")) && "urlparams".equals(body.get("dataClass"))
                && "optin".equals(body.get("dataSubClass"))) {
            String token = UUID.randomUUID().toString();
            optInTokens.put(token, a);
            Map<String, Object> r = success();
            r.put("urlParams", "token=" + token);
            return r;
        }
        return status(400, "FAIL0001", "unsupported request");
    }

    private synchronized Object upload(Account a, Map<String, Object> body) {
        if (!"backup".equals(body.get("dataClass")) || !(body.get("backup") instanceof Map))
            return status(400, "FAIL0001", "no backup in the request");
        long deviceId = body.get("initiatingDeviceId") instanceof Number ? ((Number) body.get("initiatingDeviceId")).longValue() : 0;
        backups.add(new Backup(a.id, deviceId, System.currentTimeMillis(), body.get("backup")));
        return success();
    }

    /**
     * The account's backups uploaded after modAfterGmtSecs and not after endTimeGmtSecs, oldest
     * first, resultLimitSize per page. Backups of the asking phone come back only in a full restore
     * (modAfterGmtSecs 0), and only those it uploaded before its last sign-in. The page token
     * carries the modAfter of the first page and the index to go on from.
     */
    private synchronized Object fetch(Account a, Map<String, Object> body) {
        long deviceId = num(body.get("initiatingDeviceId"));
        long modAfterSecs = num(body.get("modAfterGmtSecs"));
        long endSecs = num(body.get("endTimeGmtSecs"));
        int limit = body.get("resultLimitSize") instanceof Number ? (int) num(body.get("resultLimitSize")) : Integer.MAX_VALUE;
        int start = 0;
        String token = str(body.get("paginationToken"));
        if (token != null) {
            String[] parts = token.split(":");
            modAfterSecs = Long.parseLong(parts[0]);
            start = Integer.parseInt(parts[1]);
        }
        long loginTimeMs = 0;
        for (Device d : devices.values())
            if (d.id == deviceId) loginTimeMs = d.loginTimeMs;

        List<Object> page = new ArrayList<>();
        String next = null;
        for (int i = start; i < backups.size(); i++) {
            Backup b = backups.get(i);
            long secs = b.timeMs / 1000;
            if (b.accountId != a.id || secs <= modAfterSecs || endSecs != 0 && secs > endSecs)
                continue;
            if (b.deviceId == deviceId && (modAfterSecs != 0 || b.timeMs >= loginTimeMs))
                continue;
            if (page.size() == limit) {
                next = modAfterSecs + ":" + i;
                break;
            }
            page.add(b.document);
        }
        Map<String, Object> r = success();
        if (next != null) r.put("paginationToken", next);
        r.put("backups", page);
        return r;
    }

    private synchronized Object activation(Map<String, Object> body) {
        if (!"activation".equals(body.get("dataClass")))
            return status(400, "FAIL0001", "unsupported request");
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("appName", body.get("appName"));
        record.put("uuid", body.get("uuid"));
        record.put("values", body.get("values"));
        record.put("timeMs", System.currentTimeMillis());
        activations.add(record);
        return success();
    }

    private void forgotPassword(HttpExchange ex) throws IOException {
        String userName = query(ex).get("userName");
        Account a;
        synchronized (this) {
            a = userName == null ? null : accounts.get(userName);
            if (a != null) {
                passwordResetOutbox.add(userName);
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", a != null ? "SUCCESS" : "FAIL");
        r.put("statusCode", a != null ? 200 : 401);
        send(ex, a != null ? 200 : 401, "application/json", toJson(r));
    }

    private void emailPrefs(HttpExchange ex) throws IOException {
        Account a;
        synchronized (this) {
            a = optInTokens.get(query(ex).get("token"));
        }
        if (a == null) {
            send(ex, 404, "text/html", "<html><body><p>Unknown or expired link.</p></body></html>");
        } else {
            send(ex, 200, "text/html", "<html><body><h1>E-mail preferences</h1><p>Account: " + html(a.userName())
                    + "</p></body></html>");
        }
    }

    private void feedback(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        for (String header : new String[] {"band_firmware", "osversion", "timezone"})
            if (ex.getRequestHeaders().getFirst(header) != null)
                form.put(header, ex.getRequestHeaders().getFirst(header));
        if (form.get("message") == null || form.get("email") == null) {
            send(ex, 400, "text/plain", "email and message are required");
            return;
        }
        synchronized (this) {
            feedback.add(form);
        }
        send(ex, 200, "text/plain", "Thank you");
    }

    private void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/pages/".length());
        send(ex, 200, "text/html", "<html><body><h1>" + html(name) + "</h1><p>Served by the local account server.</p></body></html>");
    }

    private void gym(HttpExchange ex) throws IOException {
        String email = query(ex).get("email");
        if (email == null || email.isEmpty()) {
            send(ex, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gym><status>FAIL</status>"
                    + "<message>email is required</message></gym>");
            return;
        }
        synchronized (this) {
            gymEmails.add(email);
        }
        send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gym><status>OK</status><email>"
                + html(email) + "</email></gym>");
    }

    // ------------------------------------------------------------------ request plumbing

    private static Map<String, Object> status(int statusCode, String internalCode, String description) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("statusCode", statusCode);
        r.put("internalCode", internalCode);
        r.put("description", description);
        r.put("currentServerTimeGmtMs", System.currentTimeMillis());
        return r;
    }

    private static Map<String, Object> success() {
        return status(200, "SUCCESS", "SUCCESS");
    }

    /** A JSON request; the body may be gzipped (the client sends Content-Encoding: gzip). */
    private abstract class JsonHandler implements HttpHandler {
        abstract Object handle(HttpExchange ex, Map<String, Object> body);

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                InputStream in = ex.getRequestBody();
                if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
                    in = new GZIPInputStream(in);
                Object body = new JsonParser(new String(readAll(in), StandardCharsets.UTF_8)).parse();
                if (!(body instanceof Map)) {
                    send(ex, 400, "application/json", toJson(status(400, "FAIL0001", "a JSON object is expected")));
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) body;
                send(ex, 200, "application/json", toJson(handle(ex, map)));
            } catch (RuntimeException e) {
                send(ex, 500, "application/json", toJson(status(500, "FAIL0000", String.valueOf(e))));
            }
        }
    }

    /** A JSON request that needs the account's credentials (HTTP Basic). */
    private abstract class AuthHandler extends JsonHandler {
        abstract Object handle(Account a, Map<String, Object> body);

        @Override
        Object handle(HttpExchange ex, Map<String, Object> body) {
            Account a = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            if (a == null)
                return status(401, "FAIL0006", "Invalid login");
            return handle(a, body);
        }
    }

    private synchronized Account authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0)
            return null;
        Account a = accounts.get(pair.substring(0, colon));
        return a != null && a.password().equals(pair.substring(colon + 1)) ? a : null;
    }

    private static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n >= 0; n = in.read(buf))
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? new HashMap<String, String>() : parseForm(q);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String str(Object o) {
        return o instanceof String ? (String) o : null;
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------ JSON

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String) {
            sb.append('"');
            String s = (String) o;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        } else if (o instanceof BigDecimal) {
            sb.append(((BigDecimal) o).toString());
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object v : (List<?>) o) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, v);
            }
            sb.append(']');
        } else {
            throw new IllegalArgumentException("not JSON: " + o.getClass());
        }
    }

    /** Objects become LinkedHashMaps, arrays ArrayLists, numbers BigDecimals. */
    static class JsonParser {
        private final String s;
        private int i;

        JsonParser(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            skipSpace();
            if (i != s.length()) throw error("trailing text");
            return v;
        }

        private Object value() {
            skipSpace();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skipSpace();
                if (peek() == '}') { i++; return map; }
                while (true) {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                    if (peek() == ',') { i++; continue; }
                    expect('}');
                    return map;
                }
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skipSpace();
                if (peek() == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    skipSpace();
                    if (peek() == ',') { i++; continue; }
                    expect(']');
                    return list;
                }
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            } else {
                int start = i;
                while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                if (start == i) throw error("unexpected character");
                return new BigDecimal(s.substring(start, i));
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        private char peek() {
            return i < s.length() ? s.charAt(i) : 0;
        }

        private void expect(char c) {
            if (peek() != c) throw error("expected '" + c + "'");
            i++;
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + i);
        }
    }

    /** Runs the server until the process ends: java ... AccountServer [port] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        AccountServer server = start(port);
        System.out.println("account server on http://127.0.0.1:" + server.port() + "/");
    }
}
