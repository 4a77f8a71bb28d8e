package com.belnonex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnonex.android.adapters.CityAdapter;
import com.belnonex.android.adapters.CountryAdapter;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.managers.UserLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import backend.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the backend stand-in and drives the app the way a user would, letting the main looper run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendStub backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start(Integer.getInteger("backend.port", 18089));
    }

    /** The chosen city is static in UserLocation and outlives the activity: each test starts without one. */
    @Before
    public void forgetCity() {
        ReflectionHelpers.setStaticField(UserLocation.class, "mCity", null);
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor("the country list", () -> !OrmHelperFactory.getHelper().getCountryDAO().getAll().isEmpty());
        waitFor("the group list", () -> ((android.widget.ListView) activity.findViewById(R.id.group_list)).getAdapter());
        return activity;
    }

    /** The app's preferences file, where the SK_* keys live. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.belnonex.android.shiraz", Context.MODE_PRIVATE);
    }

    /** Keeps the stand-in from answering (it serves under its own lock) for 10 s, or until the returned thread is interrupted. */
    protected static Thread holdBackend() throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (backend) {
                held.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    // released
                }
            }
        });
        holder.setDaemon(true);
        holder.start();
        held.await();
        return holder;
    }

    /** Lets the looper clock run past the screen change animations, so a screen left is gone. */
    protected static void pastAnimations() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The device loses its network: Connect reports ERROR_OFFLINE. */
    protected void goOffline() {
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, while background threads talk to the stand-in. */
    protected static <T> T waitFor(String what, Callable<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                T result = value.call();
                if (result != null && !Boolean.FALSE.equals(result)) {
                    return result;
                }
            } catch (Exception e) {
                // not yet
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
        return null;
    }

    protected <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** A shown dialog other than the given one. */
    protected static Dialog newDialog(final Dialog old) {
        return waitFor("a new dialog", () -> {
            Dialog d = latestDialog();
            return d != null && d != old && d.isShowing() ? d : null;
        });
    }

    protected static void clickItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
        idle();
    }

    /** Positions the list's children at least once so that child views exist, then returns the texts. */
    protected static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    protected static List<String> adapterTexts(ListAdapter adapter, ViewGroup parent) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.addAll(texts(adapter.getView(i, null, parent)));
        }
        return result;
    }

    /** The city dialog: picks the country and the city by their ids and saves. */
    protected void chooseCity(final long countryId, final long cityId) {
        Dialog old = latestDialog();
        UserLocation.setCity(null);
        chooseCityIn(newDialog(old), countryId, cityId);
    }

    protected static void chooseCityIn(final Dialog dialog, long countryId, long cityId) {
        final Spinner country = dialog.findViewById(R.id.dl_country);
        final Spinner city = dialog.findViewById(R.id.dl_city);
        final int countryPosition = waitFor("the country list", () -> {
            ((CountryAdapter) country.getAdapter()).refresh();
            int p = ((CountryAdapter) country.getAdapter()).getPositionById(countryId);
            return p >= 0 ? p : null;
        });
        country.setSelection(countryPosition);
        idle();
        country.getOnItemSelectedListener().onItemSelected(country, null, countryPosition, countryId);
        int cityPosition = ((CityAdapter) city.getAdapter()).getPositionById(cityId);
        city.setSelection(cityPosition);
        idle();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A shown dialog that holds the view, waited for. */
    protected static Dialog dialogWith(final int viewId) {
        return waitFor("a dialog with " + viewId, () -> {
            Dialog d = latestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
        });
    }

    protected static void click(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /**
     * Goes through authorization once its phone dialog shows: the phone (Russia, +7), the agreement
     * the first time, then the PIN the stand-in "sent by SMS". Returns the full phone.
     */
    protected String passAuthorization(String digits) {
        Dialog phone = dialogWith(R.id.dialog_auth_country);
        ((EditText) phone.findViewById(R.id.dialog_auth_input)).setText(digits);
        click(phone, Dialog.BUTTON_POSITIVE);
        Dialog next = waitFor("the agreement or the PIN dialog", () -> {
            Dialog d = latestDialog();
            return d != phone && d.isShowing() && !(d instanceof com.belnonex.android.components.CustomProgressDialog) ? d : null;
        });
        if (next.findViewById(R.id.dialog_auth_input) == null) {
            click(next, Dialog.BUTTON_POSITIVE);
        }
        String full = "+7" + digits;
        Dialog pin = waitFor("the PIN dialog", () -> {
            Dialog d = latestDialog();
            return d != phone && d.isShowing() && d.findViewById(R.id.dialog_auth_input) != null ? d : null;
        });
        ((EditText) pin.findViewById(R.id.dialog_auth_input)).setText(backend.pinFor(full));
        click(pin, Dialog.BUTTON_POSITIVE);
        waitFor("the authorization", () -> com.belnonex.android.managers.Authorizer.isAuthorized(activity));
        return full;
    }
}
