/*
 * Robolectric tests of a restaurant's menu with its delivery tabs, the shop basket, the delivery
 * order form, the question asked when leaving with a full basket, and the specials list.
 * ShopBasket holds its contents in static state, so every test clears it afterwards. Screens are
 * found by numeric fragment tags: 13 is the menu, 14 the basket, 5 the business and 15 the
 * specials. orders reads what the backend stored by requesting the order list over HTTP, with the
 * customer's phone and PIN as credentials.
 */
package com.belnonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnonex.android.db.tables.Category;
import com.belnonex.android.fragments.BusinessFragment;
import com.belnonex.android.fragments.RestMenuFragment;
import com.belnonex.android.managers.ShopBasket;
import com.belnonex.android.net.Connect;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeliveryTest extends AppTestBase {

    /**
     * The basket is static and outlives the activity, so without this an item from one test would
     * be in the next test's basket.
     */
    @After
    public void emptyBasket() {
        ShopBasket.clear();
    }

    /**
     * The fragment must be resumed, not only added, so its views exist when the caller looks them
     * up.
     */
    private Fragment shown(int type) {
        return waitFor("screen " + type, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(type));
            return f != null && f.isResumed() ? f : null;
        });
    }

    /** Launch, Москва, the group's first business (501), a tap on the menu category of that name. */
    private ListView openMenu(String category) {
        launch();
        chooseCity(1, 1);
        // The first entry of the group list opens business 501, whose services tab lists the menu
        // categories.
        clickItem(view(R.id.group_list), 0);
        ExpandableListView services = waitFor("the menu categories", () -> {
            ExpandableListView l = activity.findViewById(R.id.tab_service_list);
            return l.getExpandableListAdapter().getGroupCount() > 0 ? l : null;
        });
        ExpandableListAdapter a = services.getExpandableListAdapter();
        int g = 0;
        while (!((Category) a.getGroup(g)).name.equals(category)) g++;
        // The group index is turned into a flat list position for the click; the group index is
        // passed as the id.
        services.performItemClick(null, services.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
        shown(13);
        return view(R.id.mn_list);
    }

    /** The row the menu or basket list shows for the item, with its buttons. */
    private static View row(ListView list, String title) {
        // Each row is built fresh from the adapter, so its buttons carry the adapter's listeners
        // and a click changes the basket as a click on the screen would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (texts(v).contains(title)) return v;
        }
        // A title that is in no row fails the test here.
        throw new AssertionError("no row " + title);
    }

    private static String label(View row) {
        // The blue button's label shows how many of the item are in the basket.
        return ((TextView) row.findViewById(R.id.sb_blue_btn_label)).getText().toString();
    }

    @Test
    public void menuTabsAndButtonsFillTheBasket() {
        ListView list = openMenu("Десерты");
        TabHost tabs = view(R.id.mn_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The menu opens on the delivery tab, which lists only items that can be delivered, so
        // Чизкейк shows and Тирамису does not.
        assertEquals("delivery", tabs.getCurrentTabTag());
        List<String> shown = adapterTexts(list.getAdapter(), list);
        assertTrue(shown.contains("Чизкейк"));
        assertFalse(shown.contains("Тирамису"));

        View cake = row(list, "Чизкейк");
        assertEquals(View.VISIBLE, cake.findViewById(R.id.mni_shop_btn).getVisibility());
        // The orange button adds one, two pluses bring that to 3 and one minus back to 2; once the
        // item is in the basket the orange button is hidden.
        cake.findViewById(R.id.sb_orange_btn).performClick();
        cake.findViewById(R.id.sb_blue_btn_plas).performClick();
        cake.findViewById(R.id.sb_blue_btn_plas).performClick();
        cake.findViewById(R.id.sb_blue_btn_mines).performClick();
        assertEquals("2", label(cake));
        assertEquals(View.INVISIBLE, cake.findViewById(R.id.sb_orange_btn).getVisibility());

        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        idle();
        assertEquals("all", tabs.getCurrentTabTag());
        // The "all" tab also lists items that cannot be delivered, without a basket button.
        assertEquals(View.GONE, row(list, "Тирамису").findViewById(R.id.mni_shop_btn).getVisibility());
        // Two of item 50104 give a total of 700, so each costs 350.
        assertEquals(2, ShopBasket.getItemCount(50104));
        assertEquals(700, ShopBasket.getTotal());
    }

    @Test
    public void basketShowsTheTotalAndSendsTheOrder() throws Exception {
        ListView menu = openMenu("Кофе");
        row(menu, "Раф").findViewById(R.id.sb_orange_btn).performClick();
        shadowOf(activity).clickMenuItem(R.id.bl_ab_shop_basket);
        shown(14);
        // Clearing the basket returns to the menu with no items left.
        view(R.id.delivery_btn_clear).performClick();
        shown(13);
        assertEquals(0, ShopBasket.getDeliveryItemsCount());

        menu = view(R.id.mn_list);
        row(menu, "Эспрессо").findViewById(R.id.sb_orange_btn).performClick();
        View latte = row(menu, "Капучино");
        latte.findViewById(R.id.sb_orange_btn).performClick();
        latte.findViewById(R.id.sb_blue_btn_plas).performClick();
        shadowOf(activity).clickMenuItem(R.id.bl_ab_shop_basket);
        shown(14);

        ListView list = view(R.id.delivery_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2", label(row(list, "Капучино")));
        TextView total = view(R.id.delivery_in_total);
        // One espresso and two cappuccinos make two rows and a total of 650.
        assertEquals("Итого: 650 руб.", total.getText().toString());

        view(R.id.delivery_btn_send).performClick();
        // passAuthorization returns the full phone, which orders uses to read what the backend
        // stored.
        String phone = passAuthorization("9004440001");
        Dialog form = dialogWith(R.id.dialog_df_street);
        ((EditText) form.findViewById(R.id.dialog_df_name)).setText("Анна");
        ((EditText) form.findViewById(R.id.dialog_df_street)).setText("Тверская");
        // Without a house number the order is refused with a toast, and the form has to be opened
        // again with the send button.
        click(form, Dialog.BUTTON_POSITIVE);
        assertEquals("Заполните имя, улицу и дом", ShadowToast.getTextOfLatestToast());

        view(R.id.delivery_btn_send).performClick();
        form = newDialog(form);
        ((EditText) form.findViewById(R.id.dialog_df_name)).setText("Анна");
        ((EditText) form.findViewById(R.id.dialog_df_street)).setText("Тверская");
        ((EditText) form.findViewById(R.id.dialog_df_house)).setText("7");
        click(form, Dialog.BUTTON_POSITIVE);
        waitFor("the order", () -> "Заказ оформлен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ShopBasket.getDeliveryItemsCount());

        // The backend's first order for this phone must carry business 501, the 650 total and
        // house "7" as the building.
        JsonObject order = orders(phone).get(0).asObject();
        assertEquals(501, order.get("business_id").asLong());
        assertEquals(650, order.get("cost").asInt());
        assertEquals("7", order.get("address").asObject().get("building").asString());
    }

    @Test
    public void leavingTheBasketBeforeTheOrderIsAnsweredIsSafe() throws Exception {
        ListView menu = openMenu("Кофе");
        row(menu, "Раф").findViewById(R.id.sb_orange_btn).performClick();
        shadowOf(activity).clickMenuItem(R.id.bl_ab_shop_basket);
        shown(14);
        String phone = "+79004440002";
        // The phone is sent first so the backend has a PIN for it, and the stored credentials let
        // the send button go straight to the address form.
        Connect.sendPhone(null, phone);
        prefs().edit().putBoolean("SK_AUTORIZED", true).putString("SK_PHONE", phone).putString("SK_PIN", backend.pinFor(phone)).commit();
        view(R.id.delivery_btn_send).performClick();
        Dialog form = dialogWith(R.id.dialog_df_street);
        ((EditText) form.findViewById(R.id.dialog_df_name)).setText("Анна");
        ((EditText) form.findViewById(R.id.dialog_df_street)).setText("Тверская");
        ((EditText) form.findViewById(R.id.dialog_df_house)).setText("7");
        // Replies are held from here until the interrupt, so the basket screen is left while the
        // order is still unanswered.
        Thread held = holdBackend();
        click(form, Dialog.BUTTON_POSITIVE);
        activity.onBackPressed();
        pastAnimations();
        held.interrupt();
        // The basket must still be emptied once the reply comes, after the screen is gone; the
        // pause and idle let late callbacks run, and the backend must hold exactly one order.
        waitFor("the order", () -> ShopBasket.getDeliveryItemsCount() == 0);
        Thread.sleep(200);
        idle();
        assertEquals(1, orders(phone).size());
    }

    /** GET core/orders_list on the stand-in, as the customer. */
    private JsonArray orders(String phone) throws Exception {
        // The PIN is taken from the app's stored preferences, with an empty string if none is
        // stored.
        String pin = prefs().getString("SK_PIN", "");
        HttpURLConnection c = (HttpURLConnection) new URL("http://core.backend.example:" + backend.port + "/orders_list").openConnection();
        // Basic authorization encodes "phone:pin" in UTF-8 and then Base64.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((phone + ":" + pin).getBytes(StandardCharsets.UTF_8)));
        for (String h : new String[]{"app-version", "client-type", "uuid", "control-hash", "secret-token"}) c.setRequestProperty(h, "test");
        try (InputStream in = c.getInputStream()) {
            // The reply body is read whole and parsed as a JSON array of orders.
            return Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).asArray();
        }
    }

    @Test
    public void leavingWithAFullBasketAsks() {
        ListView menu = openMenu("Кофе");
        row(menu, "Раф").findViewById(R.id.sb_orange_btn).performClick();

        // Leaving for the main screen with an item in the basket has to ask first; the positive
        // button opens the basket instead of leaving.
        clickItem(view(R.id.list_menu), 0);
        Dialog ask = waitFor("the basket question", () -> latestDialog().isShowing() ? latestDialog() : null);
        press(ask, Dialog.BUTTON_POSITIVE);
        shown(14);
        ListView basket = view(R.id.delivery_list);
        assertTrue(adapterTexts(basket.getAdapter(), basket).contains("Раф"));

        // Going back from the basket passes the menu and then the business; going back from the
        // business asks again.
        activity.onBackPressed();
        shown(13);
        activity.onBackPressed();
        shown(5);
        activity.onBackPressed();
        ask = newDialog(ask);
        // The neutral answer stays on the business screen and keeps the basket.
        press(ask, Dialog.BUTTON_NEUTRAL);
        shown(5);
        assertEquals(1, ShopBasket.getDeliveryItemsCount());

        activity.onBackPressed();
        // The negative answer leaves to the screen tagged 100 and empties the basket.
        press(newDialog(ask), Dialog.BUTTON_NEGATIVE);
        shown(100);
        assertEquals(0, ShopBasket.getDeliveryItemsCount());
    }

    /**
     * The button is reached through AlertDialog, then the looper runs so the click's effects have
     * happened when the caller asserts.
     */
    private static void press(Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    @Test
    public void specialsOpenTheirBusiness() {
        launch();
        chooseCity(1, 1);
        clickItem(view(R.id.list_menu), 2);
        shown(15);
        ListView list = view(R.id.specials_list);
        // At least three specials are waited for before the texts are read.
        waitFor("the specials", () -> list.getAdapter().getCount() >= 3);
        List<String> shown = adapterTexts(list.getAdapter(), list);
        assertTrue(shown.contains("Второй капучино в подарок"));
        assertTrue(shown.contains("Пиала в подарок"));

        int pos = 0;
        while (!texts(list.getAdapter().getView(pos, null, list)).contains("Пиала в подарок")) pos++;
        list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
        Dialog special = dialogWith(R.id.sid_btn_open);
        assertEquals("Магазин «Чайный лист»", ((TextView) special.findViewById(R.id.sid_b_name)).getText().toString());
        assertEquals("Пиала в подарок", ((TextView) special.findViewById(R.id.sid_title)).getText().toString());
        // The open button has to show business 701 and close the special's dialog.
        special.findViewById(R.id.sid_btn_open).performClick();
        BusinessFragment business = (BusinessFragment) shown(5);
        assertEquals(701, business.getArguments().getLong("BUNDLE_BUSINESS_ID"));
        assertFalse(special.isShowing());
    }

    @Test
    public void specialsThatFailToLoadShowTheEmptyListOrNothingOnceLeft() throws Exception {
        launch();
        chooseCity(1, 1);
        goOffline();
        clickItem(view(R.id.list_menu), 2);
        // Offline, the specials list ends with its empty view shown and its progress view gone.
        waitFor("the empty list", () -> activity.findViewById(R.id.specials_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.specials_progress).getVisibility());

        // Specials are opened a second time, and the activity is destroyed while that load is
        // still waiting for its error.
        activity.openFragment(1, null);
        pastAnimations();
        activity.openFragment(15, null);
        activity.getSupportFragmentManager().executePendingTransactions(); // the load has started
        controller.pause().stop().destroy(); // the user leaves the app before its error comes
        controller = null;
        // The pause and idle let the error arrive after the activity is gone; the test fails if
        // handling it throws.
        Thread.sleep(200);
        idle();
    }
}
