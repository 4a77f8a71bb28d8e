/*
 * Robolectric tests that drive booking at business 201 through the real screens: the service list,
 * the date picker, the employee and time spinners, saving, the authorization dialogs, the order
 * list and cancelling from the order details. bookAs changes the backend behind the app's back by
 * calling Connect as another customer, so what a screen has loaded can differ from what the server
 * accepts. Each test calls launch() first. Steps that depend on a server reply are polled with
 * waitFor and idle rather than asserted at once. goOffline and holdBackend make requests fail, or
 * hold their replies while the user leaves the screen.
 */
package com.belnonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnonex.android.components.CustomProgressDialog;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.fragments.OrderDetailsFragment;
import com.belnonex.android.managers.Authorizer;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.eclipsesource.json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends AppTestBase {

    /** A week from today, as the stand-in and the app write a day ("yyyy-M-dd"). */
    private static Calendar future() {
        // Each call builds a fresh Calendar, so a caller may shift it, as the second test does,
        // without touching other tests' days.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 7);
        return c;
    }

    private static String day(Calendar c) {
        // M gives the month with no leading zero and dd gives a two-digit day, so month 3 and day
        // 5 come out as yyyy-3-05. Callers add " HH:00:00" to this to build the orderedDateTime
        // values, and the last assertion of the first test compares the same form with the stored
        // startTime.
        return new SimpleDateFormat("yyyy-M-dd").format(c.getTime());
    }

    /** Another customer books a slot of beauty business 201 straight at the stand-in, through Connect. */
    private static void bookAs(String phone, long employee, long service, String when) {
        // The phone is sent first so that backend.pinFor(phone) has a PIN to return for the order
        // that follows.
        Connect.sendPhone(null, phone);
        // The keys masterId, orderedDateTime and serviceId carry the employee, the slot and the
        // service; the 2 passed with the order matches the business type that openBooking puts in
        // its bundle.
        JsonObject order = new JsonObject().add("masterId", employee).add("orderedDateTime", when).add("serviceId", service);
        Connect.sendOrder(null, order.toString(), 2, phone, backend.pinFor(phone));
    }

    private static List<String> items(Spinner spinner) {
        List<String> out = new ArrayList<>();
        SpinnerAdapter a = spinner.getAdapter();
        // A spinner with no adapter yet yields an empty list instead of failing, and
        // String.valueOf makes each item comparable with the expected texts.
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    /** Moscow, business 201, the booking of the «Стрижки» service at that list position, then the free times of that day. */
    private void openBooking(int position, long serviceId, Calendar when) {
        chooseCity(1, 1);
        Bundle business = new Bundle();
        business.putLong("BUNDLE_BUSINESS_ID", 201);
        business.putInt("BUNDLE_BUSINESS_TYPE", 2);
        // Screen 5 is the business screen; DeliveryTest reads the fragment tagged 5 as a
        // BusinessFragment.
        activity.openFragment(5, business);
        // The services fill in only after the business's data arrives, so the list is returned
        // only once it has at least one group.
        ExpandableListView services = waitFor("the services", () -> {
            ExpandableListView l = activity.findViewById(R.id.tab_service_list);
            return l.getExpandableListAdapter().getGroupCount() > 0 ? l : null;
        });
        // With group 0 expanded, flat position 0 is the group row and its children follow, so
        // position 1 is the first service and position 2 the second; the id passed is the
        // service's own id.
        services.expandGroup(0);
        services.performItemClick(null, position, serviceId);
        idle();

        Spinner service = waitFor("the booking screen", () -> activity.findViewById(R.id.order_service));
        Spinner times = view(R.id.order_schedule);
        // today's times first (a new date is taken only while no schedule request is under way)
        waitFor("today's times", () -> service.getChildCount() > 0 && times.getAdapter() != null && !latestDialog().isShowing());
        // The date dialog is opened only once today's times have loaded and no progress dialog is
        // showing, which the wait above ensures.
        view(R.id.order_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        // The adapter in place before the new date is kept, so the wait below can tell when it has
        // been replaced by the chosen day's times.
        SpinnerAdapter today = times.getAdapter();
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming a date has to show a CustomProgressDialog while that day's schedule loads.
        Dialog loading = latestDialog();
        assertTrue(loading instanceof CustomProgressDialog);
        waitFor("the free times", () -> times.getAdapter() != today && !loading.isShowing());
    }

    /**
     * Sets the selection, runs the main looper, and then calls the spinner's listener itself,
     * passing the position as both position and id, so the screen's reaction to the choice has run
     * before the caller asserts.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void bookingPicksServiceDateEmployeeAndTimeAndRefreshesABusySlot() throws Exception {
        launch();
        Calendar when = future();
        openBooking(2, 20102, when); // «Стрижки», second service: «Мужская стрижка»
        Spinner service = view(R.id.order_service);
        Spinner employee = view(R.id.order_employee);
        Spinner times = view(R.id.order_schedule);
        assertEquals("Мужская стрижка - 900 " + activity.getString(R.string.russia_currency), service.getSelectedItem());
        // The count of free times before the competing booking; the refreshed list is recognised
        // by being exactly one shorter.
        int free = items(times).size();
        assertEquals(List.of("Анна"), items(employee));
        assertEquals("10:00", times.getSelectedItem());

        // Same employee (2011), same service and same time as the screen's current selection, so
        // the app's own order clashes.
        bookAs("+79003330002", 2011, 20102, day(when) + " 10:00:00");
        view(R.id.order_btn_save).performClick();
        // The first save asks for authorization, passed here with a different phone from the
        // competing booking.
        passAuthorization("9003330001");
        waitFor("the refreshed times", () -> items(times).size() == free - 1);
        assertEquals(activity.getString(R.string.notification_order_is_busy), ShadowToast.getTextOfLatestToast());
        assertFalse(items(times).contains("10:00"));

        // After the refresh the selected time is the first one left, 11:00, which the details
        // below must show.
        view(R.id.order_btn_save).performClick();
        // The order details screen is found by the fragment tag "8".
        waitFor("the order details", () -> activity.getSupportFragmentManager().findFragmentByTag("8") instanceof OrderDetailsFragment);
        idle();
        String details = ((TextView) view(R.id.order_details_label)).getText().toString();
        assertTrue(details, details.contains("Мужская стрижка") && details.contains("Анна") && details.contains("11:00"));
        // The local order table must hold exactly the booked slot in the same "yyyy-M-dd HH:00:00"
        // form used to send it.
        assertEquals(day(when) + " 11:00:00", OrmHelperFactory.getHelper().getOrderDAO().getAll().get(0).startTime);
    }

    @Test
    public void anEmployeeWithoutFreeTimesCannotBeBookedAndAFailedOrderClosesItsProgress() {
        launch();
        Calendar when = future();
        // The booked day is moved two days further, to nine days ahead.
        when.add(Calendar.DATE, 2);
        // Nine bookings, one for each hour from 10 through 18, leave employee 2013 with no free
        // time that day.
        for (int hour = 10; hour < 19; hour++) bookAs("+79003330004", 2013, 20101, day(when) + " " + hour + ":00:00");
        openBooking(1, 20101, when); // «Женская стрижка»: Анна, and Ольга with no free time left
        Spinner employee = view(R.id.order_employee);
        View save = view(R.id.order_btn_save);
        assertEquals(List.of("Анна", "Ольга"), items(employee));
        assertTrue(save.isEnabled());
        // Choosing the employee who has no free times has to disable the save button; choosing the
        // first one again re-enables it.
        select(employee, 1);
        assertFalse(save.isEnabled());

        select(employee, 0);
        // With the authorized flag already set, saving goes straight to sending, so the progress
        // dialog that follows belongs to the order request.
        prefs().edit().putBoolean("SK_AUTORIZED", true).commit();
        goOffline();
        save.performClick();
        Dialog sending = latestDialog();
        assertTrue(sending instanceof CustomProgressDialog);
        // Offline, the order request fails with code -2; its progress dialog must be closed by the
        // time the error toast shows.
        waitFor("the error", () -> ShadowToast.showedToast("Ошибка соединения (код -2)"));
        assertFalse(sending.isShowing());
    }

    @Test
    public void authorizationOfAnExistingUserRefusesMistakesResendsThePinAndTakesItFromAPush() throws Exception {
        launch();
        String full = "+79003330002";
        // An order placed for this phone makes it a known customer, so the PIN dialog below shows
        // the pin2 label and the resend link.
        bookAs(full, 2013, 20103, day(future()) + " 15:00:00"); // makes the customer an existing one
        ListView menu = view(R.id.list_menu);
        menu.performItemClick(null, 1, menu.getAdapter().getItemId(1)); // «Мои заказы»
        Dialog phone = dialogWith(R.id.dialog_auth_country);
        EditText input = phone.findViewById(R.id.dialog_auth_input);
        // Five digits are refused as an invalid phone, and the phone dialog stays open for another
        // try.
        input.setText("12345");
        click(phone, Dialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.notification_invalid_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.isShowing());
        // Spaces and a dash are accepted in the phone number.
        input.setText("900 333-00-02");
        click(phone, Dialog.BUTTON_POSITIVE);
        click(newDialog(phone), Dialog.BUTTON_POSITIVE); // the agreement

        Dialog pin = dialogWith(R.id.dialog_auth_repin);
        assertEquals(activity.getString(R.string.dialog_auth_label_pin2), ((TextView) pin.findViewById(R.id.dialog_auth_label)).getText().toString());
        TextView repin = pin.findViewById(R.id.dialog_auth_repin);
        assertEquals(View.VISIBLE, repin.getVisibility());
        // The PIN before resending; the wait below is over once the backend holds a different one.
        String old = backend.pinFor(full);
        repin.performClick();
        assertFalse(repin.isEnabled());
        waitFor("a new PIN", () -> !old.equals(backend.pinFor(full)));
        waitFor("the countdown", () -> repin.getText().toString().matches("Повторная отправка через \\d+ с"));
        ((EditText) pin.findViewById(R.id.dialog_auth_input)).setText(old);
        click(pin, Dialog.BUTTON_POSITIVE);
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().equals("Ошибка соединения (код 403)"));
        assertFalse(pin.isShowing());
        assertFalse(Authorizer.isAuthorized(activity));

        // Going to the main screen and back to the orders starts authorization over with a new
        // phone dialog.
        menu.performItemClick(null, 0, menu.getAdapter().getItemId(0)); // main, then the order list again
        idle();
        menu.performItemClick(null, 1, menu.getAdapter().getItemId(1));
        phone = dialogWith(R.id.dialog_auth_country);
        ((EditText) phone.findViewById(R.id.dialog_auth_input)).setText("9003330002");
        click(phone, Dialog.BUTTON_POSITIVE);
        pin = dialogWith(R.id.dialog_auth_repin);
        // A push broadcast carrying the PIN as BUNDLE_MESSAGE has to fill the open PIN dialog's
        // input.
        activity.sendBroadcast(new Intent("IA_PUSH_MESSAGE").putExtra("BUNDLE_MESSAGE", backend.pinFor(full)));
        idle();
        assertEquals(backend.pinFor(full), ((EditText) pin.findViewById(R.id.dialog_auth_input)).getText().toString());
        click(pin, Dialog.BUTTON_POSITIVE);
        waitFor("the authorization", () -> Authorizer.isAuthorized(activity));
        // The phone typed as ten digits is stored in the full "+7" form.
        assertEquals(full, prefs().getString("SK_PHONE", null));
    }

    @Test
    public void orderListFetchesTheUnknownBusinessAndAnOrderIsCancelledFromItsDetails() throws Exception {
        launch();
        chooseCity(1, 1);
        String full = "+79003330003";
        bookAs(full, 2011, 20101, day(future()) + " 12:00:00");
        // Business 201 is not in the local database yet, so loading the order list has to fetch it
        // before the row can show its name.
        assertFalse(OrmHelperFactory.getHelper().getBusinessDAO().idExists(201L));
        ListView menu = view(R.id.list_menu);
        menu.performItemClick(null, 1, menu.getAdapter().getItemId(1)); // «Мои заказы»
        passAuthorization("9003330003");
        ListView list = view(R.id.order_list_list);
        waitFor("the business of the order", () -> OrmHelperFactory.getHelper().getBusinessDAO().idExists(201L)
                && adapterTexts(list.getAdapter(), list).contains("Салон красоты «Лотос»: Стрижки - Женская стрижка"));

        clickItem(list, 0);
        String details = ((TextView) view(R.id.order_details_label)).getText().toString();
        assertTrue(details, details.contains("Стрижки - Женская стрижка") && details.contains("Анна") && details.contains("1500 руб."));
        // Cancelling has to empty the local order table and return to the order list, which then
        // shows its empty view.
        view(R.id.order_detail_btn_cancellation).performClick();
        waitFor("the order list again", () -> activity.findViewById(R.id.order_list_empty).getVisibility() == View.VISIBLE);
        assertTrue(OrmHelperFactory.getHelper().getOrderDAO().getAll().isEmpty());
        final String[] orders = new String[1]; // what the stand-in still holds for the customer
        // The order list is asked for directly through Connect; the parser stores the raw reply,
        // or "error " plus the code.
        Connect.loadOrderList(new IResponseParser() {
            @Override public void parse(Object response, String url) { orders[0] = (String) response; }
            @Override public void error(int code) { orders[0] = "error " + code; }
        }, full, backend.pinFor(full));
        // "[]" means the backend holds no order for this customer after the cancellation.
        assertEquals("[]", orders[0]);
    }

    @Test
    public void leavingTheOrderDetailsBeforeTheCancellationIsAnsweredIsSafe() throws Exception {
        launch();
        String full = "+79003330005";
        bookAs(full, 2012, 20103, day(future()) + " 16:00:00");
        // Storing the authorized flag, phone and PIN skips the authorization dialogs, so the menu
        // leads straight to the order list.
        prefs().edit().putBoolean("SK_AUTORIZED", true).putString("SK_PHONE", full).putString("SK_PIN", backend.pinFor(full)).commit();
        clickItem(view(R.id.list_menu), 1); // «Мои заказы»
        ListView list = view(R.id.order_list_list);
        waitFor("the order", () -> list.getAdapter().getCount() == 1);
        clickItem(list, 0);
        // holdBackend holds the backend's replies until the returned thread is interrupted, so the
        // cancellation is still pending when the details screen is left.
        Thread held = holdBackend();
        view(R.id.order_detail_btn_cancellation).performClick();
        activity.onBackPressed();
        pastAnimations();
        held.interrupt();
        // The cancellation must still reach the local database once the reply is released after
        // the screen is gone.
        waitFor("the cancellation", () -> OrmHelperFactory.getHelper().getOrderDAO().getAll().isEmpty());
        // The pause and the idle let any late callbacks run on the main thread; the test fails if
        // one of them throws.
        Thread.sleep(200);
        idle();
    }

    @Test
    public void aFailedOrderListLoadShowsTheEmptyList() {
        // The flag is set before launch, so the app starts authorized and opening the order list
        // sends its request without any dialog.
        prefs().edit().putBoolean("SK_AUTORIZED", true).commit();
        launch();
        goOffline();
        clickItem(view(R.id.list_menu), 1); // «Мои заказы»
        waitFor("the empty list", () -> activity.findViewById(R.id.order_list_empty).getVisibility() == View.VISIBLE);
        // After the failed load the progress view is gone and only the empty view shows.
        assertEquals(View.GONE, activity.findViewById(R.id.order_list_progress).getVisibility());
    }
}
