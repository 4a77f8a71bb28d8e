/*
 * Tests the rules the screens rest on, apart from the UI: Connect's retries, offline reply,
 * reauthorized resend and signed headers, then JSON parsing into the database, DAO filters and
 * ordering, schema upgrade, day counting, the shop basket, analytics counters, device id choice
 * and SHA1 format. Outgoing headers are caught by a static JUL handler on the HTTP client's header
 * logger and gathered in SENT, which a test clears before its request. Connect requests run on a
 * daemon thread through call(), and their outcome is read from a Result that the test polls with
 * waitFor. Parsed rows are read back through OrmHelperFactory's DAOs.
 */
package com.belnonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.belnonex.android.db.OrmHelper;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.dao.BPhotoDAO;
import com.belnonex.android.db.dao.BusinessDAO;
import com.belnonex.android.db.dao.EmployeeDAO;
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.db.tables.Order;
import com.belnonex.android.db.tables.Service;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.ShopBasket;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.utils.CryptUtils;
import com.belnonex.android.utils.DateUtils;
import com.belnonex.android.utils.ParserUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the screens rest on: Connect's retry, offline and signing (401: AccountAndPushTest); parsers, dates, basket, DAOs, analytics, ids. */
public class RulesTest extends AppTestBase {

    /** Request lines and headers the app's HTTP client sends (its header log, through commons-logging to JUL). */
    private static final List<String> SENT = new CopyOnWriteArrayList<>();
    /**
     * JUL keeps loggers only weakly, so holding this one in a static field keeps the level and
     * handler set below.
     */
    private static final Logger HEADERS = Logger.getLogger("org.apache.http.headers");

    static {
        // Header lines are logged at FINE, which would be dropped at the default level.
        HEADERS.setLevel(Level.FINE);
        // Any handler already attached is removed, so each header line is recorded once.
        for (Handler h : HEADERS.getHandlers()) HEADERS.removeHandler(h);
        HEADERS.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                // Only outgoing lines carry ">> "; the text after it is kept, so a line ending ">>
                // uuid: X" is stored as "uuid: X".
                int i = r.getMessage().indexOf(">> ");
                if (i >= 0) SENT.add(r.getMessage().substring(i + 3));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    /** Records what Connect reports, calling it on a background thread as the app does. */
    private static class Result implements IResponseParser {
        /**
         * Connect reports from another thread, so the list must be safe to add to while the test
         * reads it.
         */
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        /**
         * volatile so the test thread sees the value set by the request thread.
         */
        volatile Object data;
        @Override public void parse(Object d, String url) { data = d; }
        @Override public void error(int code) { errors.add(code); }
    }

    /**
     * Starts the request and returns at once; the caller waits on the returned Result.
     */
    private static Result call(java.util.function.Consumer<Result> request) {
        Result r = new Result();
        Thread t = new Thread(() -> request.accept(r));
        // A daemon thread cannot keep the test JVM alive if a request never finishes.
        t.setDaemon(true);
        t.start();
        return r;
    }

    @Test
    public void connectRetriesOtherStatusesThreeTimesThenReportsIt() {
        launch();
        SENT.clear();
        long start = System.currentTimeMillis();
        // 301 is a car wash, so the beauty host answers 404.
        Result r = call(p -> Connect.loadBusiness(p, 2, 301));
        waitFor("the error", () -> !r.errors.isEmpty());
        // The three attempts take at least 4 s between the call and the reported error.
        assertTrue(System.currentTimeMillis() - start >= 4000);
        assertEquals(Arrays.asList(404), r.errors);
        assertNull(r.data);
        long attempts = SENT.stream().filter(s -> s.startsWith("GET /business/301 ")).count();
        // Each attempt logs its own request line, so exactly three GET lines show two retries
        // before the 404 is reported.
        assertEquals(3, attempts);
    }

    @Test
    public void connectReportsOfflineWithoutANetwork() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network Connect answers ERROR_OFFLINE at once on the calling thread, so
        // the check below needs no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            Result r = new Result();
            Connect.loadGroup(r);
            assertEquals(Arrays.asList(Connect.ERROR_OFFLINE), r.errors);
        } finally {
            // The network is put back even if the check fails, so the calls after this block and
            // later tests have it.
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        // With the network back the same call reaches the backend, so it runs on a background
        // thread.
        Result r = call(Connect::loadGroup);
        waitFor("the group", () -> r.data);
    }

    @Test
    public void connectReportsAResendThatFailsAfterReauthorization() {
        launch();
        // An unknown customer gets 401; once authorized, the order is still not theirs.
        Result r = call(p -> Connect.cancelOrder(p, 5, 999, "+79005550004", "000000"));
        // The first reply is 401; the request waits until the customer is authorized here, then
        // sends again and reports that attempt's 404.
        passAuthorization("9005550004");
        waitFor("the error", () -> !r.errors.isEmpty());
        assertEquals(Arrays.asList(404), r.errors);
    }

    @Test
    public void connectSignsRequests() {
        launch();
        SENT.clear();
        Result r = call(Connect::loadCountryList);
        waitFor("the country list", () -> r.data);
        String uuid = prefs().getString("SK_UUID", null);
        String version = MainActivity.getAppVersion();
        assertTrue(SENT.contains("app-version: " + version));
        assertTrue(SENT.contains("client-type: android"));
        assertTrue(SENT.contains("uuid: " + uuid));
        // control-hash is the SHA1 of the app version, "android" and the uuid joined, the same
        // three values sent as separate headers.
        assertTrue(SENT.contains("control-hash: " + CryptUtils.SHA1(version + "android" + uuid)));
        assertTrue(SENT.contains("secret-token: "));
    }

    /**
     * Optional fields carry the text "null" and the urls are upper case, to check how the parser
     * cleans both.
     */
    private static JsonObject business(long id, int type, long city, String name, boolean online, boolean specials, boolean enabled) {
        return new JsonObject().add("id", id).add("name", name).add("description", "").add("start_time", "10:00")
                .add("end_time", "20:00").add("business_type_id", type).add("phone", "+7").add("logo_url", "HTTP://X/L.PNG")
                .add("enabled", enabled).add("address", "null").add("latitude", "null").add("longitude", "null")
                .add("facebook", "null").add("vkontakte", "null").add("instagram", "null").add("twitter", "null")
                .add("homepage", "null").add("ordering_availability", online).add("location_city_id", city)
                .add("specials", specials).add("square_logo_url", "HTTP://X/S.PNG");
    }

    private static Business parseBusiness(JsonObject json) {
        // The object is turned into text and read back so that fixResponseString can replace each
        // quoted "null" with a JSON null before parsing.
        return ParserUtils.parseBusiness(JsonObject.readFrom(ParserUtils.fixResponseString(json.toString())));
    }

    @Test
    public void parserSumsItemOrdersReadsPerTypeKeysAndFixesNulls() throws Exception {
        launch();
        // For business types 5 and 7 the stored cost is the sum of order_items, 150 + 250 = 400,
        // and the date comes from created_at.
        for (int type : new int[]{5, 7}) {
            JsonArray items = new JsonArray().add(new JsonObject().add("cost", 150)).add(new JsonObject().add("cost", 250));
            ParserUtils.parseOrder(new JsonObject().add("id", 10 + type).add("business_type", type).add("business_id", 501)
                    .add("created_at", "2024-6-10 12:00:00").add("order_items", items));
            Order stored = OrmHelperFactory.getHelper().getOrderDAO().queryForId(10L + type);
            assertEquals(400, stored.cost);
            assertEquals("2024-6-10 12:00:00", stored.date);
        }
        // Each of these types reads its employee or box id and its service id from its own keys;
        // all of them land in employeeId and serviceId.
        String[][] keys = {{"2", "beauty_salon_employee_id", "beauty_salon_service_id"}, {"3", "carwash_box_id", "carwash_service_id"},
                {"4", "sauna_room_id", "sauna_service_id"}, {"6", "service_station_box_id", "service_station_service_id"}};
        for (String[] k : keys) {
            int type = Integer.parseInt(k[0]);
            ParserUtils.parseOrder(new JsonObject().add("id", 20 + type).add("business_type", type).add("business_id", 1)
                    .add("date", "2024-6-10").add("start_time", "2024-6-10 11:00:00").add("end_time", "2024-6-10 12:00:00")
                    .add(k[1], 100 + type).add(k[2], 200 + type).add("order_status_id", 1).add("order_source_id", 2).add("cost", 900));
            Order stored = OrmHelperFactory.getHelper().getOrderDAO().queryForId(20L + type);
            assertEquals(100 + type, stored.employeeId);
            assertEquals(200 + type, stored.serviceId);
            assertEquals(900, stored.cost);
        }
        // Lists are stored between pipes, "[1, 12]" as "|1|12|", so a search for "|1|" cannot
        // match inside 12.
        assertEquals("|1|12|", ParserUtils.toDBString("[1, 12]"));
        // Only a value that is exactly "null" becomes JSON null; "nullx" stays as it is.
        assertEquals("{\"a\":null,\"b\":\"nullx\"}", ParserUtils.fixResponseString("{\"a\":\"null\",\"b\":\"nullx\"}"));
        parseBusiness(business(1, 2, 1, "N", true, false, true));
        Business b = OrmHelperFactory.getHelper().getBusinessDAO().queryForId(1L);
        // Null text fields come back as empty strings and a null latitude as 0, and the logo url
        // is lower-cased.
        assertEquals("", b.address);
        assertEquals(0f, b.latitude, 0f);
        assertEquals("", b.homepage);
        assertEquals("", b.vkontakte);
        assertEquals("http://x/l.png", b.logoUrl);
    }

    @Test
    public void daoFiltersAndOrders() throws Exception {
        launch();
        ParserUtils.parseEmployees(new JsonArray()
                .add(new JsonObject().add("id", 1).add("name", "A").add("business_id", 1).add("enabled", true).add("servicesIds", new JsonArray().add(4).add(7)))
                .add(new JsonObject().add("id", 2).add("name", "B").add("business_id", 1).add("enabled", true).add("servicesIds", new JsonArray().add(12)))
                .add(new JsonObject().add("id", 3).add("name", "C").add("business_id", 1).add("enabled", false).add("servicesIds", new JsonArray().add(4))));
        EmployeeDAO employees = OrmHelperFactory.getHelper().getEmployeeDAO();
        assertEquals("|4|7|", employees.queryForId(1L).servicesIds);
        assertTrue(employees.hasService(1, 4) && employees.hasService(1, 7));
        // Employee 2 holds "|12|", so services 1 and 2 do not match it; employee 3 is disabled and
        // so has no service 4.
        assertFalse(employees.hasService(2, 1) || employees.hasService(2, 2) || employees.hasService(3, 4));

        parseBusiness(business(901, 2, 77, "Delta", true, false, true));
        parseBusiness(business(902, 2, 77, "Charlie", true, true, true));
        parseBusiness(business(903, 2, 77, "Alpha", false, false, true));
        parseBusiness(business(904, 2, 77, "Bravo", true, false, false));
        parseBusiness(business(905, 2, 78, "Echo", true, false, true));
        parseBusiness(business(906, 5, 77, "Foxtrot", true, false, true));
        parseBusiness(business(907, 5, 77, "Golf", false, false, true));
        BusinessDAO dao = OrmHelperFactory.getHelper().getBusinessDAO();
        // Type 2 in city 77 leaves out 904, which is disabled, and 905, which is in city 78; order
        // is not checked here.
        assertEquals(new TreeSet<>(Arrays.asList(901L, 902L, 903L)), new TreeSet<>(ids(dao.getBusinessListByType(2, 77))));
        // true keeps the businesses taking online orders, Charlie (902) before Delta (901); false
        // keeps Alpha (903).
        assertEquals(Arrays.asList(902L, 901L), ids(dao.getBusinessListByType(2, 77, true)));
        assertEquals(Arrays.asList(903L), ids(dao.getBusinessListByType(2, 77, false)));
        // Type 100 returns only 906 of the two type-5 businesses, the one taking online orders.
        assertEquals(Arrays.asList(906L), ids(dao.getBusinessListByType(100, 77)));
        // The full city list puts online businesses first, then the rest, each part by name:
        // Charlie, Delta, Foxtrot, then Alpha, Golf.
        assertEquals(Arrays.asList(902L, 901L, 906L, 903L, 907L), ids(dao.getBusinessList(77)));
        dao.disableBusinesses(5);
        // Disabling type 5 empties the type-100 list, which held a type-5 business.
        assertTrue(dao.getBusinessListByType(100, 77).isEmpty());

        // A photo is the same photo by its id, whatever its url.
        ParserUtils.parsePhotoList(new JsonArray().add(photo(1, "HTTP://X/1.JPG")));
        // Photo 1 keeps its id with a new url, and photo 2 reuses the old url, so the table holds
        // two rows, not three.
        ParserUtils.parsePhotoList(new JsonArray().add(photo(1, "HTTP://X/1B.JPG")).add(photo(2, "HTTP://X/1.JPG")));
        BPhotoDAO photos = OrmHelperFactory.getHelper().getBPhotoDAO();
        assertEquals("http://x/1b.jpg", photos.queryForId(1L).url);
        assertEquals(2, photos.getAll(9).size());
    }

    private static JsonObject photo(long id, String url) {
        return new JsonObject().add("id", id).add("original_image_url", url).add("business_id", 9);
    }

    @Test
    public void anUpgradeFromASchemaThatLackedTablesRecreatesThemAll() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file is opened as concierge.db with only a business table and an older version
        // number, so the helper below sees an upgrade.
        SQLiteDatabase old = context.openOrCreateDatabase("concierge.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE business (id INTEGER PRIMARY KEY)");
        old.setVersion(20150101);
        old.close();
        OrmHelper helper = new OrmHelper(context);
        try {
            helper.getWritableDatabase();
            // countOf would throw if the group table did not exist, so 0 shows it was created
            // during the upgrade.
            assertEquals(0, helper.getGroupItemDao().countOf());
        } finally {
            helper.close();
        }
    }

    private static List<Long> ids(List<Business> list) {
        List<Long> out = new ArrayList<>();
        for (Business b : list) out.add(b.id);
        return out;
    }

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so each instant depends only on the arguments.
        c.clear();
        c.set(2024, Calendar.JUNE, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void deltaDayCountsCalendarDaysEitherWay() {
        // 23:00 on the 10th to 01:00 on the 11th is two hours but one calendar day, and the order
        // of arguments does not matter.
        assertEquals(1, DateUtils.getDeltaDay(at(10, 23, 0), at(11, 1, 0)));
        assertEquals(1, DateUtils.getDeltaDay(at(11, 1, 0), at(10, 23, 0)));
        assertEquals(0, DateUtils.getDeltaDay(at(10, 0, 10), at(10, 23, 50)));
        // 00:05 on the 13th against 23:55 on the 10th is just over two days apart but counts as 3
        // days.
        assertEquals(3, DateUtils.getDeltaDay(at(13, 0, 5), at(10, 23, 55)));
    }

    @Test
    public void shopBasketCountsRemovesTotalsAndResets() {
        launch();
        ShopBasket.clear();
        try {
            Service a = new Service();
            a.id = 1;
            a.cost = 150;
            Service b = new Service();
            b.id = 2;
            b.cost = 250;
            ShopBasket.init(501);
            ShopBasket.change(a, 1);
            ShopBasket.change(a, 1);
            ShopBasket.change(b, 1);
            // Adding a twice counts 2 of item 1, while the delivery count is of distinct services
            // (2), and the total is 2 × 150 + 250 = 550.
            assertEquals(2, ShopBasket.getItemCount(1));
            assertEquals(2, ShopBasket.getDeliveryItemsCount());
            assertEquals(550, ShopBasket.getTotal());
            ShopBasket.change(b, -1);
            // A second removal of b, already at zero, leaves its count at 0 and drops it from the
            // list.
            ShopBasket.change(b, -1);
            assertEquals(1, ShopBasket.getDeliveryItemsCount());
            assertEquals(0, ShopBasket.getItemCount(2));
            assertEquals(Arrays.asList(a), ShopBasket.getList());
            assertEquals(300, ShopBasket.getTotal());
            ShopBasket.init(501);
            // init with the same business keeps the basket, so a's count of 2 is still there.
            assertEquals(Arrays.asList(2), ShopBasket.getCountList());
            ShopBasket.init(503);
            assertEquals(503, ShopBasket.getBusinessId());
            // init with another business empties the basket.
            assertEquals(0, ShopBasket.getDeliveryItemsCount());
            assertEquals(0, ShopBasket.getTotal());
            ShopBasket.change(b, 3);
            ShopBasket.clear();
            // clear() goes further than init and also sets the business id to -1.
            assertEquals(-1, ShopBasket.getBusinessId());
            assertEquals(0, ShopBasket.getItemCount(2));
            assertTrue(ShopBasket.getList().isEmpty());
        } finally {
            // The basket is static, so it is cleared again whatever happens so that later tests
            // start empty.
            ShopBasket.clear();
        }
    }

    @Test
    public void analyticsCountsDaysUsedAndPlacedOrders() {
        launch();
        int days = prefs().getInt("SK_DAYS_USED", -1);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 2);
        // Noon two days ahead, so adding 3 hours stays on that day and adding 24 hours reaches the
        // next one.
        c.set(Calendar.HOUR_OF_DAY, 12);
        long later = c.getTimeInMillis();
        Analytics.openApp(later);
        // A day after the last opening counts one more day used and becomes the new last-opened
        // date.
        assertEquals(days + 1, prefs().getInt("SK_DAYS_USED", -1));
        assertEquals(later, prefs().getLong("SK_LAST_OPENED_DATE", 0));
        Analytics.openApp(later + 3 * DateUtils.MS_IN_HOUR);
        // A second opening on the same day adds nothing.
        assertEquals(days + 1, prefs().getInt("SK_DAYS_USED", -1));
        Analytics.openApp(later + 24 * DateUtils.MS_IN_HOUR);
        assertEquals(days + 2, prefs().getInt("SK_DAYS_USED", -1));

        int orders = prefs().getInt("SK_ORDER_COUNT", 0);
        Analytics.makeOrder("done", 5);
        Analytics.makeOrder("error", 0);
        Analytics.makeOrder("unauthorized", 0);
        Analytics.makeOrder("done", 2);
        // Only the two "done" orders are counted; the error and unauthorized ones are not.
        assertEquals(orders + 2, prefs().getInt("SK_ORDER_COUNT", 0));
    }

    @Test
    public void deviceIdRefusesBadSerialsAndAndroidIds() {
        Context context = RuntimeEnvironment.getApplication();
        // Build.SERIAL is static and is changed below, so it is saved to restore it for other
        // tests.
        String serial = Build.SERIAL;
        try {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M40ABCDE");
            assertEquals("R58M40ABCDE", DeviceIdGenerate.readDeviceId(context));
            for (String bad : new String[]{"X123456Y", "ADCDEF01", "00dead00beef", "unknown", ""}) {
                ReflectionHelpers.setStaticField(Build.class, "SERIAL", bad);
                // Each rejected serial falls back to ANDROID_ID.
                assertEquals(bad, "a1b2c3d4e5f60718", DeviceIdGenerate.readDeviceId(context));
            }
            // SERIAL is still the empty string from the loop above, so a rejected ANDROID_ID
            // leaves no id at all and the result is null.
            for (String bad : new String[]{"9774d56d682e549c", "a1b2c3d4e5f6071", "ff123456ff00aa11"}) {
                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, bad);
                assertNull(bad, DeviceIdGenerate.readDeviceId(context));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        }
    }

    @Test
    public void sha1IsUppercaseHexWithLeadingZeros() {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", CryptUtils.SHA1("abc"));
        // The digest of "127" begins with zero bytes, so the hex keeps its leading "00" and has
        // all 40 characters.
        assertEquals("008451A05E1E7AA32C75119DF950D405265E0904", CryptUtils.SHA1("127"));
    }
}
