/*
 * Drives MainActivity through its drawer menu, main grid, city dialog and instant-service list,
 * and checks the screens, intents and stored settings each one leads to. Screens are found by
 * their fragment tag, so each check follows the click that opened it. Several checks need a city
 * first, which the city dialog sets in UserLocation and the preferences. The tests run on
 * Robolectric's main looper, so the drawer slide and timed work advance only when the test moves
 * the clock or idles.
 */
package com.belnonex.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.belnonex.android.db.tables.City;
import com.belnonex.android.fragments.FServiceListFragment;
import com.belnonex.android.fragments.GMapFragment;
import com.belnonex.android.fragments.MainFragment;
import com.belnonex.android.fragments.OrderListFragment;
import com.belnonex.android.fragments.SearchFragment;
import com.belnonex.android.fragments.SettingsFragment;
import com.belnonex.android.fragments.SpecialsFragment;
import com.belnonex.android.managers.UserLocation;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTestBase {

    /** A city chosen in an earlier test survives in UserLocation's static field; these tests start without one. */

    private Fragment fragment(String type) {
        // Screens are told apart by the tag they are added under, e.g. "1" for the main screen and
        // "12" for the map.
        return activity.getSupportFragmentManager().findFragmentByTag(type);
    }

    /** The authorization dialog its screen asks for, cancelled: the app goes back to the main screen. */
    private void cancelAuthorization() {
        // The negative button dismisses the authorization dialog without signing in.
        click(dialogWith(R.id.dialog_auth_country), Dialog.BUTTON_NEGATIVE);
        waitFor("the main screen", () -> fragment("1") instanceof MainFragment);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        launch();
        ListView menu = view(R.id.list_menu);
        assertEquals(asList("Главная", "Мои заказы", "Акции", "Карта", "Выбор города", "Настройки",
                "Обратная связь", "Выход"), adapterTexts(menu.getAdapter(), menu));

        clickItem(menu, 0);
        assertTrue(fragment("1") instanceof MainFragment);
        DrawerLayout drawer = view(R.id.drawer_layout);
        // The menu button opens the drawer, but only over time.
        view(R.id.main_btn_menu).performClick();
        // No frames are drawn here: the slide goes on in computeScroll as the clock moves.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(view(R.id.drawer)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(view(R.id.drawer)));

        clickItem(menu, 4);
        // Item 4 opens the city dialog; choosing with 1 and 1 gives Moscow, which the map check
        // below also relies on.
        chooseCityIn(dialogWith(R.id.dl_country), 1, 1);
        assertEquals("Москва", UserLocation.getCity().name);

        clickItem(menu, 2);
        assertTrue(fragment("15") instanceof SpecialsFragment);
        clickItem(menu, 3);
        assertTrue(fragment("12") instanceof GMapFragment);
        // The map opens at the chosen city, so its latitude argument is Moscow's 55.7558 within
        // 1e-4.
        assertEquals(55.7558f, fragment("12").getArguments().getFloat("BUNDLE_LATITUDE"), 1e-4);

        clickItem(menu, 1);
        assertTrue(fragment("2") instanceof OrderListFragment);
        // My orders asks for authorization, so the dialog is cancelled before the next item is
        // tapped.
        cancelAuthorization();
        clickItem(menu, 5);
        assertTrue(fragment("3") instanceof SettingsFragment);
        // Settings also asks for authorization and is left the same way.
        cancelAuthorization();

        clickItem(menu, 6);
        // Feedback leaves the app through an ACTION_VIEW intent with a mailto: address.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:"));

        clickItem(menu, 7);
        // The last item, Exit, finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainGridOpensListsCallAndSearchAfterTheCity() {
        launch();
        clickItem(view(R.id.list_menu), 0);
        // Grid item 4 needs a city; with none set it shows the city dialog instead of the list, so
        // no fragment "4" exists yet.
        clickItem(view(R.id.main_grid), 4); // sauna, no city yet: the city dialog first
        assertNull(fragment("4"));
        chooseCityIn(dialogWith(R.id.dl_country), 1, 1);
        // Once the city is chosen the deferred list opens, carrying business type 4.
        assertEquals(4, fragment("4").getArguments().getInt("BUNDLE_BUSINESS_TYPE"));

        // Back pops to the main grid, and idle() lets the pop finish before the next tap.
        activity.onBackPressed();
        idle();
        clickItem(view(R.id.main_grid), 7); // taxi
        assertTrue(fragment("7") instanceof FServiceListFragment);
        // The taxi entry opens the instant-service list with business type -1 rather than its grid
        // position.
        assertEquals(-1, fragment("7").getArguments().getInt("BUNDLE_BUSINESS_TYPE"));

        activity.onBackPressed();
        idle();
        view(R.id.main_call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call button dials a fixed number straight away with ACTION_CALL.
        assertEquals("tel:+74957770000", call.getDataString());

        view(R.id.main_search).performClick();
        idle();
        assertTrue(fragment("16") instanceof SearchFragment);
    }

    @Test
    public void cityDialogFindsTheDeviceAndTheCurrencyFollowsTheCountry() {
        launch();
        ListView menu = view(R.id.list_menu);
        clickItem(menu, 4);
        Dialog dialog = dialogWith(R.id.dl_country);
        Spinner country = dialog.findViewById(R.id.dl_country);
        Spinner city = dialog.findViewById(R.id.dl_city);
        assertEquals(asList("Грузия", "Казахстан", "Россия"), adapterTexts((ListAdapter) country.getAdapter(), country));

        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // A GPS last-known fix at 55.79, 49.12 is what the dialog's neutral button reads.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location kazan = new Location(LocationManager.GPS_PROVIDER);
        kazan.setLatitude(55.79);
        kazan.setLongitude(49.12);
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, kazan);
        click(dialog, Dialog.BUTTON_NEUTRAL);
        // The found fix selects city id 3 in the city spinner, which may happen after the click
        // returns.
        waitFor("the found city", () -> ((City) city.getSelectedItem()).id == 3);
        click(dialog, Dialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // Only the positive button stores the choice: SK_CITY_ID becomes 3 and the currency that
        // of the country.
        assertEquals(3, prefs().getLong("SK_CITY_ID", -1));
        assertEquals("руб.", UserLocation.getCurrency());

        clickItem(menu, 4);
        // Choosing 22 and 221 switches the currency to лари, and 31 and 311 below to тг, so the
        // currency follows the country rather than staying as first set.
        chooseCityIn(dialogWith(R.id.dl_country), 22, 221);
        assertEquals("лари", UserLocation.getCurrency());
        clickItem(menu, 4);
        chooseCityIn(dialogWith(R.id.dl_country), 31, 311);
        assertEquals("тг", UserLocation.getCurrency());
    }

    @Test
    public void findMeWithoutAFixSaysSoAndLeavesNothingBehindWhenTheAppCloses() throws Exception {
        launch();
        clickItem(view(R.id.list_menu), 4);
        Dialog dialog = dialogWith(R.id.dl_country);
        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // GPS is on but no last-known fix is set, so the search finds nothing.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(dialog, Dialog.BUTTON_NEUTRAL);
        // The network provider coming on loads the country list again during the 5 s wait.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        String noFix = activity.getString(R.string.dialog_location_empty_location);
        // After the wait ends without a fix, the dialog reports it with this toast.
        waitFor("no fix", () -> noFix.equals(ShadowToast.getTextOfLatestToast()));

        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads go into this list instead of being lost, so the check
        // at the end can see them.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            // A second search is started and the activity destroyed while it waits.
            click(dialog, Dialog.BUTTON_NEUTRAL);
            controller.pause().stop().destroy();
            controller = null;
            // Six seconds outlast the 5 s wait, so the search ends after the activity is gone.
            Thread.sleep(6000);
            idle();
        } finally {
            // The previous handler is put back even if a step above throws, so later tests see the
            // usual behaviour.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means nothing failed when the search ended with no activity.
        assertEquals(asList(), uncaught);
    }

    @Test
    public void instantServiceListDialsTheTappedNumber() {
        launch();
        // The list needs a city, so one is set before the screen opens.
        chooseCity(1, 1);
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_BUSINESS_TYPE", -3);
        // Tag 7 with business type -3 opens the instant-service list directly.
        activity.openFragment(7, bundle);
        // The supplier returns null until the list exists and holds both services, so waitFor
        // keeps polling until then.
        ListView list = waitFor("the services", () -> {
            ListView l = activity.findViewById(R.id.fsl_list);
            return l != null && l.getAdapter().getCount() == 2 ? l : null;
        });
        // Each service shows two texts, its name and its number.
        assertEquals(asList("Справочная аэропорта", "+74951110006", "Справочная города", "+74951110005"),
                adapterTexts(list.getAdapter(), list));
        // The progress view is hidden once the list has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.fsl_progress).getVisibility());

        // Tapping the second service dials its own number, +74951110005, not the first one.
        clickItem(list, 1);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+74951110005", call.getDataString());
    }
}
