// Stand-in for the app's REST backend (see BackendStub): the seed data (stubs/backend/data/*.json,
// on the test class path under /backend/) and the JSON shapes the app's parsers read from it.
package backend;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Read-only seed; URLs in the answers are built from {@code base} ("http://" + the Host header). */
final class Seed {

    final JsonArray countries;
    final JsonArray instant;
    final JsonArray groups;
    final Map<Long, JsonObject> businesses = new LinkedHashMap<>();
    /** employee (box, room) id, and service or item id, to its business (ids are unique). */
    final Map<Long, JsonObject> employeeOwner = new LinkedHashMap<>();
    final Map<Long, JsonObject> serviceOwner = new LinkedHashMap<>();

    Seed() {
        countries = load("countries.json").get("countries").asArray();
        instant = load("instant.json").get("services").asArray();
        groups = load("groups.json").get("groups").asArray();
        for (JsonValue v : load("businesses.json").get("businesses").asArray()) {
            JsonObject b = v.asObject();
            businesses.put(b.get("id").asLong(), b);
            for (JsonValue e : arr(b, "employees")) employeeOwner.put(e.asObject().get("id").asLong(), b);
            for (JsonValue c : arr(b, "categories"))
                for (JsonValue s : arr(c.asObject(), isRest(b) ? "items" : "services"))
                    serviceOwner.put(s.asObject().get("id").asLong(), b);
        }
    }

    /** Classpath /backend/NAME (Maven copies the data there), else stubs/backend/data/NAME. */
    static JsonObject load(String name) {
        try {
            InputStream in = Seed.class.getResourceAsStream("/backend/" + name);
            if (in == null) {
                File f = new File("stubs/backend/data/" + name);
                if (!f.isFile()) throw new IllegalStateException("backend seed " + name + " not found on the class path (/backend/) nor in " + f.getAbsolutePath());
                in = new FileInputStream(f);
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return Json.parse(r).asObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonValue v = o.get(key);
        return v == null || v.isNull() ? new JsonArray() : v.asArray();
    }

    static int type(JsonObject b) { return b.get("business_type_id").asInt(); }
    static long id(JsonObject o) { return o.get("id").asLong(); }
    static boolean isRest(JsonObject b) { return type(b) == 5 || type(b) == 7; }

    // ---- shapes read by ParserUtils and the fragments ----

    private static final String[] PLAIN = {"id", "name", "description", "start_time", "end_time", "business_type_id",
            "phone", "address", "latitude", "longitude", "ordering_availability", "location_city_id"};
    private static final String[] LINKS = {"facebook", "vkontakte", "instagram", "twitter", "homepage"};

    /** A business as in the business lists (ParserUtils.parseBusiness). */
    static JsonObject summary(JsonObject b, String base) {
        JsonObject o = new JsonObject();
        for (String k : PLAIN) o.add(k, or(b.get(k)));
        o.add("enabled", b.getBoolean("enabled", true));
        for (String k : LINKS) o.add(k, or(b.get(k)));
        o.add("logo_url", base + "/img/logo/" + id(b) + ".png");
        o.add("square_logo_url", base + "/img/square/" + id(b) + ".png");
        o.add("specials", !arr(b, "news").isEmpty());
        return o;
    }

    /** A business with its categories and employees (GET T/business/{id}, POST core/business_list). */
    static JsonObject full(JsonObject b, String base) {
        return summary(b, base).add("categories", categories(b, base)).add("employees", employees(b));
    }

    static JsonArray categories(JsonObject b, String base) {
        boolean rest = isRest(b);
        String key = rest ? "items" : "services";
        JsonArray out = new JsonArray();
        int sort = 0;
        for (JsonValue cv : arr(b, "categories")) {
            JsonObject c = cv.asObject();
            JsonArray list = new JsonArray();
            int itemSort = 0;
            for (JsonValue sv : arr(c, key)) {
                JsonObject s = sv.asObject();
                JsonObject o = new JsonObject().add("id", id(s)).add("name", s.get("name"))
                        .add("cost", s.getInt("cost", 0)).add("enabled", s.getBoolean("enabled", true));
                if (rest) {
                    o.add("sort", s.getInt("sort", ++itemSort))
                            .add("image_url", s.getBoolean("image", true) ? Json.value(base + "/img/item/" + id(s) + ".png") : Json.NULL)
                            .add("ordering_availability", s.getBoolean("ordering_availability", true))
                            .add("description", s.getString("description", ""));
                }
                list.add(o);
            }
            out.add(new JsonObject().add("id", id(c)).add("name", c.get("name")).add("business_id", id(b))
                    .add("enabled", c.getBoolean("enabled", true)).add("sort", c.getInt("sort", ++sort)).add(key, list));
        }
        return out;
    }

    static JsonArray employees(JsonObject b) {
        JsonArray out = new JsonArray();
        for (JsonValue ev : arr(b, "employees")) {
            JsonObject e = ev.asObject();
            out.add(new JsonObject().add("id", id(e)).add("name", e.get("name")).add("business_id", id(b))
                    .add("enabled", e.getBoolean("enabled", true)).add("servicesIds", arr(e, "servicesIds")));
        }
        return out;
    }

    /** News are the specials (ParserUtils.parseNews). */
    static JsonArray news(JsonObject b, String base) {
        JsonArray out = new JsonArray();
        for (JsonValue nv : arr(b, "news")) {
            JsonObject n = nv.asObject();
            out.add(new JsonObject().add("id", id(n)).add("deleted", false).add("title", n.get("title"))
                    .add("content", n.get("content")).add("business_id", id(b)).add("created_at", n.get("created_at"))
                    .add("enabled", n.getBoolean("enabled", true)).add("image_url", base + "/img/news/" + id(n) + ".png"));
        }
        return out;
    }

    static JsonArray photos(JsonObject b, String base) {
        JsonArray out = new JsonArray();
        for (int i = 1; i <= b.getInt("photos", 0); i++) {
            out.add(new JsonObject().add("id", id(b) * 100 + i)
                    .add("original_image_url", base + "/img/photo/" + id(b) + "_" + i + ".png").add("business_id", id(b)));
        }
        return out;
    }

    JsonObject employee(long id) {
        JsonObject b = employeeOwner.get(id);
        if (b != null) for (JsonValue e : arr(b, "employees")) if (id(e.asObject()) == id) return e.asObject();
        return null;
    }

    /** A service (types 2-4, 6) or menu item (types 5, 7) of business b, or null. */
    static JsonObject service(JsonObject b, long id) {
        for (JsonValue c : arr(b, "categories"))
            for (JsonValue s : arr(c.asObject(), isRest(b) ? "items" : "services"))
                if (id(s.asObject()) == id) return s.asObject();
        return null;
    }

    static boolean does(JsonObject employee, long serviceId) {
        for (JsonValue v : arr(employee, "servicesIds")) if (v.asLong() == serviceId) return true;
        return false;
    }

    private static JsonValue or(JsonValue v) { return v == null ? Json.NULL : v; }

    // ---- the placeholder image ----

    /** An 8x8 solid RGB PNG, built by hand so no AWT is needed. */
    static final byte[] PNG = png(8, 8, 0xC8, 0x8C, 0x50);

    private static byte[] png(int w, int h, int r, int g, int b) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0); // filter: none
                    for (int x = 0; x < w; x++) { z.write(r); z.write(g); z.write(b); }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
