/*
 * Shows one business's details screen. It reads the business from the local database by the id in
 * its arguments, or downloads it when absent. It then builds an info/services/news tab host, a
 * logo header, an auto-sliding photo gallery and an options menu. Each Connect request runs on its
 * own daemon thread and hands its response to an inner IResponseParser, which stores the parsed
 * data and posts view work back through mUIHandler. mBundle carries the state that must survive
 * recreation (selected tab, pending news id), and init() may only run once mBusiness is set.
 */
package com.belnonex.android.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.GalleryAdapter;
import com.belnonex.android.adapters.NewsAdapter;
import com.belnonex.android.adapters.ServiceAdapter;
import com.belnonex.android.components.CirclePageIndicator;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.db.tables.Category;
import com.belnonex.android.db.tables.City;
import com.belnonex.android.db.tables.Logo;
import com.belnonex.android.db.tables.News;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.ShopBasket;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.utils.BitmapUtils;
import com.belnonex.android.utils.DateUtils;
import com.belnonex.android.utils.ParserUtils;
import com.belnonex.android.utils.PhoneUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.sql.SQLException;
import java.util.Date;

/**
 * Registers itself as the listener for tabs, list clicks, group expansion, button clicks and
 * gallery touches, so the callbacks below dispatch by view id or by business type.
 */
public class BusinessFragment extends BaseFragment implements
        TabHost.OnTabChangeListener,
        ExpandableListView.OnChildClickListener,
        View.OnClickListener,
        ExpandableListView.OnGroupExpandListener,
        View.OnTouchListener,
        AdapterView.OnItemClickListener,
        ExpandableListView.OnGroupClickListener {

    private static final String WEB_PREF = "http://";

    /**
     * Private copy of the arguments or saved state; the selected tab and the pending news id are
     * written here and copied out again in onSaveInstanceState.
     */
    private Bundle mBundle;

    /**
     * Null until it is read from the database or parsed by BusinessParser, which assigns it on a
     * worker thread before posting init().
     */
    private Business mBusiness;

    /**
     * Created on the UI thread in onCreateView, so every parser posts its view updates through it.
     */
    private Handler mUIHandler;

    private DisplayImageOptions mImageOptions;
    private ImageLoader mImageLoader;

    private View mMainPanel;

    private ProgressBar mProgress;
    private ProgressBar mProgressServices;
    private ProgressBar mProgressNews;

    private ImageView mLogo;
    private ImageButton btnCallCenter;

    private TabHost mTabs;
    private ViewPager mGallery;
    private CirclePageIndicator mGalleryIndicator;
    private View mGalleryLoading;

    private ListView mNewsList;
    private ExpandableListView mServiceList;

    /**
     * Current slide step built by createSlideStep; kept so that slide and onPause can cancel the
     * pending post.
     */
    private Runnable mAnimateViewPager;
    /**
     * Created lazily by createSlideStep; the slide loop, slide() and onPause all post to or cancel
     * on this handler.
     */
    private Handler mRunHandler;
    /**
     * Set while the user drags the gallery; the slide step checks it and stops reposting itself.
     */
    private boolean mStopSliding = false;
    /**
     * X position of the last ACTION_DOWN on the gallery, used to tell a tap from a swipe.
     */
    private float mTouchX = 0;

    /**
     * Held from onCreateOptionsMenu so item visibility and the basket icon can be updated after
     * the business loads or the basket changes.
     */
    private Menu mMenu;

    private ServiceAdapter adapterService;
    private NewsAdapter adapterNews;

    /**
     * Set to true on the UI thread after the 10 s delay in init(); only after that may
     * PhotoListParser reveal the gallery.
     */
    private boolean mGalleryDelayPassed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.business, container, false);

        // The fragment instance is kept across configuration changes, but onCreateView still runs
        // again and rebuilds every view below.
        this.setRetainInstance(true);

        // A clone is edited instead of the arguments themselves; on recreation the saved state,
        // which onSaveInstanceState filled from mBundle, is used so the selected tab and pending
        // news id survive.
        if (savedInstanceState == null) {
            mBundle = (Bundle) getArguments().clone();
        } else
            mBundle = (Bundle) savedInstanceState.clone();

        // A failed query is only logged and leaves mBusiness null, which falls through to the
        // network load below.
        try {
            mBusiness = OrmHelperFactory.getHelper().getBusinessDAO()
                    .queryForId(mBundle.getLong(Config.BUNDLE_BUSINESS_ID));
        } catch (SQLException e) {
            Logger.traceException(BusinessFragment.class.getSimpleName(), "onCreateView() exception =", e);
        }
        mType = Config.FTYPE_BSN;

        mUIHandler = new Handler();

        mImageLoader = ImageLoader.getInstance();
        // Shared by both displayImage calls in openSpecial; images are cached in memory and on
        // disk.
        mImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        mMainPanel = view.findViewById(R.id.b_main_panel);
        // Hidden until init() has a business to show; mProgress stays visible meanwhile.
        mMainPanel.setVisibility(View.GONE);

        btnCallCenter = (ImageButton) view.findViewById(R.id.btn_call_center);
        btnCallCenter.setOnClickListener(this);

        mProgress = (ProgressBar) view.findViewById(R.id.b_progress);

        mLogo = (ImageView) view.findViewById(R.id.b_logo);

        mGallery = (ViewPager) view.findViewById(R.id.b_gallery);
        mGalleryIndicator = (CirclePageIndicator) view.findViewById(R.id.b_gallery_indicator);
        mGalleryLoading = view.findViewById(R.id.b_gallary_loading);
        mGalleryLoading.setVisibility(View.INVISIBLE);

        mTabs = (TabHost) view.findViewById(R.id.tab_host);
        // A TabHost obtained by findViewById must have setup() called before tabs can be added.
        mTabs.setup();
        mTabs.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        mNewsList = (ListView) view.findViewById(R.id.tab_news_list);

        mProgressServices = (ProgressBar) view.findViewById(R.id.tab_service_progress);
        mProgressNews = (ProgressBar) view.findViewById(R.id.tab_news_progress);

        mServiceList = (ExpandableListView) view.findViewById(R.id.tab_service_list);

        // With a stored business the screen is built at once; otherwise BusinessParser calls
        // init() after the download.
        if (mBusiness != null)
            init();
        else
            loadBusiness();

        return view;
    }

    /**
     * Builds the screen from mBusiness: starts the logo and photo downloads, wires the gallery,
     * news and service lists, adds the three tabs and fills the info tab. It is called from
     * onCreateView or from BusinessParser and requires mBusiness to be non-null.
     */
    private void init() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        mProgress.setVisibility(View.GONE);
        mMainPanel.setVisibility(View.VISIBLE);

        // loadLogo fetches in the background, while changeLogo shows any logo already stored for
        // this URL right away; LogoParser calls changeLogo again once the download is stored.
        loadLogo();
        changeLogo();

        mGallery.setAdapter(new GalleryAdapter(getActivity(), mBusiness.id, ImageView.ScaleType.CENTER_CROP));
        mGallery.setOnTouchListener(this);
        // Gallery and indicator stay invisible until photos exist and the 10 s delay has passed;
        // slide() does nothing while the gallery is invisible.
        mGallery.setVisibility(View.INVISIBLE);
        mGalleryIndicator.setViewPager(mGallery);
        mGalleryIndicator.setVisibility(View.INVISIBLE);


        adapterNews = new NewsAdapter(getActivity(), mBusiness.id);
        mNewsList.setAdapter(adapterNews);
        mNewsList.setOnItemClickListener(this);

        View view = inflater.inflate(R.layout.tab_indicator,
                mTabs.getTabWidget(), false);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setText(getResources().getString(R.string.bns_tab_info));
        // Tabs are added in the order info, service, news, so index 2 further down is the news
        // tab.
        TabHost.TabSpec spec = mTabs.newTabSpec(getResources().getString(R.string.bns_tab_id_info));
        spec.setIndicator(view);
        spec.setContent(R.id.tab_info);
        mTabs.addTab(spec);

        // Only the first build sets the default; a tab stored earlier, from saved state or a tab
        // change, is kept and applied in onResume or BusinessParser.
        if (mBundle.getString(Config.BUNDLE_TAB, null) == null)
            mBundle.putString(Config.BUNDLE_TAB, spec.getTag());

        view = inflater.inflate(R.layout.tab_indicator_grey,
                mTabs.getTabWidget(), false);
        title = (TextView) view.findViewById(android.R.id.title);
        // The second tab's caption depends on the business type, see getTitleId.
        title.setText(getResources().getString(getTitleId()));
        spec = mTabs.newTabSpec(getResources().getString(R.string.bns_tab_id_service));
        spec.setIndicator(view);
        spec.setContent(R.id.tab_service);
        mTabs.addTab(spec);

        view = inflater.inflate(R.layout.tab_indicator,
                mTabs.getTabWidget(), false);
        title = (TextView) view.findViewById(android.R.id.title);
        title.setText(getResources().getString(R.string.bns_tab_news));
        spec = mTabs.newTabSpec(getResources().getString(R.string.bns_tab_id_news));
        spec.setIndicator(view);
        spec.setContent(R.id.tab_news);
        mTabs.addTab(spec);

        // The news tab is hidden rather than removed when the business has no specials, so the tab
        // indices stay the same.
        if (!mBusiness.specials) {
            mTabs.getTabWidget().getChildAt(2).setVisibility(View.GONE);
        }

        // Registered after the tabs exist, so the automatic selection of the first tab during
        // addTab does not reach onTabChanged.
        mTabs.setOnTabChangedListener(this);

        fillInfo();

        // The business type passed to the adapter comes from the arguments bundle, not from
        // mBusiness.
        adapterService = new ServiceAdapter(getActivity(), mBusiness.id, mBundle.getInt(Config.BUNDLE_BUSINESS_TYPE));
        mServiceList.setAdapter(adapterService);
        mServiceList.setOnChildClickListener(this);
        mServiceList.setOnGroupExpandListener(this);
        mServiceList.setOnGroupClickListener(this);

        // No group arrow is drawn; groups of restaurants and stores open a menu screen instead of
        // expanding, see onGroupClick.
        mServiceList.setGroupIndicator(null);

        loadPhotoList();

        // After 10 s this reveals the gallery if photos are already present, then sets
        // mGalleryDelayPassed. If the photo list arrives later, PhotoListParser reveals the gallery
        // itself because mGalleryDelayPassed is set.
        Thread animatePagerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // An interrupt only cuts the wait short; the reveal below still runs.
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {
                }

                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mGallery.getAdapter().getCount() > 0) {
                            mGallery.setVisibility(View.VISIBLE);
                            mGalleryIndicator.setVisibility(View.VISIBLE);
                            mGalleryLoading.setVisibility(View.VISIBLE);
                            mLogo.setVisibility(View.INVISIBLE);
                            // Starts the auto-slide loop now that the gallery is visible; called
                            // before the setVisibility above, slide() would have no effect.
                            slide(Config.GALLERY_SLIDE_DELAY);
                        }

                        mGalleryDelayPassed = true;
                    }
                });
            }
        });
        animatePagerThread.setDaemon(true);
        animatePagerThread.start();

        // Points the shop basket at this business; its delivery item count later drives the menu
        // icon and the basket action.
        ShopBasket.init(mBusiness.id);
    }

    /**
     * Fetches the business by the type and id stored in mBundle on a background thread;
     * BusinessParser stores the result and builds the screen.
     */
    private void loadBusiness() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Connect.loadBusiness(new BusinessParser(),
                        mBundle.getInt(Config.BUNDLE_BUSINESS_TYPE),
                        mBundle.getLong(Config.BUNDLE_BUSINESS_ID));
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Picks the service tab caption: restaurants get the menu text, stores the store text, and any
     * other type the record text when ordering is available or the service text otherwise; e.g. a
     * carwash with orderingAvailability true gets bns_tab_record.
     */
    private int getTitleId() {
        return (mBusiness.type == Config.BUSINESS_TYPE_RESTAURANT) ? R.string.bns_tab_menu :
                (mBusiness.type == Config.BUSINESS_TYPE_STORE) ? R.string.bns_tab_store :
                        (mBusiness.orderingAvailability) ? R.string.bns_tab_record :
                                R.string.bns_tab_service;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Copies every key of mBundle, including the current tab and any pending news id, so
        // onCreateView can restore them from savedInstanceState.
        bundle.putAll(mBundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // Registered here and unregistered in onPause, so basket broadcasts only update the icon
        // while the fragment is resumed.
        getActivity().registerReceiver(onShopBasketChanged,
                new IntentFilter(Config.IA_SHOP_BASKET_CHANGED));
        super.onResume();

        // Before the business is loaded, BusinessParser does the action bar and slide work
        // instead.
        if (mBusiness != null) {
            updateActionBar();
            slide(Config.GALLERY_SLIDE_DELAY);
        }
        // Restores the stored tab; before init() has added tabs no tag matches and nothing
        // changes.
        mTabs.setCurrentTabByTag(mBundle.getString(Config.BUNDLE_TAB, null));
    }

    private void updateActionBar() {
        getActivity().getActionBar().setTitle(mBusiness.name);
    }

    @Override
    public void onPause() {
        // Stop the gallery slider so it does not outlive the view
        if (mRunHandler != null) {
            mRunHandler.removeCallbacks(mAnimateViewPager);
        }
        getActivity().unregisterReceiver(onShopBasketChanged);
        super.onPause();
    }

    private void updateShopBasketIcon() {
        // Only restaurants and stores have a basket item; for other types the menu is left alone.
        if (mBusiness.type == Config.BUSINESS_TYPE_RESTAURANT
                || mBusiness.type == Config.BUSINESS_TYPE_STORE) {

            // The basket must be the item at index 1 of R.menu.business; the icon switches to full
            // as soon as the basket holds at least one delivery item.
            if (mMenu != null)
                mMenu.getItem(1).setIcon(
                        (ShopBasket.getDeliveryItemsCount() == 0) ? R.drawable.ic_action_basket_empty
                                : R.drawable.ic_action_basket_full);

        }
    }

    /**
     * Receives Config.IA_SHOP_BASKET_CHANGED broadcasts while registered between onResume and
     * onPause.
     */
    private BroadcastReceiver onShopBasketChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateShopBasketIcon();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.business, menu);

        mMenu = menu;

        // If the business is still downloading, BusinessParser calls updateMenu once it arrives.
        if (mBusiness != null)
            updateMenu();
    }

    private void updateMenu() {
        // A coordinate of exactly 0 is treated as unknown and hides the map item, even if the
        // other coordinate is set.
        if (mBusiness.latitude == 0 || mBusiness.longitude == 0)
            mMenu.findItem(R.id.bl_ab_map).setVisible(false);
        // The basket item is kept only for a restaurant or store that accepts orders; every other
        // combination hides it.
        if (!((mBusiness.type == Config.BUSINESS_TYPE_RESTAURANT || mBusiness.type == Config.BUSINESS_TYPE_STORE)
                && mBusiness.orderingAvailability))
            mMenu.findItem(R.id.bl_ab_shop_basket).setVisible(false);

        updateShopBasketIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        switch (item.getItemId()) {

            // Opens the map fragment centred on the business at zoom level 15, passing the
            // business id so the map can identify it.
            case R.id.bl_ab_map:
                Analytics.businessLinkClick("dialog_map");
                Bundle b = new Bundle();
                b.putFloat(Config.BUNDLE_LATITUDE, mBusiness.latitude);
                b.putFloat(Config.BUNDLE_LONGITUDE, mBusiness.longitude);
                b.putInt(Config.BUNDLE_ZOOM, 15);
                b.putInt(Config.BUNDLE_TYPE, GMapFragment.BUSINESS);
                b.putLong(Config.BUNDLE_VALUE, mBusiness.id);
                needOpenFragment(Config.FTYPE_MAP, b);
                break;

            case R.id.bl_ab_shop_basket:

                // An empty basket gives a toast instead of opening the delivery screen.
                if (ShopBasket.getDeliveryItemsCount() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, mBusiness.type);
                    needOpenFragment(Config.FTYPE_DELIVERY,
                            bundle);
                } else
                    Toast.makeText(getActivity(),
                            getString(R.string.shop_basket_is_empty),
                            Toast.LENGTH_LONG).show();
                break;

            default:
                value = super.onOptionsItemSelected(item);
                break;
        }

        return value;
    }

    /**
     * Fills the info tab from mBusiness; the homepage panel and the four social buttons are shown
     * and made clickable only when their field is non-empty, so these fields must not be null.
     */
    private void fillInfo() {
        TextView tv = (TextView) mMainPanel
                .findViewById(R.id.tab_info_address);
        tv.setText(mBusiness.address);
        tv = (TextView) mMainPanel.findViewById(R.id.tab_info_phone);
        tv.setText(mBusiness.phone);
        tv = (TextView) mMainPanel.findViewById(R.id.tab_info_description);
        tv.setText(mBusiness.description);
        tv = (TextView) mMainPanel.findViewById(R.id.tab_info_work_time);
        tv.setText(mBusiness.startTime + " - " + mBusiness.endTime);

        if (!mBusiness.homepage.isEmpty()) {
            View v = mMainPanel.findViewById(R.id.tab_info_homepage_panel);
            v.setVisibility(View.VISIBLE);
            tv = (TextView) mMainPanel.findViewById(R.id.tab_info_homepage);
            tv.setText(mBusiness.homepage);
            tv.setOnClickListener(this);
        }

        View btn;

        // VK button
        btn = mMainPanel.findViewById(R.id.tab_info_btn_vk);
        if (!mBusiness.vkontakte.isEmpty()) {
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
        }

        // Instagram button
        btn = mMainPanel.findViewById(R.id.tab_info_btn_instagram);
        if (!mBusiness.instagram.isEmpty()) {
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
        }

        // Twitter button
        btn = mMainPanel.findViewById(R.id.tab_info_btn_twitter);
        if (!mBusiness.twitter.isEmpty()) {
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
        }

        // Facebook button
        btn = mMainPanel.findViewById(R.id.tab_info_btn_fb);
        if (!mBusiness.facebook.isEmpty()) {
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the photo list on a background thread; PhotoListParser stores it and refreshes the
     * gallery.
     */
    private void loadPhotoList() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Connect.loadPhotoList(new PhotoListParser(), mBusiness.id);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Downloads the image at mBusiness.logoUrl on a background thread; LogoParser stores it in the
     * database and shows it.
     */
    private void loadLogo() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Connect.loadImage(new LogoParser(), mBusiness.logoUrl);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reloads the service list: the category table is emptied first, then ServiceParser stores the
     * fresh categories. The adapter is refreshed straight away and again by ServiceParser once the
     * download is stored.
     */
    private void loadService() {

        try {
            OrmHelperFactory.getHelper().clearCategoryTable();
        } catch (SQLException e) {
            // A failed clear is only printed; the download still goes ahead.
            e.printStackTrace();
        }

        if (adapterService.getGroupCount() >= 0) {
            mProgressServices.setVisibility(View.VISIBLE);
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Connect.loadBusiness(new ServiceParser(), mBusiness.type,
                        mBusiness.id);
            }
        });
        thread.setDaemon(true);
        thread.start();

        adapterService.refresh();
    }

    private void loadNews() {
        // The spinner appears only when no news is cached yet; with cached items the list stays
        // visible during the reload.
        if (adapterNews.getCount() <= 0) {
            mProgressNews.setVisibility(View.VISIBLE);
        }
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Connect.loadBusinessNews(new NewsParser(), mBusiness.type,
                        mBusiness.id);
            }
        });
        thread.setDaemon(true);
        thread.start();
        adapterNews.refresh();
    }

    /**
     * Only tab ids equal to the literals "service" and "news" are stored in mBundle and trigger a
     * reload, on every switch to them; any other id is only reported to analytics.
     */
    @Override
    public void onTabChanged(String tabId) {

        Analytics.businessTabClick(tabId);

        if (tabId.equals("service")) {
            mBundle.putString(Config.BUNDLE_TAB, tabId);
            loadService();

        } else if (tabId.equals("news")) {
            mBundle.putString(Config.BUNDLE_TAB, tabId);
            loadNews();
        }

    }

    /**
     * Reads the logo stored under mBusiness.logoUrl and shows it; when none is stored the view
     * keeps its current image, and any failure, decoding included, is only logged.
     */
    private void changeLogo() {
        try {
            Logo logo = OrmHelperFactory.getHelper().getLogoDAO()
                    .queryForId(mBusiness.logoUrl);
            if (logo != null)
                mLogo.setImageBitmap(BitmapUtils.ConvertFromByteArray(logo.bitmap));
        } catch (Exception e) {
            Logger.traceException(BusinessFragment.class.getSimpleName(),
                    "changeLogo() exception =", e);
        }
    }

    /**
     * Handles the photo list response: its "data" array is stored by ParserUtils, then the gallery
     * adapter is refreshed on the UI thread.
     */
    private class PhotoListParser implements IResponseParser {

        @Override
        public void parse(Object o, String arg) {
            // Runs on the Connect worker thread; all view access is deferred to mUIHandler.
            JsonArray array = JsonObject.readFrom((String) o)
                    .get("data").asArray();
            ParserUtils.parsePhotoList(array);
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    ((GalleryAdapter) mGallery.getAdapter()).refresh();

                    // Before mGalleryDelayPassed is set the gallery stays hidden; the delayed
                    // runnable in init() takes care of revealing it.
                    if (mGalleryDelayPassed && mGallery.getAdapter().getCount() > 0) {
                        mGallery.setVisibility(View.VISIBLE);
                        mGalleryIndicator.setVisibility(View.VISIBLE);
                        mGalleryLoading.setVisibility(View.VISIBLE);
                        mLogo.setVisibility(View.INVISIBLE);
                        slide(Config.GALLERY_SLIDE_DELAY);
                    }
                }
            });
        }

        @Override
        public void error(int error) {
            // Photo list errors are only logged, with no toast to the user.
            Logger.trace(BusinessFragment.class.getSimpleName()
                    + ".parsePhotoList() error =", error);
        }
    }

    /**
     * Stores the downloaded bitmap as bytes together with its URL, then shows it by re-reading the
     * database in changeLogo on the UI thread.
     */
    private class LogoParser implements IResponseParser {

        @Override
        public void parse(Object o, final String url) {
            Logo logo = new Logo();
            logo.url = url;
            logo.bitmap = BitmapUtils.ConvertToByteArray((Bitmap) o);

            // A store failure is only logged; the UI step below still runs.
            try {
                OrmHelperFactory.getHelper().getLogoDAO().insertOrUpdate(logo);
            } catch (SQLException e) {
                Logger.traceException(BusinessFragment.class.getSimpleName(),
                        "parseLogo()", e);
            }

            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    changeLogo();
                }
            });
        }

        @Override
        public void error(final int error) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Each % in the resource text is replaced by the numeric code, e.g. code 500
                    // turns % into 500.
                    String s = getActivity().getString(
                            R.string.notification_connection_error);
                    Toast.makeText(
                            getActivity(),
                            s.replace("%",
                                    String.valueOf(error)), Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    /**
     * Parses a full business response when nothing was stored locally: the business itself, its
     * service categories and, when present, its employees, then builds the whole screen on the UI
     * thread.
     */
    private class BusinessParser implements IResponseParser {

        @Override
        public void parse(Object o, String arg) {

            JsonObject object = JsonObject.readFrom((String) o);

            // Assigned here on the worker thread before the post below runs init().
            mBusiness = ParserUtils.parseBusiness(object);

            JsonArray array = object.get("categories")
                    .asArray();
            ParserUtils.parseServices(array, mBusiness.type);

            try {
                // A response without an "employees" key makes get return null, and the resulting
                // NullPointerException just skips the employee step.
                array = object.get("employees").asArray();
                ParserUtils.parseEmployees(array);
            } catch (NullPointerException ignored) {
            }

            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    // mProgress is set in onCreateView, so this guard only skips the work while no
                    // view has been created yet.
                    if (mProgress != null) {
                        mProgress.setVisibility(View.GONE);
                        mMainPanel.setVisibility(View.VISIBLE);
                        // init() also hides the progress bar and shows the panel, and it adds the
                        // tabs that setCurrentTabByTag below needs.
                        init();
                        updateActionBar();
                        // Before the menu exists, onCreateOptionsMenu updates it instead.
                        if (mMenu != null)
                            updateMenu();
                        // slide() only acts if the gallery is already visible, which init() does
                        // not do itself.
                        slide(Config.GALLERY_SLIDE_DELAY);
                        mTabs.setCurrentTabByTag(mBundle.getString(
                                Config.BUNDLE_TAB, null));
                    }
                }
            });
        }

        @Override
        public void error(final int error) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    String s = getActivity().getString(
                            R.string.notification_connection_error);
                    Toast.makeText(
                            getActivity(),
                            s.replace("%", String.valueOf(error)),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Handles the services reload started from the service tab; mBusiness must be set because
     * categories are stored with its type.
     */
    private class ServiceParser implements IResponseParser {

        @Override
        public void parse(Object o, String arg) {
            JsonObject object = JsonObject.readFrom((String) o);
            JsonArray array = object.get("categories").asArray();

            ParserUtils.parseServices(array, mBusiness.type);

            try {
                array = object.get("employees").asArray();
                ParserUtils.parseEmployees(array);
            } catch (NullPointerException ignored) {
            }
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Hides the spinner and refreshes the list once the categories and employees
                    // are stored.
                    if (mProgressServices != null)
                        mProgressServices.setVisibility(View.GONE);

                    ((ServiceAdapter) mServiceList.getExpandableListAdapter())
                            .refresh();

                    adapterService.refresh();
                }
            });
        }

        @Override
        public void error(final int error) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {

                    try {
                        String s = getActivity().getString(
                                R.string.notification_connection_error);
                        Toast.makeText(
                                getActivity(),
                                s.replace("%", String.valueOf(error)),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {

                        Toast.makeText(getActivity(), "Неизвестная ошибка", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Parses the news response, a top-level JSON array of objects each stored by ParserUtils with
     * the business type, then refreshes the list and opens a news item requested through the
     * bundle.
     */
    private class NewsParser implements IResponseParser {

        @Override
        public void parse(Object o, String arg) {
            JsonArray array = JsonArray.readFrom((String) o);
            JsonObject object;
            final int size = array.size();
            for (int i = 0; i < size; i++) {
                object = array.get(i).asObject();
                ParserUtils.parseNews(object, mBusiness.type);
            }

            mUIHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (mProgressNews != null)
                        mProgressNews.setVisibility(View.GONE);

                    ((NewsAdapter) mNewsList.getAdapter()).refresh();

                    // A news id passed in the arguments opens that item's dialog once; -1 means
                    // none was requested. E.g. id 42 is looked up, shown if found and then
                    // removed, so the next news load reads -1 and skips this.
                    long newsId = mBundle.getLong(Config.BUNDLE_NEWS_ID, -1);
                    Logger.trace("---", newsId);
                    if (newsId > -1) {
                        News special = null;

                        try {
                            special = OrmHelperFactory.getHelper()
                                    .getNewsDAO().queryForId(newsId);
                            Logger.trace("---", special != null);
                            if (special != null)
                                openSpecial(special);

                            // Removed whether or not the item was found, so a missing id is not
                            // looked up again.
                            mBundle.remove(Config.BUNDLE_NEWS_ID);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                    }

                }
            });

        }

        @Override
        public void error(final int error) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {

                    try {
                        String s = getActivity().getString(
                                R.string.notification_connection_error);
                        Toast.makeText(
                                getActivity(),
                                s.replace("%",
                                        String.valueOf(error)),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {

                        Toast.makeText(getActivity(), "Неизвестная ошибка", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Handles the homepage link, the four social buttons and the call-centre button, each reported
     * to analytics first.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // click on URL in Info tab
            case R.id.tab_info_homepage:
                // The homepage is parsed without a scheme being added; if no activity can open it,
                // the exception from startActivity is caught and logged.
                try {
                    Analytics.businessLinkClick("site");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mBusiness.homepage));
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.traceException(BusinessFragment.class.getSimpleName(),
                            "onClick() homepage exception =", e);
                }
                break;

            // click on VK Button
            case R.id.tab_info_btn_vk:
                Analytics.businessLinkClick("vk");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(WEB_PREF + mBusiness.vkontakte));
                startActivity(intent);
                break;

            // click on Instagram Button
            case R.id.tab_info_btn_instagram:
                Analytics.businessLinkClick("instagram");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(WEB_PREF + mBusiness.instagram));
                startActivity(intent);
                break;

            // click on Twitter Button
            case R.id.tab_info_btn_twitter:
                Analytics.businessLinkClick("twitter");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(WEB_PREF + mBusiness.twitter));
                startActivity(intent);
                break;

            // click on Facebook Button
            case R.id.tab_info_btn_fb:
                Analytics.businessLinkClick("facebook");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(WEB_PREF + mBusiness.facebook));
                startActivity(intent);
                break;

            case R.id.btn_call_center:
                Analytics.mainFragmentClick(0);
                // With a known city its phone is dialled at once; otherwise UserLocation.setCity
                // runs the callback after a city is chosen, which then dials that city's phone.
                final City city = UserLocation.getCity();
                if (city != null)
                    PhoneUtils.call(getActivity(), city.phone);
                else
                    UserLocation.setCity(new Runnable() {
                        @Override
                        public void run() {
                            PhoneUtils.call(getActivity(), UserLocation.getCity().phone);
                        }
                    });
                break;
        }

    }

    /**
     * Builds the self-reposting slide step for a gallery of size pages: each run advances one
     * page, wrapping from the last to the first, and schedules itself again after
     * GALLERY_SLIDE_DELAY until mStopSliding is set. For size 3 the pages go 0, 1, 2, 0. It only
     * creates the runnable; slide() posts the first run.
     */
    public void createSlideStep(final int size) {
        if (mRunHandler == null)
            mRunHandler = new Handler();

        mAnimateViewPager = new Runnable() {
            public void run() {
                if (!mStopSliding) {
                    if (mGallery.getCurrentItem() == size - 1) {
                        // setCurrentItem(0) is called without the smooth flag the forward steps
                        // pass.
                        mGallery.setCurrentItem(0);
                    } else {
                        mGallery.setCurrentItem(
                                mGallery.getCurrentItem() + 1, true);
                    }
                    mRunHandler.postDelayed(mAnimateViewPager, Config.GALLERY_SLIDE_DELAY);
                }
            }
        };
    }

    // flip gallery images automatically

    private void slide(int time) {
        // Does nothing while the gallery is hidden; the code that reveals it calls slide again.
        if (mGallery.getVisibility() == View.VISIBLE) {
            if (mAnimateViewPager != null) {
                // The pending step is removed before a new runnable replaces it, so only one loop
                // runs at a time; otherwise the old loop would keep posting alongside the new one.
                mRunHandler.removeCallbacks(mAnimateViewPager);
            }
            // The page count is read on each call, so photos added by a refresh are included in
            // the wrap-around.
            createSlideStep(mGallery.getAdapter().getCount());
            mRunHandler.postDelayed(mAnimateViewPager, time);
        }
    }

    /**
     * Tells a tap on the gallery from a drag: a drag pauses sliding, a release after a drag
     * resumes it after GALLERY_SLIDE_DELAY_USER_VIEW, and a tap opens the full gallery at the
     * current page.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Keeps parent views from taking over the gesture, so horizontal drags stay with the
        // pager.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        switch (motionEvent.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mTouchX = motionEvent.getX();
                break;

            case MotionEvent.ACTION_UP:

                // Under 5 pixels of horizontal travel counts as a tap; e.g. down at x 100 and up
                // at x 103 gives 3 and opens the gallery, while up at x 140 gives 40 and resumes
                // sliding.
                if (Math.abs(mTouchX - motionEvent.getX()) < 5) {
                    // A move before the tap stopped the sliding; it resumes on the way back.
                    mStopSliding = false;
                    Bundle bundle = new Bundle();
                    bundle.putLong(Config.BUNDLE_BUSINESS_ID, mBusiness.id);
                    bundle.putInt(Config.BUNDLE_POSITION, mGallery.getCurrentItem());
                    Analytics.openGallery();
                    needOpenFragment(Config.FTYPE_GALLERY, bundle);
                    return true;
                } else {
                    mTouchX = 0;

                    if (mGallery.getAdapter().getCount() != 0) {
                        mStopSliding = false;
                        slide(Config.GALLERY_SLIDE_DELAY_USER_VIEW);
                    }
                }
                break;

            // stop automatic sliding while the user drags the gallery
            case MotionEvent.ACTION_MOVE:
                if (mRunHandler == null || !mStopSliding) {
                    mStopSliding = true;
                    mRunHandler.removeCallbacks(mAnimateViewPager);
                }
                break;
        }

        // Apart from a tap, false is returned so the ViewPager still handles the same events for
        // its own swiping.
        return false;
    }

    /**
     * Opens the order screen for the clicked item, passing its position within the group and the
     * group's category id; when the business does not take orders only a toast is shown. The click
     * is consumed in both cases.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {

        if (mBusiness.orderingAvailability) {
            Bundle bundle = new Bundle();
            bundle.putInt(Config.BUNDLE_POSITION, childPosition);
            bundle.putString(Config.BUNDLE_CATEGORY_ID,
                    ((Category) mServiceList.getExpandableListAdapter()
                            .getGroup(groupPosition))._id);
            bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, mBusiness.type);
            bundle.putString(Config.BUNDLE_BUSINESS_NAME, mBusiness.name);
            needOpenFragment(Config.FTYPE_ORDER, bundle);
        } else {
            Toast.makeText(getActivity(),
                    R.string.notification_business_offline,
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Opens the dialog for the clicked news item, reading it straight from the list adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                            long id) {
        Analytics.openNews();
        openSpecial((News) adapterView.getAdapter().getItem(pos));
    }

    /**
     * Only reports to analytics; the list itself performs the expansion.
     */
    @Override
    public void onGroupExpand(int pos) {
        Analytics.businessServiceExpand();
    }

    /**
     * For restaurants and stores a group click opens the menu screen for that category and returns
     * true, which stops the list from expanding the group; other types return false, so the group
     * expands and onGroupExpand fires.
     */
    @Override
    public boolean onGroupClick(ExpandableListView adapterView, View view,
                                int pos, long id) {

        boolean value = false;

        if (mBusiness.type == Config.BUSINESS_TYPE_RESTAURANT || mBusiness.type == Config.BUSINESS_TYPE_STORE) {

            Category c = (Category) adapterView.getExpandableListAdapter()
                    .getGroup(pos);
            Bundle bundle = new Bundle();
            bundle.putString(Config.BUNDLE_CATEGORY_ID, c._id);
            bundle.putString(Config.BUNDLE_CATEGORY_NAME, c.name);
            bundle.putBoolean(Config.BUNDLE_ORDERING_AVAILABILITY,
                    mBusiness.orderingAvailability);
            // The business type is taken from the arguments bundle, not from mBusiness.
            bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, mBundle.getInt(Config.BUNDLE_BUSINESS_TYPE));
            needOpenFragment(Config.FTYPE_MENU, bundle);
            value = true;
        }

        return value;
    }

    /**
     * Shows a news item in a cancelable dialog with the business's square logo, the news photo,
     * names, date and content. Logo and photo start hidden and both appear only when the photo
     * finishes loading, so a failed or cancelled photo load leaves both hidden.
     */
    private void openSpecial(News news) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup parent = (ViewGroup) inflater.inflate(
                R.layout.dialog_special_details, null);

        final ImageView logo = (ImageView) parent.findViewById(R.id.sid_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setVisibility(View.GONE);

        mImageLoader.displayImage(mBusiness.squareLogoUrl, logo,
                mImageOptions);

        final ImageView image = (ImageView) parent.findViewById(R.id.sid_image);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.GONE);

        mImageLoader.displayImage(news.photoUrl, image, mImageOptions,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        image.setVisibility(View.VISIBLE);
                        logo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

        TextView tv = (TextView) parent.findViewById(R.id.sid_b_name);
        tv.setText(mBusiness.name);

        tv = (TextView) parent.findViewById(R.id.sid_b_type);
        tv.setText(getTypeString(mBusiness.type));

        tv = (TextView) parent.findViewById(R.id.sid_title);
        tv.setText(news.title);

        tv = (TextView) parent.findViewById(R.id.sid_date);
        // news.time is used as milliseconds since the epoch, which is what Date expects.
        tv.setText(DateUtils.formatToString(new Date(news.time),
                DateUtils.DATE_FORMAT_ORDER_VIEW));

        tv = (TextView) parent.findViewById(R.id.sid_content);
        tv.setText(news.content);

        View btn = parent.findViewById(R.id.sid_btn_open);
        // The open button of the dialog layout is not used on this screen.
        btn.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true).setView(parent);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Builds the type caption as "/" followed by the localized type name, e.g. a restaurant gives
     * "/" plus the bsn_type_restaurant text; a type not listed yields just "/".
     */
    private String getTypeString(int type) {
        StringBuilder builder = new StringBuilder("/");

        switch (type) {

            case Config.BUSINESS_TYPE_BEAUTY:
                builder.append(getString(R.string.bsn_type_beauty));
                break;

            case Config.BUSINESS_TYPE_CARWASH:
                builder.append(getString(R.string.bsn_type_carwash));
                break;

            case Config.BUSINESS_TYPE_RESTAURANT:
                builder.append(getString(R.string.bsn_type_restaurant));
                break;

            case Config.BUSINESS_TYPE_SAUNA:
                builder.append(getString(R.string.bsn_type_sauna));
                break;

            case Config.BUSINESS_TYPE_SERVICE_STATION:
                builder.append(getString(R.string.bsn_type_service_station));
                break;

            case Config.BUSINESS_TYPE_STORE:
                builder.append(getString(R.string.bsn_type_store));
                break;
        }

        return builder.toString();
    }

}
