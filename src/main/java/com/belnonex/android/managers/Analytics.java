/*
 * Sends app usage events to three analytics services, Tapstream, Localytics and Google Analytics,
 * through static methods that share state set up once. init must run before any other method,
 * because every event method reads the static Localytics session, tracker or preferences it
 * creates. The shared preferences hold counters across launches: install date, last open date,
 * days used, order count and whether the concierge was called. The counters decide which one-off
 * Localytics events fire. Public methods are called from screens; private helpers turn list and
 * fragment ids into label strings.
 */
package com.belnonex.android.managers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.belnonex.android.Config;
import com.belnonex.android.utils.DateUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.tapstream.sdk.Tapstream;

import java.util.Date;
import java.util.HashMap;

public class Analytics {

    /**
     * Set only by init; the event methods tag Localytics events through it.
     */
    private static Localytics mLocalyticsSession;
    private static SharedPreferences mPreferences;

    /**
     * Google Analytics tracker that nearly every method sends hits through; exit does not clear
     * it.
     */
    private static Tracker mGATracker;

    /**
     * Custom dimension slot indices used in app view hits: the install date goes in slot 1, the
     * user id in slot 2.
     */
    private static int GA_CDI_DATE_INSTALL = 1;
    private static int GA_CDI_USER = 2;

    /**
     * Attribute key for the days-since-install value attached to Localytics events.
     */
    private static String DAYS_SINCE_INSTALL = "days_since_install";

    /**
     * Takes both an Application and a Context: the Application is needed to register the
     * Localytics activity lifecycle callbacks, which track sessions per activity.
     */
    public static void init(Application application, Context context){
        mPreferences = context.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);

        Tapstream.create(application, "TAPSTREAM_ACCOUNT_NAME", "TAPSTREAM_DEVELOPER_SECRET", new com.tapstream.sdk.Config());

        mLocalyticsSession = new Localytics();
        LocalyticsActivityLifecycleCallbacks lifecycleCallbacks = new LocalyticsActivityLifecycleCallbacks(context);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        mGATracker = analytics.newTracker("UA-XXXXXXXX-X");
    }

    /**
     * Drops the session and preferences references; methods that read them need a new init first.
     */
    public static void exit(){
        mLocalyticsSession = null;
        mPreferences = null;
    }

    public static void installApp(){
        mLocalyticsSession.tagEvent("Installed");
        mGATracker.send(new HitBuilders.EventBuilder("installed_event", "first_launch").build());
    }

    public static void openApp(long currentTime){
        mLocalyticsSession.tagEvent("Open App");

        // When no install date is stored, the current time is used, so the date dimension shows
        // today.
        mGATracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(GA_CDI_DATE_INSTALL, DateUtils.formatToString(new Date(mPreferences.getLong(Config.SK_INSTALL_DATE, currentTime)), DateUtils.DATE_FORMAT_GA)).build());

        // With no stored last open date, the gap is measured from currentTime to itself.
        long lastOpenDate = mPreferences.getLong(Config.SK_LAST_OPENED_DATE, currentTime);
        int deltaDay = DateUtils.getDeltaDay(currentTime, lastOpenDate);
        int daysUsed = mPreferences.getInt(Config.SK_DAYS_USED, 0);

        // The count goes up only when the day delta is positive. Example: 4 stored days,
        // getDeltaDay returns 1, so 5 is sent and saved. A second open on the same day keeps it at
        // 5.
        if (deltaDay > 0)
            daysUsed++;

        mGATracker.send(new HitBuilders.EventBuilder("open", "days_since_last_opened").setLabel(String.valueOf(deltaDay)).build());
        mGATracker.send(new HitBuilders.EventBuilder("open", "days_used").setLabel(String.valueOf(daysUsed)).build());
        String deviceName = getDeviceName();
        mGATracker.send(new HitBuilders.EventBuilder("platform", deviceName).setLabel(Build.VERSION.RELEASE).build());

        // Saved after the hits are sent, so the next launch measures its gap from this launch.
        mPreferences.edit()
                .putLong(Config.SK_LAST_OPENED_DATE, currentTime)
                .putInt(Config.SK_DAYS_USED, daysUsed)
                .apply();
    }

    public static void changeAuth(String customUserId){
        mGATracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(GA_CDI_USER, customUserId).build());
    }

    /**
     * Upper-cases both parts and drops the manufacturer when the model already starts with it.
     * Example: "abc" and "abc 5" give "ABC 5"; "abc" and "Z1" give "ABC Z1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        manufacturer = manufacturer.toUpperCase();
        model = model.toUpperCase();
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static void authorized(){
        mLocalyticsSession.tagEvent("Authorized");
    }

    public static void registered(){
        HashMap<String, String> attributes = new HashMap<>();
        // The same days value is used for both the Localytics attribute and the Google Analytics
        // action.
        String string = getDaysSinceInstall();
        attributes.put(DAYS_SINCE_INSTALL, string);
        mLocalyticsSession.tagEvent("Registered", attributes);
        mGATracker.send(new HitBuilders.EventBuilder("registered", string).build());
    }

    /**
     * With no stored install date the default is 0, so the delta is counted from the epoch and not
     * from install.
     */
    private static String getDaysSinceInstall() {
        long currentTime = System.currentTimeMillis();
        long installDate = mPreferences.getLong(Config.SK_INSTALL_DATE, 0);
        return String.valueOf(DateUtils.getDeltaDay(currentTime, installDate));
    }

    private static void callAdmin(){
        mLocalyticsSession.tagEvent("Call admin");
    }

    private static void callConcierge(){
        mLocalyticsSession.tagEvent("Call concierge");

        // On the first concierge call the flag is set, and the combined event is tagged if an
        // order was already made (else the first order tags it), so later calls only tag
        // "Call concierge".
        boolean wasCallConcierge = mPreferences.getBoolean(Config.SK_WAS_CONCIERGE_CALL, false);
        if (!wasCallConcierge){
            // The order count is only read here; makeOrder is the only method that changes it.
            if (mPreferences.getInt(Config.SK_ORDER_COUNT, 0) > 0)
                makeOrderAndCallConcierge();
            mPreferences.edit().putBoolean(Config.SK_WAS_CONCIERGE_CALL, true).apply();
        }
    }

    /**
     * The counter is stored before the events are tagged, so the switch sees the new total.
     * Example: with 0 stored it becomes 1, so the first-order events fire. With 2 stored it
     * becomes 3, so "Make 3 order" fires. Any other total tags only "Make order".
     */
    private static void makeOrder(int list) {
        int orderCount = mPreferences.getInt(Config.SK_ORDER_COUNT, 0);
        orderCount++;
        mPreferences.edit().putInt(Config.SK_ORDER_COUNT, orderCount).apply();

        mLocalyticsSession.tagEvent("Make order");

        switch (orderCount){
            case 1:
                make1Order();
                // Together with the check in callConcierge, this makes the combined event fire
                // once, whichever comes first. If the concierge was called first, it fires here;
                // if the first order came first, the first concierge call fires it.
                boolean wasConciergeCall = mPreferences.getBoolean(Config.SK_WAS_CONCIERGE_CALL, false);
                if (wasConciergeCall)
                    makeOrderAndCallConcierge();
                break;

            case 3:
                make3Order();
                break;
        }

        // The GA action is the list name, so unknown list ids are sent as an empty action.
        String listName= getListName(list);
        mGATracker.send(new HitBuilders.EventBuilder("make_order", listName).build());

    }

    private static void make1Order(){
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put(DAYS_SINCE_INSTALL, getDaysSinceInstall());
        mLocalyticsSession.tagEvent("Make 1 order", attributes);
    }

    private static void makeOrderAndCallConcierge(){
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put(DAYS_SINCE_INSTALL, getDaysSinceInstall());
        mLocalyticsSession.tagEvent("Make 1 order & call concierge", attributes);
    }

    private static void make3Order(){
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put(DAYS_SINCE_INSTALL, getDaysSinceInstall());
        mLocalyticsSession.tagEvent("Make 3 order", attributes);
    }

    /**
     * The list id chooses the branch. Zero is the concierge call button and also counts toward the
     * combined concierge event. A positive id is a business list, a negative one an instant
     * service list; both are labelled by getListName.
     */
    public static void mainFragmentClick(int list){
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("main_menu");
        if (list == 0){
            callConcierge();
            call("main_menu");
            mGATracker.send(builder.setAction("call").build());
        } else {
            String action = list > 0 ? "business" : "instant";
            mGATracker.send(builder.setAction(action).setLabel(getListName(list)).build());
        }
    }

    /**
     * The case labels are Config constants, which Java requires to be distinct compile-time
     * constants. Any unmatched id, including 0, gives an empty string.
     */
    private static String getListName(int list){
        String listName;
        switch (list){
            case Config.BUSINESS_TYPE_BEAUTY: listName = "beauty"; break;
            case Config.BUSINESS_TYPE_CARWASH: listName = "carwash"; break;
            case Config.BUSINESS_TYPE_SAUNA: listName = "sauna"; break;
            case Config.BUSINESS_TYPE_RESTAURANT: listName = "restaurant"; break;
            case Config.BUSINESS_TYPE_SERVICE_STATION: listName = "service_station"; break;
            case Config.BUSINESS_TYPE_STORE: listName = "store"; break;
            case Config.FAST_SERVICE_TYPE_TAXI: listName = "taxi"; break;
            case Config.FAST_SERVICE_TYPE_EMERGENCY: listName = "emergency"; break;
            case Config.FAST_SERVICE_TYPE_INFO: listName = "help"; break;
            case Config.BUSINESS_TYPE_RESTAURANT_DELIVERY: listName = "delivery"; break;
            default: listName = "";
        }
        return listName;
    }

    /**
     * Counts a call from a business list the same way as the main menu call: concierge tracking, a
     * generic "call" event, then a list-specific event.
     */
    public static void businessListClick(int list){
        callConcierge();
        call("business_list");
        String listName = getListName(list);
        mGATracker.send(new HitBuilders.EventBuilder("business_list", "call").setLabel(listName).build());
    }

    public static void businessListOpenMap(int list){
        String listName = getListName(list);
        mGATracker.send(new HitBuilders.EventBuilder("business_list", "open_map").setLabel(listName).build());
    }

    public static void mapOpenBusiness(int list){
        String listName = getListName(list);
        mGATracker.send(new HitBuilders.EventBuilder("map", "open_business_details").setLabel(listName).build());
    }

    public static void fserviceListClick(int list){
        String listName = getListName(list);
        mGATracker.send(new HitBuilders.EventBuilder("instant", listName).setLabel("call").build());
    }

    /**
     * Shared generic call event; its action is the screen name where the call started.
     */
    private static void call(String list){
        mGATracker.send(new HitBuilders.EventBuilder("call", list).build());
    }

    public static void businessTabClick(String tabCategory){
        mGATracker.send(new HitBuilders.EventBuilder("business", "menu").setLabel(tabCategory).build());
    }

    /**
     * Unlike the list calls, this tags "Call admin" and does not touch the concierge counters.
     */
    public static void businessCall(){
        callAdmin();
        call("business");
        mGATracker.send(new HitBuilders.EventBuilder("business", "call").build());
    }

    public static void businessServiceExpand(){
        mGATracker.send(new HitBuilders.EventBuilder("business", "service_list").setLabel("expand").build());
    }

    public static void businessLinkClick(String link){
        mGATracker.send(new HitBuilders.EventBuilder("business", "info").setLabel(link).build());
    }

    public static void orderChangeParameter(String parameter){
        mGATracker.send(new HitBuilders.EventBuilder("service", "change").setLabel(parameter).build());
    }

    /**
     * Only the Config.STATUS_DONE status counts as a finished order and updates the order
     * counters. Every status is still sent as a label. The parameter must be non-null because
     * equals is called on it.
     */
    public static void makeOrder(String parameter, int list){
        if (parameter.equals(Config.STATUS_DONE))
            Analytics.makeOrder(list);
        mGATracker.send(new HitBuilders.EventBuilder("service", "make_order").setLabel(parameter).build());
    }

    public static void orderListActions(String action){
        mGATracker.send(new HitBuilders.EventBuilder("orders_list", action).build());
    }

    public static void openMainMenu(){
        mGATracker.send(new HitBuilders.EventBuilder("side_menu", "open").build());
    }

    public static void selectMainMenu(String fragmentName){
        mGATracker.send(new HitBuilders.EventBuilder("side_menu", "select").setLabel(fragmentName).build());
    }

    public static void settingsAction(String action){
        mGATracker.send(new HitBuilders.EventBuilder("settings", action).build());
    }

    public static void settingsChange(String action){
        mGATracker.send(new HitBuilders.EventBuilder("settings", "change").setLabel(action).build());
    }

    public static void authSendPhone(String action){
        mGATracker.send(new HitBuilders.EventBuilder("settings", "phone").setLabel(action).build());
    }

    public static void authSendPin(String action){
        mGATracker.send(new HitBuilders.EventBuilder("settings", "pin").setLabel(action).build());
    }

    public static void authFrom(int fragmentId){
        mGATracker.send(new HitBuilders.EventBuilder("authorized_from", getFragmentName(fragmentId)).build());
    }

    // Maps the id of the fragment that asked for authorization to its analytics name
    private static String getFragmentName(int fragmentId){
        // Ids not matched fall back to the label "unknow", spelled as sent.
        String string;
        switch (fragmentId){
            case Config.FTYPE_ORDER:
                string = "make_order";
                break;
            case Config.FTYPE_ORDER_LIST:
                string = "order_list";
                break;
            case Config.FTYPE_SETTINGS:
                string = "settings";
                break;
            default:
                string = "unknow";
        }
        return string;
    }

    public static void errors(String message){
        mGATracker.send(new HitBuilders.EventBuilder("errors", message).build());
    }

    /**
     * The auto or manual choice is always sent; "changed" is sent only when this is not the first
     * location set.
     */
    public static void changeUserLocation(boolean auto, boolean first) {
        mGATracker.send(new HitBuilders.EventBuilder("user_location", auto ? "auto" : "manual").build());
        if (!first)
            mGATracker.send(new HitBuilders.EventBuilder("user_location", "changed").build());
    }

    public static void openGallery(){
        mGATracker.send(new HitBuilders.EventBuilder("gallery", "open_grid").build());
    }

    public static void openNews(){
        mGATracker.send(new HitBuilders.EventBuilder("news", "show").build());
    }
}
