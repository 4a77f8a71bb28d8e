/*
 * Robolectric tests of the business lists, the business screen with its tabs, the photo gallery
 * and the city map, with each screen read back as text through AppTestBase helpers. shown waits
 * for a fragment of a given class in the fragment box, rows waits for a list until an expected
 * last row appears, and openBusiness and openTab move between screens. Content that arrives from
 * the backend is polled with waitFor, never asserted right after a click.
 */
package com.belnonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnonex.android.components.CirclePageIndicator;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.fragments.BusinessFragment;
import com.belnonex.android.fragments.BusinessListFragment;
import com.belnonex.android.fragments.GMapFragment;
import com.belnonex.android.fragments.GalleryFragment;
import com.belnonex.android.fragments.RestMenuFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BusinessTest extends AppTestBase {

    /** The screen now shown in the fragment box, waited for. */
    private <T extends Fragment> T shown(final Class<T> type) {
        // Class.cast returns null for a null argument, so while the fragment box is empty waitFor
        // keeps polling; the result is the fragment cast to the requested type.
        return waitFor(type.getSimpleName(), () ->
                type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_box)));
    }

    /**
     * The rows are returned only once the expected text is among them, and null before that, so a
     * list that is still filling keeps the wait going.
     */
    private List<String> rows(final ListView list, final String last) {
        return waitFor(last, () -> {
            List<String> t = adapterTexts(list.getAdapter(), list);
            return t.contains(last) ? t : null;
        });
    }

    private void openBusiness(long id, int type) {
        Bundle bundle = new Bundle();
        bundle.putLong("BUNDLE_BUSINESS_ID", id);
        bundle.putInt("BUNDLE_BUSINESS_TYPE", type);
        // Screen 5 with a business id and type opens the business screen; its main panel becoming
        // visible marks the business data as loaded.
        activity.openFragment(5, bundle);
        waitFor("the business", () -> activity.findViewById(R.id.b_main_panel).getVisibility() == View.VISIBLE);
    }

    private void openTab(int index) {
        ((TabHost) view(R.id.tab_host)).getTabWidget().getChildTabViewAt(index).performClick();
        idle();
    }

    @Test
    public void listShowsOnlineAndOfflineSectionsAndTheDeliveryListOnlyDeliveringRestaurants() {
        launch();
        chooseCity(1, 1);
        clickItem(view(R.id.list_menu), 0);
        clickItem(view(R.id.main_grid), 4);
        shown(BusinessListFragment.class);
        // The businesses with online booking are listed first, then those without; each section
        // heading, name, address and "Акция" row shows as its own text in this order.
        assertEquals(Arrays.asList("Онлайн-запись", "Сауна «Кедр»", "ул. Профсоюзная, 7",
                "Без онлайн-записи", "Баня на Пресне", "Пресненский вал, 3", "Акция"),
                rows(view(R.id.bl_list), "Пресненский вал, 3"));

        shadowOf(activity).clickMenuItem(R.id.bl_ab_map);
        // The map has to show a marker for each listed business, compared as a set so marker order
        // does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Сауна «Кедр»", "Баня на Пресне")),
                new HashSet<>(texts(shown(GMapFragment.class).getView())));

        // Two back presses leave the map and the list; grid position 0 then opens the delivery
        // list, which holds only the two restaurants that deliver.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        clickItem(view(R.id.main_grid), 0);
        ListView delivery = view(R.id.bl_list);
        assertEquals(Arrays.asList("Киссатэн на Тверской", "ул. Тверская, 18", "Акция", "Киссатэн на Арбате", "ул. Арбат, 20"),
                rows(delivery, "ул. Арбат, 20"));

        clickItem(delivery, 0);
        shown(BusinessFragment.class);
        waitFor("the business title", () -> "Киссатэн на Тверской".equals(activity.getActionBar().getTitle()));
        // The basket action with nothing in the basket only shows the "Корзина пуста" toast.
        shadowOf(activity).clickMenuItem(R.id.bl_ab_shop_basket);
        assertEquals("Корзина пуста", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void businessScreenShowsInfoLinksServicesNewsLogoGalleryAndItsMap() throws Exception {
        launch();
        chooseCity(1, 1);
        openBusiness(201, 2);
        assertEquals("ул. Тверская, 12", ((TextView) view(R.id.tab_info_address)).getText().toString());
        assertEquals("+74951230201", ((TextView) view(R.id.tab_info_phone)).getText().toString());
        assertEquals("10:00 - 19:00", ((TextView) view(R.id.tab_info_work_time)).getText().toString());
        assertEquals("http://lotos.example", ((TextView) view(R.id.tab_info_homepage)).getText().toString());
        // With no Facebook link the button is hidden, while the VK button starts an activity for
        // the VK address.
        assertEquals(View.GONE, view(R.id.tab_info_btn_fb).getVisibility());
        view(R.id.tab_info_btn_vk).performClick();
        assertEquals(Uri.parse("http://vk.com/lotos_example"), shadowOf(activity).getNextStartedActivity().getData());

        openTab(1);
        ExpandableListView services = view(R.id.tab_service_list);
        waitFor("the services", () -> services.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter adapter = services.getExpandableListAdapter();
        assertEquals(Arrays.asList("Стрижки"), texts(adapter.getGroupView(0, false, null, services)));
        assertEquals(Arrays.asList("Маникюр"), texts(adapter.getGroupView(1, false, null, services)));
        assertEquals(Arrays.asList("Женская стрижка - 1500 руб."), texts(adapter.getChildView(0, 0, false, null, services)));
        // Loading the services also stores the business's three employees in the local database.
        assertEquals(3, OrmHelperFactory.getHelper().getEmployeeDAO().queryForEq("business_id", 201L).size());

        openTab(2);
        ListView news = view(R.id.tab_news_list);
        waitFor("the news", () -> news.getAdapter().getCount() == 1);
        clickItem(news, 0);
        Dialog special = dialogWith(R.id.sid_title);
        assertEquals("Скидка 20% на стрижки", ((TextView) special.findViewById(R.id.sid_title)).getText().toString());
        // The special's dialog shows the business type with a leading slash.
        assertEquals("/Салоны красоты", ((TextView) special.findViewById(R.id.sid_b_type)).getText().toString());
        special.dismiss();

        // The logo is stored in its own table keyed by its URL before the header shows it as a
        // bitmap; the gallery pager shows three photos.
        String logoUrl = OrmHelperFactory.getHelper().getBusinessDAO().queryForId(201L).logoUrl;
        waitFor("the stored logo", () -> OrmHelperFactory.getHelper().getLogoDAO().queryForId(logoUrl));
        waitFor("the logo shown", () -> ((ImageView) view(R.id.b_logo)).getDrawable() instanceof BitmapDrawable);
        waitFor("the photos", () -> ((ViewPager) view(R.id.b_gallery)).getAdapter().getCount() == 3);

        shadowOf(activity).clickMenuItem(R.id.bl_ab_map);
        // The map opened from a business shows only that business's marker.
        assertEquals(Arrays.asList("Салон красоты «Лотос»"), texts(shown(GMapFragment.class).getView()));
    }

    @Test
    public void galleryTapOpensTheFullScreenGalleryAndPagingMovesItsIndicator() throws Exception {
        launch();
        chooseCity(1, 1);
        openBusiness(501, 5);
        ViewPager small = view(R.id.b_gallery);
        waitFor("the photos", () -> small.getAdapter().getCount() == 3);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, which opens the full-screen
        // gallery.
        small.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        small.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        idle();

        View gallery = shown(GalleryFragment.class).getView();
        ViewPager pager = gallery.findViewById(R.id.gallery_slider);
        CirclePageIndicator indicator = gallery.findViewById(R.id.gallery_indicator);
        assertEquals(3, pager.getAdapter().getCount());
        // The indicator's current page is private, so it is read through reflection.
        java.lang.reflect.Field page = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        page.setAccessible(true);
        assertEquals(0, page.getInt(indicator));

        // Advancing the main looper by 4100 ms has to turn the slider to page 1 without any touch,
        // and the indicator has to follow it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, page.getInt(indicator));
    }

    @Test
    public void mapOfTheCityShowsEveryBusinessAndAMarkerOpensItWithItsType() {
        launch();
        chooseCity(1, 1);
        clickItem(view(R.id.list_menu), 3);
        GMapFragment map = shown(GMapFragment.class);
        // The markers are read once all 13 are present.
        List<String> markers = waitFor("13 markers", () -> texts(map.getView()).size() == 13 ? texts(map.getView()) : null);
        assertTrue(markers.containsAll(Arrays.asList("Сауна «Кедр»", "Пельменная №1", "СТО на Варшавке")));

        // The marker labels are the first child of the map view; the click relies on texts listing
        // them in the same order as that group's children.
        ViewGroup labels = (ViewGroup) ((ViewGroup) map.getView()).getChildAt(0);
        labels.getChildAt(markers.indexOf("Магазин «Чайный лист»")).performClick();
        idle();
        shown(BusinessFragment.class);
        waitFor("the store", () -> "Магазин «Чайный лист»".equals(activity.getActionBar().getTitle()));

        openTab(1);
        ExpandableListView goods = view(R.id.tab_service_list);
        waitFor("the goods", () -> goods.getExpandableListAdapter().getGroupCount() == 2);
        // In a store, tapping a goods group opens the menu screen titled with that group's name,
        // and the delivery tabs stay hidden.
        clickItem(goods, 0);
        shown(RestMenuFragment.class);
        assertEquals("Чай", activity.getActionBar().getTitle());
        assertEquals(View.GONE, view(R.id.mn_tabs).getVisibility());
    }
}
