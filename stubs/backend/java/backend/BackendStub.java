// Stand-in for the app's REST backend: a plain HTTP server (JDK com.sun.net.httpserver) that answers
// every call of net/Connect.java on one port, telling core.backend.example and the business-type
// hosts (beauty., carwash., restaurant., sauna., servicestation., store.) apart by the Host header.
// It serves the seed data in stubs/backend/data and keeps customers, PINs (printed, as an SMS would
// carry them), orders and device tokens in memory, computing free times, order lists and searches.
package backend;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * One per JVM: {@link #start(int)}. When the port is already taken (say by the same class in another
 * class loader, or by a running {@link #main}), the instance has no server of its own and its
 * accessors ask the one that listens, over /_stub/... on 127.0.0.1.
 */
public final class BackendStub {

    private static BackendStub running;

    public final int port;
    private final HttpServer server;
    private final Seed seed = new Seed();
    private final Random random = new SecureRandom();
    private final Map<String, Customer> customers = new HashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final List<String> deviceTokens = new ArrayList<>();
    private long nextOrderId = 1001;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-dd");
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-M-dd HH:mm:ss");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[] SIGNED = {"app-version", "client-type", "uuid", "control-hash", "secret-token"};
    private static final double CITY_RADIUS_KM = 100;
    private static final boolean QUIET = Boolean.getBoolean("backend.quiet");

    private static final class Customer {
        final String phone;
        String pin, name, email;
        Customer(String phone) { this.phone = phone; }
    }

    private static final class Order {
        long id, employee = -1;
        String phone;
        int type;
        LocalDate day;
        LocalTime time;
        JsonObject json;
    }

    /** Ends a request with this status and {"error": message}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    public static synchronized BackendStub start(int port) {
        if (running == null) running = new BackendStub(port);
        return running;
    }

    private BackendStub(int port) {
        this.port = port;
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (BindException e) {
            System.out.println("[backend] port " + port + " already bound; using the stand-in that listens there");
            s = null;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot listen on " + port, e);
        }
        server = s;
        if (s == null) return;
        s.createContext("/", this::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread inherits daemon-ness from the thread that starts the server, so the
        // stand-in never keeps a test JVM alive.
        Thread starter = new Thread(s::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.out.println("[backend] stand-in listening on 127.0.0.1:" + port);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 18089);
        if (start(port).server == null) System.exit(1);
        Thread.currentThread().join();
    }

    /** The last PIN issued for this phone ("+79001234567"; a missing "+" is tolerated), or null. */
    public String pinFor(String phone) { return customerField(phone, "pin"); }

    public String customerName(String phone) { return customerField(phone, "name"); }

    public String customerEmail(String phone) { return customerField(phone, "email"); }

    /** Bodies of the POST /device_token calls received, oldest first. */
    public List<String> deviceTokens() {
        List<String> out = new ArrayList<>();
        if (server == null) {
            JsonValue v = remote("/_stub/tokens");
            if (v != null) for (JsonValue t : v.asArray()) out.add(t.asString());
            return out;
        }
        synchronized (this) { out.addAll(deviceTokens); }
        return out;
    }

    private String customerField(String phone, String key) {
        JsonValue v = server == null ? remote("/_stub/customer?phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8))
                : customerJson(phone);
        JsonValue f = v == null || !v.isObject() ? null : v.asObject().get(key);
        return f == null || f.isNull() ? null : f.asString();
    }

    private synchronized JsonValue customerJson(String phone) {
        Customer c = customers.get(phone);
        if (c == null && !phone.startsWith("+")) c = customers.get("+" + phone);
        if (c == null) return null;
        return new JsonObject().add("phone", c.phone).add("pin", c.pin).add("name", str(c.name)).add("email", str(c.email));
    }

    private JsonValue remote(String path) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            if (con.getResponseCode() != 200) return null;
            try (InputStream in = con.getInputStream()) {
                return Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in on port " + port + " unreachable", e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code;
        byte[] body;
        String contentType = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                code = 200;
                body = Seed.PNG;
                contentType = "image/png";
            } else {
                Object[] r = route(ex);
                code = (Integer) r[0];
                body = r[1].toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            code = f.code;
            body = new JsonObject().add("error", f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = new JsonObject().add("error", e.toString()).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (!QUIET) System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Returns {status, JsonValue}. Numeric path segments become "#" in the route key. */
    private Object[] route(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + port : host);
        int type = hostType(host);
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        List<Long> n = new ArrayList<>();
        StringBuilder key = new StringBuilder();
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (seg.matches("-?\\d{1,18}")) { n.add(Long.parseLong(seg)); key.append("/#"); } else key.append('/').append(seg);
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String where = key.toString();

        if (where.startsWith("/_stub/")) return stubRoute(method + " " + where, q);
        synchronized (this) {
            if (type == 0) {
                switch (method + " " + where) {
                    case "GET /groups/#": return ok(find(seed.groups, n.get(0), "group"));
                    case "POST /business_list": return businessList(body(text).asArray(), base);
                    case "GET /business/#/pictures": return ok(new JsonObject().add("data", Seed.photos(business(n.get(0), 0), base)));
                    case "GET /city/#/instant/#": return instant(n.get(0), n.get(1));
                    case "GET /city/#/specials": return specials(n.get(0), base);
                    case "GET /orders_list": signed(ex); return orderList(auth(ex));
                    case "GET /search/geo/country_list": signed(ex); return ok(seed.countries);
                    case "GET /search/geo/city": signed(ex); return searchCity(q);
                    case "POST /search/business": signed(ex); return search(body(text).asObject(), base);
                    case "POST /auth":
                    case "PUT /auth": signed(ex); return sendPin(body(text).asObject());
                    case "PATCH /auth": signed(ex); return verify(ex);
                    case "PATCH /customer": signed(ex); return saveCustomer(auth(ex), body(text).asObject());
                    case "POST /device_token": signed(ex); return deviceToken(text);
                }
            } else {
                switch (method + " " + where) {
                    case "GET /city/#/business_list": return cityBusinesses(n.get(0), type, base);
                    case "GET /business/#": return ok(Seed.full(business(n.get(0), type), base));
                    case "GET /business/#/news": return ok(Seed.news(business(n.get(0), type), base));
                    case "GET /times": return times(q, type);
                    case "POST /orders": signed(ex); return order(auth(ex), body(text).asObject(), type);
                    case "DELETE /orders/#": signed(ex); return cancel(auth(ex), n.get(0), type);
                }
            }
        }
        throw new Fail(404, "no " + method + " " + path + " on " + host);
    }

    private Object[] stubRoute(String call, Map<String, String> q) {
        switch (call) {
            case "GET /_stub/customer":
                JsonValue c = customerJson(q.getOrDefault("phone", ""));
                if (c == null) throw new Fail(404, "no customer");
                return ok(c);
            case "GET /_stub/tokens":
                JsonArray a = new JsonArray();
                for (String t : deviceTokens()) a.add(t);
                return ok(a);
        }
        throw new Fail(404, "no " + call);
    }

    static int hostType(String host) {
        String h = host == null ? "" : host.toLowerCase(Locale.ROOT);
        switch (h.contains(".") ? h.substring(0, h.indexOf('.')) : h) {
            case "beauty": return 2;
            case "carwash": return 3;
            case "sauna": return 4;
            case "restaurant": return 5;
            case "servicestation": return 6;
            case "store": return 7;
            default: return 0;
        }
    }

    // ---- catalogue ----

    private JsonObject business(long id, int type) {
        JsonObject b = seed.businesses.get(id);
        if (b == null || (type != 0 && Seed.type(b) != type)) throw new Fail(404, "no business " + id + (type != 0 ? " of type " + type : ""));
        return b;
    }

    private static JsonValue find(JsonArray list, long id, String what) {
        for (JsonValue v : list) if (Seed.id(v.asObject()) == id) return new JsonObject().add("data", v);
        throw new Fail(404, "no " + what + " " + id);
    }

    private Object[] cityBusinesses(long city, int type, String base) {
        JsonArray out = new JsonArray();
        for (JsonObject b : seed.businesses.values())
            if (Seed.type(b) == type && b.get("location_city_id").asLong() == city && b.getBoolean("enabled", true))
                out.add(Seed.summary(b, base));
        return ok(out);
    }

    private Object[] businessList(JsonArray ids, String base) {
        JsonArray out = new JsonArray();
        for (JsonValue v : ids) {
            JsonObject b = seed.businesses.get(v.asObject().get("business_id").asLong());
            if (b != null) out.add(Seed.full(b, base));
        }
        return ok(out);
    }

    private Object[] instant(long city, long category) {
        JsonArray out = new JsonArray();
        for (JsonValue v : seed.instant) {
            JsonObject s = v.asObject();
            if (s.get("location_city_id").asLong() == city && s.get("category_id").asLong() == category) out.add(s);
        }
        return ok(new JsonObject().add("data", out));
    }

    private Object[] specials(long city, String base) {
        JsonArray out = new JsonArray();
        for (JsonObject b : seed.businesses.values())
            if (b.get("location_city_id").asLong() == city && !Seed.arr(b, "news").isEmpty())
                out.add(Seed.summary(b, base).add("specials_list", Seed.news(b, base)));
        return ok(out);
    }

    private Object[] searchCity(Map<String, String> q) {
        double lat = number(q.get("lat"), "lat"), lon = number(q.get("lon"), "lon");
        JsonObject best = null;
        long country = 0;
        double bestKm = Double.MAX_VALUE;
        for (JsonValue cv : seed.countries)
            for (JsonValue v : Seed.arr(cv.asObject(), "cities")) {
                JsonObject c = v.asObject();
                double km = km(lat, lon, c.get("lat").asDouble(), c.get("lon").asDouble());
                if (c.getBoolean("enabled", true) && km < bestKm) { bestKm = km; best = c; country = Seed.id(cv.asObject()); }
            }
        if (best == null || bestKm > CITY_RADIUS_KM) return ok(new JsonObject().add("status", 404));
        return ok(new JsonObject().add("status", 200).add("data", new JsonObject().add("id", Seed.id(best))
                .add("country_id", country).add("name", best.get("name")).add("distance_km", Math.round(bestKm))));
    }

    private Object[] search(JsonObject req, String base) {
        String text = req.getString("text", "").trim().toLowerCase(Locale.ROOT);
        JsonValue cityV = req.get("city_id");
        if (cityV == null) throw new Fail(400, "city_id missing");
        long city = cityV.isString() ? Long.parseLong(cityV.asString()) : cityV.asLong();
        boolean near = req.get("lat") != null && req.get("lon") != null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : seed.businesses.values())
            if (b.get("location_city_id").asLong() == city && b.getBoolean("enabled", true)
                    && b.get("name").asString().toLowerCase(Locale.ROOT).contains(text)) found.add(b);
        if (near) {
            double lat = req.get("lat").asDouble(), lon = req.get("lon").asDouble();
            found.sort(Comparator.comparingDouble(b -> km(lat, lon, b.get("latitude").asDouble(), b.get("longitude").asDouble())));
        } else {
            found.sort(Comparator.comparing(b -> b.get("name").asString()));
        }
        JsonArray out = new JsonArray();
        for (JsonObject b : found) {
            JsonObject s = Seed.summary(b, base);
            out.add(new JsonObject().add("id", s.get("id")).add("name", s.get("name")).add("business_type_id", s.get("business_type_id"))
                    .add("ordering_availability", s.get("ordering_availability")).add("specials", s.get("specials"))
                    .add("square_logo_url", s.get("square_logo_url")).add("address", b.getString("address", "")));
        }
        return ok(new JsonObject().add("data", out));
    }

    // ---- customers ----

    private Object[] sendPin(JsonObject req) {
        String phone = req.getString("phone", "").trim();
        if (phone.isEmpty()) throw new Fail(400, "phone missing");
        Customer c = customers.get(phone);
        boolean created = c == null;
        if (created) customers.put(phone, c = new Customer(phone));
        c.pin = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("[backend] SMS to " + phone + ": PIN " + c.pin);
        return new Object[]{created ? 201 : 200, new JsonObject().add("status", created ? "created" : "existed")};
    }

    private Object[] verify(HttpExchange ex) {
        Customer c = customer(ex);
        if (c == null) throw new Fail(403, "wrong phone or PIN");
        return ok(new JsonObject().add("status", "verified")
                .add("data", new JsonObject().add("name", str(c.name)).add("email", str(c.email))));
    }

    private Object[] saveCustomer(Customer c, JsonObject req) {
        c.name = req.getString("name", c.name);
        c.email = req.getString("email", c.email);
        return ok(new JsonObject().add("status", "saved").add("data", new JsonObject().add("name", str(c.name)).add("email", str(c.email))));
    }

    private Object[] deviceToken(String text) {
        if (body(text).asObject().getString("token", "").isEmpty()) throw new Fail(400, "token missing");
        deviceTokens.add(text);
        return ok(new JsonObject().add("status", "ok"));
    }

    /** The customer whose phone:PIN the Basic header carries, or null. */
    private Customer customer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String cred;
        try {
            cred = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = cred.indexOf(':');
        Customer c = colon < 0 ? null : customers.get(cred.substring(0, colon));
        return c != null && c.pin != null && c.pin.equals(cred.substring(colon + 1)) ? c : null;
    }

    private Customer auth(HttpExchange ex) {
        Customer c = customer(ex);
        if (c == null) throw new Fail(401, "unauthorized");
        return c;
    }

    /** The app's hash secrets are empty in this build, so only the presence of the headers is checked. */
    private static void signed(HttpExchange ex) {
        for (String h : SIGNED)
            if (ex.getRequestHeaders().getFirst(h) == null) throw new Fail(400, "signed header " + h + " missing");
    }

    // ---- times and orders ----

    private Object[] times(Map<String, String> q, int type) {
        JsonObject b = business((long) number(q.get("businessId"), "businessId"), type);
        LocalDate day;
        try {
            day = LocalDate.of((int) number(q.get("year"), "year"), (int) number(q.get("month"), "month"), (int) number(q.get("day"), "day"));
        } catch (java.time.DateTimeException e) {
            throw new Fail(400, e.getMessage());
        }
        return ok(new JsonObject().add("data", schedules(b, (long) number(q.get("serviceId"), "serviceId"), day)));
    }

    /** [{"employee_id", "times": free "HH:mm" slots}] for everyone in b who does the service. */
    private JsonArray schedules(JsonObject b, long serviceId, LocalDate day) {
        JsonArray out = new JsonArray();
        for (JsonValue ev : Seed.arr(b, "employees")) {
            JsonObject e = ev.asObject();
            if (!e.getBoolean("enabled", true) || !Seed.does(e, serviceId)) continue;
            JsonArray times = new JsonArray();
            for (LocalTime t : freeSlots(b, Seed.id(e), day)) times.add(t.format(HM));
            out.add(new JsonObject().add("employee_id", Seed.id(e)).add("times", times));
        }
        return out;
    }

    /** Hourly slots from the business's start_time while a whole hour fits before end_time, less booked ones. */
    private List<LocalTime> freeSlots(JsonObject b, long employee, LocalDate day) {
        List<LocalTime> out = new ArrayList<>();
        LocalTime end = LocalTime.parse(b.get("end_time").asString());
        for (LocalTime t = LocalTime.parse(b.get("start_time").asString()); !t.plusHours(1).isAfter(end) && t.plusHours(1).isAfter(t); t = t.plusHours(1)) {
            boolean booked = false;
            for (Order o : orders.values()) booked |= o.employee == employee && day.equals(o.day) && t.equals(o.time);
            if (!booked) out.add(t);
        }
        return out;
    }

    private Object[] order(Customer c, JsonObject req, int type) {
        if (type == 5 || type == 7) return delivery(c, req, type);
        long master = (long) number(text(req, "masterId"), "masterId");
        long serviceId = (long) number(text(req, "serviceId"), "serviceId");
        JsonObject employee = seed.employee(master);
        JsonObject b = seed.employeeOwner.get(master);
        if (b == null || Seed.type(b) != type) throw new Fail(404, "no employee " + master + " of type " + type);
        JsonObject service = Seed.service(b, serviceId);
        if (service == null) throw new Fail(404, "no service " + serviceId + " in business " + Seed.id(b));
        if (!Seed.does(employee, serviceId)) throw new Fail(400, "employee " + master + " does not do service " + serviceId);
        LocalDate day;
        LocalTime time;
        try { // "yyyy-M-dd HH:mm:ss"
            String[] dt = req.get("orderedDateTime").asString().trim().split(" ");
            String[] d = dt[0].split("-"), t = dt[1].split(":");
            day = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
            time = LocalTime.of(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
        } catch (RuntimeException e) {
            throw new Fail(400, "orderedDateTime must be yyyy-M-dd HH:mm:ss");
        }
        if (!freeSlots(b, master, day).contains(time))
            return ok(new JsonObject().add("status", "busy").add("data", schedules(b, serviceId, day)));

        Order o = newOrder(c, type);
        o.employee = master;
        o.day = day;
        o.time = time;
        String[] fields = {null, null, "beauty_salon", "carwash", "sauna", null, "service_station"};
        String[] who = {null, null, "employee", "box", "room", null, "box"};
        o.json.add("business_id", Seed.id(b))
                .add("date", day.format(DAY))
                .add("start_time", day.atTime(time).format(FULL))
                .add("end_time", day.atTime(time).plusHours(1).format(FULL))
                .add(fields[type] + "_" + who[type] + "_id", master)
                .add(fields[type] + "_service_id", serviceId)
                .add("order_status_id", 1)
                .add("order_source_id", 2)
                .add("cost", service.getInt("cost", 0));
        return new Object[]{201, new JsonObject().add("status", "done").add("data", o.json)};
    }

    /** Restaurant (5, also the app's 100) and store (7) orders: items priced from the seed. */
    private Object[] delivery(Customer c, JsonObject req, int type) {
        JsonObject b = business((long) number(text(req, "business_id"), "business_id"), type);
        if (!b.getBoolean("ordering_availability", false)) throw new Fail(400, "business " + Seed.id(b) + " takes no online orders");
        JsonArray items = Seed.arr(req, "items"), lines = new JsonArray();
        if (items.isEmpty()) throw new Fail(400, "no items");
        int total = 0;
        for (JsonValue v : items) {
            long itemId = (long) number(text(v.asObject(), "item_id"), "item_id");
            int count = v.asObject().getInt("count", 1);
            JsonObject item = Seed.service(b, itemId);
            if (item == null || !item.getBoolean("ordering_availability", true)) throw new Fail(400, "item " + itemId + " cannot be ordered here");
            if (count < 1) throw new Fail(400, "bad count for item " + itemId);
            int price = item.getInt("cost", 0);
            total += price * count;
            lines.add(new JsonObject().add("item_id", itemId).add("name", item.get("name")).add("count", count)
                    .add("price", price).add("cost", price * count));
        }
        Order o = newOrder(c, type);
        o.json.add("business_id", Seed.id(b)).add("order_items", lines).add("cost", total)
                .add("comment", req.getString("comment", "")).add("address", req.get("address") == null ? Json.NULL : req.get("address"))
                .add("order_status_id", 1);
        return new Object[]{201, new JsonObject().add("status", "done").add("data", o.json)};
    }

    private Order newOrder(Customer c, int type) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.phone = c.phone;
        o.type = type;
        o.json = new JsonObject().add("id", o.id).add("business_type", type).add("created_at", LocalDateTime.now().format(FULL));
        orders.put(o.id, o);
        return o;
    }

    private Object[] orderList(Customer c) {
        JsonArray out = new JsonArray();
        for (Order o : orders.values()) if (o.phone.equals(c.phone)) out.add(o.json);
        return ok(out);
    }

    private Object[] cancel(Customer c, long id, int type) {
        Order o = orders.get(id);
        if (o == null || !o.phone.equals(c.phone) || o.type != type) throw new Fail(404, "no order " + id + " of yours here");
        orders.remove(id);
        return ok(new JsonObject().add("status", "cancelled").add("data", new JsonObject().add("id", id)));
    }

    // ---- helpers ----

    private static Object[] ok(JsonValue v) { return new Object[]{200, v}; }

    private static JsonValue str(String s) { return s == null ? Json.NULL : Json.value(s); }

    private static JsonValue body(String text) {
        try {
            return Json.parse(text);
        } catch (RuntimeException e) {
            throw new Fail(400, "body is not JSON: " + e.getMessage());
        }
    }

    /** A JSON number or numeric string field as text (null when missing). */
    private static String text(JsonObject o, String key) {
        JsonValue v = o.get(key);
        return v == null || v.isNull() ? null : v.isString() ? v.asString() : v.toString();
    }

    private static double number(String s, String name) {
        if (s == null) throw new Fail(400, name + " missing");
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, name + " is not a number: " + s);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
