/*
 * Stand-in for the app's backend server: every endpoint of retrofit/*Service.kt, the web sign-in pages
 * and the media the answers link to, served on 127.0.0.1 with the JDK's HTTP server. State is kept in
 * memory per user; catalogs come from the JSON files in stubs/server/seed. Sign-in is a plain
 * one-time-code stand-in (the code is printed here); payments always answer unpaid, and nothing here
 * makes a user paid (the tests' own stubserver/Subscriptions.kt does).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StubServer {
    static final long TOKEN_SECONDS = 3600;
    static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An answer that is not 200 JSON. */
    static final class Http extends RuntimeException {
        final int status;
        final JsonElement body;

        Http(int status, String error, String reason) {
            super(error);
            this.status = status;
            this.body = J.obj("error", error, "reason", reason);
        }
    }

    /** Raw bytes (text, image, page or redirect). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] data;
        final String location;

        Raw(int status, String type, byte[] data, String location) {
            this.status = status;
            this.type = type;
            this.data = data;
            this.location = location;
        }

        static Raw text(String type, String s) {
            return new Raw(200, type, s.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    final class Req {
        final HttpExchange ex;
        final Matcher m;
        final Map<String, String> query;
        final byte[] raw;
        User user;

        Req(HttpExchange ex, Matcher m, byte[] raw) {
            this.ex = ex;
            this.m = m;
            this.raw = raw;
            this.query = parseQuery(ex.getRequestURI().getRawQuery());
        }

        String p(int i) {
            return m.group(i);
        }

        String q(String k) {
            String v = query.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        int qi(String k, int def) {
            try {
                return Integer.parseInt(q(k));
            } catch (RuntimeException e) {
                return def;
            }
        }

        String header(String k) {
            return ex.getRequestHeaders().getFirst(k);
        }

        JsonObject body() {
            try {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler h;

        Route(String method, String path, boolean auth, Handler h) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.h = h;
        }
    }

    // ---- state (guarded by this) ----
    final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    final Map<String, byte[]> placeholders = new HashMap<>();
    final Map<Integer, JsonObject> recipes = new LinkedHashMap<>();
    final Map<String, JsonObject> attempts = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, String> resetTokens = new HashMap<>();
    final List<JsonObject> eventLog = new ArrayList<>();
    private int nextId = 1000;

    final Seed seed;
    private final byte[] key = new byte[32];
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final String base;

    private StubServer(int port) throws IOException {
        random.nextBytes(key);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        seed = new Seed(base);
        Accounts.register(this);
        Food.register(this);
        Summaries.register(this);
        Workouts.register(this);
        Plans.register(this);
        get("/media/(.+)", false, this::media);
        get("/articles/(.+)", false, r -> Summaries.articlePage(this, r.p(1)));
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** The one-time code of the latest sign-in attempt for this phone number or e-mail, or null. */
    public synchronized String lastOtp(String phoneOrEmail) {
        return Accounts.lastOtp(this, phoneOrEmail);
    }

    /** Test-only: the meal types the user logged as fasted on a day (yyyyMMdd), as JSON, or null. */
    public synchronized String fastedMeals(String userId, long day) {
        for (JsonObject f : Food.onDay(users.get(userId).fastingLogs, day)) return J.a(f, "mealTypes").toString();
        return null;
    }

    /** Test-only: the purchase actions the app tracked for the user (POST /api/subscriptions/track), as JSON. */
    public synchronized java.util.List<String> trackedPurchaseActions(String userId) {
        java.util.List<String> out = new ArrayList<>();
        for (JsonObject e : eventLog) if (userId.equals(J.s(e, "user")) && e.has("track")) out.add(e.get("track").toString());
        return out;
    }

    /** Test-only: the push tokens the user's devices registered. */
    public synchronized java.util.Set<String> fcmTokens(String userId) {
        return new java.util.LinkedHashSet<>(users.get(userId).fcmTokens);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    // ---- routing ----
    void get(String path, boolean auth, Handler h) {
        routes.add(new Route("GET", path, auth, h));
    }

    void post(String path, boolean auth, Handler h) {
        routes.add(new Route("POST", path, auth, h));
    }

    void put(String path, boolean auth, Handler h) {
        routes.add(new Route("PUT", path, auth, h));
    }

    void delete(String path, boolean auth, Handler h) {
        routes.add(new Route("DELETE", path, auth, h));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Object out;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            out = new Http(404, "not_found", "No such endpoint");
            for (Route rt : routes) {
                Matcher m = rt.path.matcher(path);
                if (!rt.method.equals(ex.getRequestMethod()) || !m.matches()) continue;
                Req r = new Req(ex, m, raw);
                synchronized (this) {
                    if (rt.auth) r.user = authenticate(r.header("Authorization"));
                    out = rt.h.handle(r);
                }
                break;
            }
        } catch (Http e) {
            out = e;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            out = new Http(500, "server_error", String.valueOf(e));
        }
        send(ex, out);
    }

    private void send(HttpExchange ex, Object out) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] data;
        if (out instanceof Http) {
            status = ((Http) out).status;
            data = ((Http) out).body.toString().getBytes(StandardCharsets.UTF_8);
        } else if (out instanceof Raw) {
            Raw r = (Raw) out;
            status = r.status;
            type = r.type;
            data = r.data;
            if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        } else if (out == null) {
            status = 204;
            data = new byte[0];
        } else {
            data = J.tree(out).toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[stub-server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (data.length > 0) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ---- ids, dates ----
    synchronized int newId() {
        return nextId++;
    }

    static LocalDate day(String yyyyMMdd) {
        try {
            return LocalDate.parse(yyyyMMdd.trim().substring(0, 8), DAY);
        } catch (RuntimeException e) {
            throw new Http(400, "bad_date", "Dates are yyyyMMdd");
        }
    }

    static long dayLong(String yyyyMMdd) {
        return Long.parseLong(day(yyyyMMdd).format(DAY));
    }

    // ---- tokens ----
    String token(User u) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = J.obj("id", u.id, "email", u.email, "phoneNumber", u.phone, "iat", now,
                "exp", now + TOKEN_SECONDS, "jti", randomHex(8));
        String head = b64(J.obj("alg", "HS256", "typ", "JWT").toString().getBytes(StandardCharsets.UTF_8));
        String body = head + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(hmac(body));
    }

    /** Access and refresh tokens for a user, in LoginResult's shape. */
    JsonObject login(User u) {
        String refresh = randomHex(24);
        refreshTokens.put(refresh, u.id);
        return J.obj("accessToken", token(u), "refreshToken", refresh, "userID", u.id);
    }

    User authenticate(String header) {
        if (header == null) throw new Http(401, "unauthorized", "Missing Authorization");
        String t = header.startsWith("Bearer ") ? header.substring(7).trim() : header.trim();
        String[] parts = t.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), b64d(parts[2])))
            throw new Http(401, "unauthorized", "Invalid token");
        JsonObject claims = JsonParser.parseString(new String(b64d(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (J.d(claims, "exp", 0) < System.currentTimeMillis() / 1000.0)
            throw new Http(401, "unauthorized", "Token expired");
        User u = users.get(J.s(claims, "id"));
        if (u == null) throw new Http(401, "unauthorized", "Unknown user");
        return u;
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] b64d(String s) {
        try {
            return Base64.getUrlDecoder().decode(s);
        } catch (RuntimeException e) {
            return new byte[0];
        }
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- media ----
    String mediaUrl(String name) {
        return base + "/media/" + name;
    }

    private Object media(Req r) {
        String name = r.p(1);
        if (uploads.containsKey(name)) return new Raw(200, uploadTypes.get(name), uploads.get(name), null);
        if (name.startsWith("upload/")) throw new Http(404, "not_found", "No such upload");
        return new Raw(200, "image/png", placeholders.computeIfAbsent(name, StubServer::png), null);
    }

    /** A plain 96x96 PNG in one colour picked from the name, so different items look different. */
    static byte[] png(String name) {
        int[] palette = {0x4E79A7, 0xF28E2B, 0xE15759, 0x76B7B2, 0x59A14F, 0xEDC948, 0xB07AA1, 0xFF9DA7, 0x9C755F};
        int c = palette[Math.floorMod(name.hashCode(), palette.length)];
        int w = 96;
        byte[] rows = new byte[w * (w * 3 + 1)];
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++) {
                int o = y * (w * 3 + 1) + 1 + x * 3;
                rows[o] = (byte) (c >> 16);
                rows[o + 1] = (byte) (c >> 8);
                rows[o + 2] = (byte) c;
            }
        Deflater d = new Deflater();
        d.setInput(rows);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).put((byte) 0)
                .put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- seed files ----
    /** Seed folder: -Dhint.stub.seed, else stubs/server/seed under the working folder, else the class path. */
    static String readSeed(String file) {
        try {
            String dir = System.getProperty("hint.stub.seed");
            Path p = Paths.get(dir != null ? dir : "stubs/server/seed", file);
            if (Files.exists(p)) return Files.readString(p);
            try (InputStream in = StubServer.class.getResourceAsStream("/seed/" + file)) {
                if (in == null) throw new IOException("seed file not found: " + file);
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
