/*
 * Stand-in for the network's portal API, its site pages and the public weather/PSI API, which
 * can't be had here: a small HTTP server on loopback that does their work from the JSON files
 * beside it.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves a loopback HTTP imitation of the portal API, its site pages and the weather and PSI
 * feeds, built from JSON resources under /portal that the constructor reads once, so a missing
 * file makes start() throw an IllegalStateException. Every request passes through handle, which is
 * synchronized, so the session map and device set are touched by one request at a time even though
 * a four-thread daemon pool serves them. A POST under /sirent/api/ first needs an AuthKey matching
 * the month of yesterday, today or tomorrow, then goes to api. There authenticate, version,
 * statusalert, listsensors, registerdevice and station run without a session, while loggedin,
 * statement, datausage, listvrslive and logout need the SIRENTSESSION cookie that authenticate
 * sets. Sessions live only in this object's memory.
 */
public final class PortalServer {

    private static final String COOKIE = "SIRENTSESSION";
    private static final String[] LABELS =
            {"IpprwT", "khyQEy", "le7JQV", "xOtMRP", "LdbKHx", "dIyqqD", "ScRGAs", "NhHavP", "pCqeDf", "Lthgbu"};

    private final HttpServer server;
    private final ExecutorService pool;
    private final JSONArray subscribers, sensors, vrs, statusAlerts, areas;
    private final JSONObject status, psi, pages;
    /** session id -> subscriber */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** the UDIDs of the registered devices */
    private final Set<String> devices = new HashSet<>();

    private PortalServer() throws Exception {
        subscribers = load("subscribers").getJSONArray("Subscribers");
        sensors = load("sensors").getJSONArray("Sensors");
        vrs = load("vrs").getJSONArray("VRSLive");
        status = load("status");
        statusAlerts = status.getJSONArray("StatusAlert");
        psi = load("psi");
        areas = load("weather").getJSONArray("Areas");
        pages = load("pages");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "portal-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static PortalServer start() {
        try {
            PortalServer p = new PortalServer();
            p.server.start();
            return p;
        } catch (Exception e) {
            throw new IllegalStateException("portal stand-in did not start", e);
        }
    }

    /** "http://127.0.0.1:PORT", with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private static JSONObject load(String name) throws Exception {
        try (InputStream in = PortalServer.class.getResourceAsStream("/portal/" + name + ".json")) {
            if (in == null) throw new IllegalStateException("missing /portal/" + name + ".json");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // ---- dispatch ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/sirent/api/")) {
                if (!method.equals("POST")) { reply(ex, 405, "text/plain", "Method not allowed"); return; }
                api(ex, path.substring("/sirent/api/".length()), form(ex));
            } else if (!method.equals("GET")) {
                reply(ex, 405, "text/plain", "Method not allowed");
            } else if (path.equals("/v1/environment/psi")) {
                json(ex, psi());
            } else if (path.equals("/v1/environment/2-hour-weather-forecast")) {
                json(ex, weather());
            } else if (path.startsWith("/sirent/") && pages.has(path.substring(8))) {
                JSONObject page = pages.getJSONObject(path.substring(8));
                html(ex, 200, page.getString("Title"), "<p>" + esc(page.getString("Text")) + "</p>");
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name, Map<String, String> f) throws Exception {
        if (!validKey(f.get("AuthKey"))) {
            reply(ex, 403, "application/json", fail("Invalid key").toString());
            return;
        }
        String sid = sessionId(ex);
        JSONObject user = sid == null ? null : sessions.get(sid);
        switch (name) {
            case "authenticate": authenticate(ex, f, sid); return;
            case "version": json(ex, ok().put("ANDMinVersion", status.getString("ANDMinVersion"))); return;
            case "statusalert": json(ex, ok().put("StatusAlert", statusAlerts)); return;
            case "listsensors": json(ex, ok().put("Sensors", sensors)); return;
            case "registerdevice": json(ex, registerDevice(f)); return;
            case "station": station(ex, f.get("StationCode")); return;
            default:
        }
        if (user == null && name.matches("loggedin|statement|datausage|listvrslive|logout")) {
            json(ex, fail("Not logged in."));
            return;
        }
        switch (name) {
            case "loggedin":
                json(ex, ok().put("UserId", user.getString("UserId")).put("UserName", user.getString("UserName")));
                break;
            case "statement": json(ex, ok().put("Statements", user.getJSONArray("Statements"))); break;
            case "datausage": json(ex, ok().put("DataUsage", usage(user))); break;
            case "listvrslive": json(ex, ok().put("VRSLive", vrs)); break;
            case "logout":
                sessions.remove(sid);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
                json(ex, ok());
                break;
            default: notFound(ex);
        }
    }

    // ---- portal work ----

    private void authenticate(HttpExchange ex, Map<String, String> f, String oldSid) throws Exception {
        String id = f.getOrDefault("SubscriptionId", "").trim();
        String token = f.getOrDefault("Token", "");
        if (id.isEmpty() || token.isEmpty()) { json(ex, fail("Please enter your Subscription ID and Token.")); return; }
        JSONObject sub = null;
        for (int i = 0; i < subscribers.length(); i++) {
            if (subscribers.getJSONObject(i).getString("SubscriptionId").equalsIgnoreCase(id)) sub = subscribers.getJSONObject(i);
        }
        if (sub == null) { json(ex, fail("Unknown Subscription ID.")); return; }
        if (!sub.getString("Token").equals(token)) { json(ex, fail("Invalid Token.")); return; }
        if (oldSid != null) sessions.remove(oldSid);
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, sub);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly");
        json(ex, ok());
    }

    private JSONObject registerDevice(Map<String, String> f) throws Exception {
        String udid = f.getOrDefault("UDID", "");
        if (f.getOrDefault("OSType", "").isEmpty() || udid.isEmpty() || f.getOrDefault("DeviceToken", "").isEmpty()) {
            return fail("OSType, UDID and DeviceToken are required.");
        }
        return ok().put("Action", devices.add(udid) ? "New" : "Updated");
    }

    /** The subscriber's contracts, each with its user id and the days left until expiry. */
    private static JSONArray usage(JSONObject user) throws Exception {
        JSONArray src = user.getJSONArray("DataUsage"), out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject u = new JSONObject(src.getJSONObject(i).toString());
            long left = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(u.getString("ExpiryDate")));
            out.put(u.put("UserId", user.getString("UserId")).put("RemainingDays", String.valueOf(Math.max(0, left))));
        }
        return out;
    }

    private void station(HttpExchange ex, String code) throws Exception {
        for (int i = 0; i < sensors.length(); i++) {
            JSONObject s = sensors.getJSONObject(i);
            if (!s.getString("Id").equalsIgnoreCase(code == null ? "" : code.trim())) continue;
            StringBuilder rows = new StringBuilder("<table>");
            for (String k : new String[]{"Health", "Coordinate_Latitude", "Coordinate_Longitude", "Coordinate_Ellipsoidalht",
                    "Coordinate_Easting", "Coordinate_Northing", "GNSS_Receiver", "GNSS_Antenna", "IGS_Code",
                    "Antenna_Height", "Measured_Up_To", "Antenna_Installed_On", "Last_Updated"}) {
                rows.append("<tr><th>").append(k.replace('_', ' ')).append("</th><td>")
                        .append(esc(s.getString(k))).append("</td></tr>");
            }
            html(ex, 200, s.getString("Location") + " (" + s.getString("Id") + ")", rows.append("</table>").toString());
            return;
        }
        notFound(ex);
    }

    /**
     * Only psi_twenty_four_hourly is sent, wrapped in a single item; the public PSI feed also
     * sends region_metadata, timestamps and the other readings, and takes date parameters, which
     * this stub never reads.
     */
    private JSONObject psi() throws Exception {
        JSONObject readings = new JSONObject().put("psi_twenty_four_hourly", psi);
        return new JSONObject().put("items", new JSONArray().put(new JSONObject().put("readings", readings)));
    }

    /** area_metadata and forecasts, paired by index. */
    private JSONObject weather() throws Exception {
        JSONArray meta = new JSONArray(), forecasts = new JSONArray();
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = areas.getJSONObject(i);
            JSONObject loc = new JSONObject().put("latitude", a.get("latitude")).put("longitude", a.get("longitude"));
            meta.put(new JSONObject().put("name", a.getString("name")).put("label_location", loc));
            forecasts.put(new JSONObject().put("area", a.getString("name")).put("forecast", a.getString("forecast")));
        }
        return new JSONObject().put("area_metadata", meta)
                .put("items", new JSONArray().put(new JSONObject().put("forecasts", forecasts)));
    }

    // ---- AuthKey: yyyyMM followed by the month's day count, times 3, each digit replaced by its label ----

    static String authKey(Calendar c) {
        String ym = new SimpleDateFormat("yyyyMM", Locale.ENGLISH).format(c.getTime());
        String key = String.valueOf(Integer.parseInt(ym + c.getActualMaximum(Calendar.DAY_OF_MONTH)) * 3);
        for (int d = 0; d <= 9; d++) key = key.replace(String.valueOf(d), LABELS[d]);
        return key;
    }

    /** Accepts this month's key, and the neighbouring month's within a day of the month's turn. */
    private static boolean validKey(String key) {
        if (key == null || key.isEmpty()) return false;
        for (int days = -1; days <= 1; days++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, days);
            if (authKey(c).equals(key)) return true;
        }
        return false;
    }

    // ---- HTTP helpers ----

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String sessionId(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String h : headers) {
            for (String c : h.split(";")) {
                c = c.trim();
                if (c.startsWith(COOKIE + "=") && c.length() > COOKIE.length() + 1) return c.substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("Success", "1");
    }

    private static JSONObject fail(String response) throws Exception {
        return new JSONObject().put("Success", "0").put("Response", response);
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        reply(ex, 200, "application/json", body.toString());
    }

    private static void html(HttpExchange ex, int code, String title, String content) throws IOException {
        reply(ex, code, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + content + "</body></html>");
    }

    private static void notFound(HttpExchange ex) throws IOException {
        html(ex, 404, "Not Found", "<p>The page you asked for does not exist.</p>");
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
