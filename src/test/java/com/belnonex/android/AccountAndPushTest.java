package com.belnonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnonex.android.holders.SearchedBusiness;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Authorizer;
import com.belnonex.android.net.Connect;
import com.belnonex.android.push.GcmIntentService;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Search, settings, push and re-authorization, analytics. */
public class AccountAndPushTest extends AppTestBase {

    /**
     * Positions used here: 0 leads to the screen with the main search button, 5 to settings.
     */
    private void openMenuItem(int position) {
        clickItem((ListView) view(R.id.list_menu), position);
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Reads the adapter, not the child views, so rows scrolled out of sight are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((SearchedBusiness) list.getAdapter().getItem(i)).name);
        return out;
    }

    /**
     * Map equality is used when checking sent hits, so a hit matches only with exactly these keys.
     * A null label leaves out the label key instead of storing null.
     */
    private static Map<String, String> event(String category, String action, String label) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        if (label != null) hit.put("&el", label);
        return hit;
    }

    @Test
    public void searchByTextThenNearTheDeviceOpensTheBusiness() {
        launch();
        openMenuItem(0);
        view(R.id.main_search).performClick();
        // AppTestBase clears the chosen city before each test, so searching first asks for one.
        chooseCityIn(dialogWith(R.id.dl_country), 1, 1);
        // The action view exists only after the search screen has built its options menu, so any
        // failure inside the lambda just means waitFor tries again.
        SearchView search = waitFor("the search view", () ->
                (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView());
        ListView list = view(R.id.bl_list);

        // Submitting with true sends the request; the wait then lets the background answer reach
        // the adapter.
        search.setQuery("киссатэн", true);
        waitFor("the results", () -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Киссатэн на Арбате", "Киссатэн на Тверской"), names(list));
        assertTrue(texts(list).contains("ул. Арбат, 20"));

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7662);
        here.setLongitude(37.6035);
        // The provider must be enabled as well as given a last location, or the app would get no
        // position.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        view(R.id.search_with_location).performClick();
        search.setQuery("киссатэн", true);
        // The same query is sent again with the location included, and the expected order flips.
        waitFor("the nearest first", () -> names(list).get(0).equals("Киссатэн на Тверской"));

        clickItem(list, 0);
        // Returns null until the address view exists and is on screen, so waitFor keeps looping
        // instead of failing.
        TextView address = waitFor("the business", () -> {
            TextView t = activity.findViewById(R.id.tab_info_address);
            return t != null && t.isShown() ? t : null;
        });
        assertEquals("ул. Тверская, 18", address.getText().toString());
    }

    @Test
    public void settingsAuthorizeSaveRefuseBadEmailAndLogOut() {
        // Counted before launch, so only hits from this test are searched.
        int hits = Tracker.getSentHits().size();
        launch();
        openMenuItem(5);
        String phone = passAuthorization("9005550001");
        waitFor("the phone shown", () -> phone.equals(((TextView) view(R.id.sett_label_phone)).getText().toString()));
        // Authorizing from settings is expected to send category authorized_from, action settings
        // and no label.
        assertTrue(Tracker.getSentHits().subList(hits, Tracker.getSentHits().size())
                .contains(event("authorized_from", "settings", null)));

        EditText name = view(R.id.sett_input_user_name);
        EditText email = view(R.id.sett_input_email);
        name.setText("Иван");
        email.setText("ivan@example");
        view(R.id.sett_btn_save).performClick();
        assertEquals(activity.getString(R.string.notification_invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(backend.customerEmail(phone));

        email.setText("ivan@example.ru");
        view(R.id.sett_btn_save).performClick();
        waitFor("the customer saved", () -> "ivan@example.ru".equals(backend.customerEmail(phone)));
        assertEquals("Иван", backend.customerName(phone));
        waitFor("the name stored", () -> "Иван".equals(prefs().getString("SK_USER_NAME", null)));

        view(R.id.sett_btn_clear).performClick();
        idle();
        assertFalse(Authorizer.isAuthorized(activity));
        // Logging out leaves the PIN as an empty string, not a missing key.
        assertEquals("", prefs().getString("SK_PIN", null));
        // Settings asks again; cancelling leads to the main grid.
        click(dialogWith(R.id.dialog_auth_country), Dialog.BUTTON_NEGATIVE);
        waitFor("the main grid", () -> activity.findViewById(R.id.main_search));
    }

    @Test
    public void leavingTheSettingsBeforeTheSaveIsAnsweredKeepsTheSavedValues() throws Exception {
        String phone = "+79005550003";
        launch();
        Connect.sendPhone(null, phone);
        prefs().edit().putBoolean("SK_AUTORIZED", true).putString("SK_PHONE", phone).putString("SK_PIN", backend.pinFor(phone)).commit();
        openMenuItem(5);
        ((EditText) view(R.id.sett_input_user_name)).setText("Олег");
        ((EditText) view(R.id.sett_input_email)).setText("oleg@example.ru");
        Thread held = holdBackend();
        view(R.id.sett_btn_save).performClick();
        openMenuItem(0);
        // Moves the clock past the screen change, so the settings screen is gone before the answer
        // arrives.
        pastAnimations();
        held.interrupt();
        waitFor("the customer saved", () -> "Олег".equals(backend.customerName(phone)));
        waitFor("the name stored", () -> "Олег".equals(prefs().getString("SK_USER_NAME", null)));
        // Checked without a wait, once the name is known to be stored.
        assertEquals("oleg@example.ru", prefs().getString("SK_EMAIL", null));
    }

    @Test
    public void pushRegistersAndANewsPushOpensTheBusinessOnItsNewsTab() {
        Application app = RuntimeEnvironment.getApplication();
        // A news push for business 201 and news 2011, carrying the text that the notification and
        // the dialog must both show.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.belnonex.android")
                .putExtra("push_type", "2").putExtra("business_id", "201").putExtra("business_type_id", "2")
                .putExtra("news_id", "2011").putExtra("message", "Скидка 20% на стрижки");
        app.sendOrderedBroadcast(push, null);
        idle();
        // The receiver's wakeful start is only recorded, so the test fetches the intent and runs
        // the service's handler itself.
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, handed).create().handleIntent();

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Скидка 20% на стрижки", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Opens the app the way tapping the notification would; replacing controller lets the
        // shared teardown close this activity.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        activity = controller.get();

        String token = waitFor("the registration", () -> prefs().getString("SK_PUSH_REG_ID", null));
        waitFor("the device token sent", () -> backend.deviceTokens().stream().anyMatch(t -> t.contains(token)));
        TabHost tabs = waitFor("the business tabs", () -> {
            TabHost t = activity.findViewById(R.id.tab_host);
            return t != null && t.getTabWidget().getTabCount() == 3 ? t : null;
        });
        assertEquals("news", tabs.getCurrentTabTag());
        Dialog special = dialogWith(R.id.sid_title);
        assertEquals("Скидка 20% на стрижки", ((TextView) special.findViewById(R.id.sid_title)).getText().toString());
        special.dismiss();

        // Once taken, the push action is not taken again when the app comes back.
        clickItem((ListView) view(R.id.list_menu), 0);
        // Coming back from the background must not add a fragment tagged "5" again.
        controller.pause().resume();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("5"));
    }

    @Test
    public void aPushWithoutItsBusinessIsDroppedAndAStartWithoutAPushOpensTheGroupList() {
        Application app = RuntimeEnvironment.getApplication();
        // A push with no business_id, which the service is expected to drop without a
        // notification.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.belnonex.android")
                .putExtra("push_type", "1").putExtra("message", "Скидка"), null);
        idle();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // The wake lock taken by the receiver is released even when the push is dropped.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));

        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("from", "launcher")).setup();
        activity = controller.get();
        waitFor("the group list", () -> ((ListView) view(R.id.group_list)).getAdapter().getCount() > 0);
    }

    @Test
    public void unauthorizedAnswerReauthorizesAndResendsTheRequest() {
        prefs().edit().putBoolean("SK_AUTORIZED", true).putString("SK_PHONE", "+79005550002")
                .putString("SK_PIN", "000000").commit();
        launch();
        openMenuItem(5);
        ((EditText) view(R.id.sett_input_user_name)).setText("Пётр");
        ((EditText) view(R.id.sett_input_email)).setText("petr@example.ru");
        view(R.id.sett_btn_save).performClick();

        // The unauthorized answer opens authorization; after it succeeds, the same save is sent
        // again, carrying the name and email typed before.
        String phone = passAuthorization("9005550002");
        waitFor("the resent save", () -> "petr@example.ru".equals(backend.customerEmail(phone)));
        assertEquals("Пётр", backend.customerName(phone));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.notification_error_401)));
    }

    @Test
    public void analyticsReachTheTrackersAndCountDaysAndOrders() throws Exception {
        // Example: last opened a week ago with 4 days counted, so this launch counts a new day and
        // stores 5, sending label "5".
        prefs().edit().putLong("SK_LAST_OPENED_DATE", System.currentTimeMillis() - 7 * 24 * 3600 * 1000L)
                .putInt("SK_DAYS_USED", 4).commit();
        int hits = Tracker.getSentHits().size();
        int events = Localytics.getTaggedEvents().size();
        launch();
        assertEquals(5, prefs().getInt("SK_DAYS_USED", 0));
        assertTrue(Tracker.getSentHits().subList(hits, Tracker.getSentHits().size()).contains(event("open", "days_used", "5")));

        Analytics.mainFragmentClick(0); // the concierge, called before any order
        // An order ending in error is not counted; only the three done orders give 3.
        Analytics.makeOrder("error", 5);
        for (int i = 0; i < 3; i++) Analytics.makeOrder("done", 5);
        assertEquals(3, prefs().getInt("SK_ORDER_COUNT", 0));
        List<String> tagged = new ArrayList<>();
        for (Localytics.TaggedEvent e : Localytics.getTaggedEvents().subList(events, Localytics.getTaggedEvents().size())) tagged.add(e.name);
        // The expected list implies that the error order adds no tag. The first done order adds
        // the plain tag plus the first-order and concierge tags, the second adds only the plain
        // tag, and the third adds the third-order tag.
        assertEquals(List.of("Open App", "Installed", "Call concierge", "Make order", "Make 1 order",
                "Make 1 order & call concierge", "Make order", "Make order", "Make 3 order"), tagged);
    }
}
