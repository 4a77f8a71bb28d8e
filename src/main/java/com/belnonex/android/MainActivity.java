/*
 * Hosts the app's screens as fragments in one container, with a side navigation drawer for the
 * top-level sections. onCreate first sets up the shared singletons through initManagers: crash
 * reporting, network, analytics, database helper, image loader and location. It then builds the
 * drawer and opens the group screen, and onDestroy tears the same singletons down. openFragment is
 * the single entry for screen changes: it builds the fragment for a type, tags it with the type
 * number, and either stacks it or clears the back stack. The stored current type, set through
 * setCurrentFragmentType, drives the basket dialog, back handling and refreshes after a city
 * change.
 */
package com.belnonex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.android.adapters.MainMenuAdapter;
import com.belnonex.android.db.OrmHelper;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.City;
import com.belnonex.android.fragments.BaseFragment;
import com.belnonex.android.fragments.BusinessFragment;
import com.belnonex.android.fragments.BusinessListFragment;
import com.belnonex.android.fragments.DeliveryFragment;
import com.belnonex.android.fragments.FServiceListFragment;
import com.belnonex.android.fragments.GMapFragment;
import com.belnonex.android.fragments.GalleryFragment;
import com.belnonex.android.fragments.GroupFragment;
import com.belnonex.android.fragments.MainFragment;
import com.belnonex.android.fragments.OrderDetailsFragment;
import com.belnonex.android.fragments.OrderFragment;
import com.belnonex.android.fragments.OrderListFragment;
import com.belnonex.android.fragments.RestMenuFragment;
import com.belnonex.android.fragments.SearchFragment;
import com.belnonex.android.fragments.SettingsFragment;
import com.belnonex.android.fragments.SpecialsFragment;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.ShopBasket;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.net.Connect;
import com.belnonex.android.push.GcmRegistrator;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.Random;
import java.util.UUID;

public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Static references are assigned in initManagers and cleared in onDestroy, so static helpers
     * such as getAppVersion that read context only work between those two calls.
     */
    public static Activity activity;
    public static Context context;

    private RelativeLayout mDrawer;
    private DrawerLayout mDrawerLayout;
    /**
     * Type of the screen currently shown; only setCurrentFragmentType changes it, and it holds -1
     * until that is first called.
     */
    private int           mCurrentFragmentType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Managers are set up before super.onCreate, so the static context, network layer and
        // database helper already exist when the superclass recreates any saved fragments.
        initManagers();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        initDrawer();
        GcmRegistrator.register(this);
        // The group type clears the back stack, so this first screen becomes the root entry.
        openFragment(Config.FTYPE_GROUP, null);
    }

    private void initManagers() {
        // Crash reporting starts before the other managers so failures in the later setup steps
        // can be reported.
        Fabric.with(this, new Crashlytics());
        activity = this;
        context = getApplicationContext();

        SharedPreferences sp = context.getSharedPreferences(Config.APP_PATH,Context.MODE_PRIVATE);
        // Crash reports are tagged with the stored phone number, or with an empty string when none
        // is saved.
        Crashlytics.setUserIdentifier(sp.getString(Config.SK_PHONE,""));

        // onCreate runs on the main thread, so this Handler is bound to the main looper.
        Connect.init(new Handler());
        // The same timestamp goes to the open-app event and, on first launch, is stored as the
        // install date.
        long time = System.currentTimeMillis();
        Analytics.init(getApplication(), context);
        Analytics.openApp(time);

        // A stored install date of 0, the default for a missing key, marks the first launch; the
        // date is written and the install event sent only then.
        if (sp.getLong(Config.SK_INSTALL_DATE, 0) == 0) {
            sp.edit().putLong(Config.SK_INSTALL_DATE, time).apply();
            Analytics.installApp();
        }

        // getAppVersion reads the static context, which is why this call must come after context
        // is assigned above.
        Connect.setParams(getAppVersion(), getUUID());
        // The database helper created here is released in onDestroy.
        OrmHelperFactory.setHelper(getApplicationContext());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        UserLocation.init(this);
    }

    private void initDrawer() {
        // Инициализация навигационной панели
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // All drawer setup, including the menu click listener, depends on the layout containing
        // drawer_layout; onItemClick also ignores clicks without it.
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override public void onDrawerSlide(View view, float v) {}
                @Override public void onDrawerOpened(View view) { Analytics.openMainMenu(); }
                @Override public void onDrawerClosed(View view) {}
                @Override public void onDrawerStateChanged(int i) {}
            });

            mDrawer = (RelativeLayout) findViewById(R.id.drawer);

            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);

            // Возврат назад по нажатию на заголовок панели
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Below Jelly Bean, the system action bar title view is looked up by its framework
                // resource name and made to act as a back button.
                int id = getResources().getIdentifier("action_bar_title", "id", "android");
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }

            // Инициализация меню
            ListView list = (ListView) findViewById(R.id.list_menu);
            list.setAdapter(new MainMenuAdapter(this));
            list.setOnItemClickListener(this);

            // Версия приложения
            try {
                TextView version = (TextView) findViewById(R.id.app_version);
                // The "$" placeholder in the app_version string is replaced by the package version
                // name, e.g. "Version $" with versionName "2.1" gives "Version 2.1"; in debug mode
                // "-" and the database version are appended.
                StringBuilder text = new StringBuilder(getString(R.string.app_version).replace("$", getPackageManager().getPackageInfo(getPackageName(), 0).versionName));

                if (Logger.isDebugMode()) {
                    text.append("-").append(OrmHelper.DATABASE_VERSION);
                }

                version.setText(text.toString());

            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Действие, переданное из push-уведомления
        Bundle extras = getIntent().getExtras();
        // A push notification delivers its payload as a nested bundle under Config.BUNDLE in the
        // launching intent, and the action number inside it picks the screen.
        if (extras != null && extras.getBundle(Config.BUNDLE) != null) {
            Bundle bundle = extras.getBundle(Config.BUNDLE);
            // The push action is taken once, so a later resume doesn't open its screen again.
            getIntent().removeExtra(Config.BUNDLE);
            // Both handled actions open the business screen with the push bundle as its arguments;
            // any other action value opens nothing.
            switch (bundle.getInt(Config.BUNDLE_ACTION, 0)) {
                case Config.ACTION_OPEN_BUSINESS:
                    openFragment(Config.FTYPE_BSN, bundle);
                    break;

                case Config.ACTION_OPEN_NEWS:
                    openFragment(Config.FTYPE_BSN, bundle);
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The static references are cleared here, so the static version helpers must not be called
        // after the activity is destroyed.
        OrmHelperFactory.releaseHelper();
        activity = null;
        context = null;
        UserLocation.close();
        Analytics.exit();
        Connect.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar home button behaves like the back key, including the basket check in
            // onBackPressed.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // Открытие нового фрагмента
    public void openFragment(int fragmentType, Bundle bundle) {
        // A type equal to the current one is ignored, so re-selecting the open screen does
        // nothing; settings is the exception and is always reopened.
        if (mCurrentFragmentType != fragmentType || fragmentType == Config.FTYPE_SETTINGS) {
            // Проверка возможности заказать товар в другом фрагменте чем на корзине
            if (ShopBasket.getDeliveryItemsCount() > 0
                    && (mCurrentFragmentType == Config.FTYPE_BSN || mCurrentFragmentType == Config.FTYPE_GALLERY || mCurrentFragmentType == Config.FTYPE_MAP || mCurrentFragmentType == Config.FTYPE_MENU)
                    && (fragmentType == Config.FTYPE_MAIN || fragmentType == Config.FTYPE_ORDER_LIST || fragmentType == Config.FTYPE_SETTINGS)) {
                // Reached when the delivery basket holds items and the user moves from a business,
                // gallery, map or FTYPE_MENU screen to the main, order list or settings screen;
                // the dialog decides instead of switching directly.
                openFullShopBasketDialog(false, fragmentType, bundle);
            }
            else {
                Fragment fragment;
                // When true, the new fragment is pushed onto the back stack; group, main,
                // specials, order list and settings set it false, so they clear the stack and
                // become roots from which back leaves the activity.
                boolean isShowMenu = true;
                Logger.trace("MainActivity.openFragment", fragmentType);
                switch (fragmentType) {
                    case Config.FTYPE_GROUP:
                        isShowMenu = false;
                        fragment = new GroupFragment();
                        break;
                    case Config.FTYPE_MAIN: {
                        isShowMenu = false;
                        fragment = new MainFragment();
                        break;
                    }
                    case Config.FTYPE_BSN_LIST:
                        fragment = new BusinessListFragment();
                        break;

                    case Config.FTYPE_BSN:
                        fragment = new BusinessFragment();
                        break;

                    case Config.FTYPE_FSERVICE:
                        fragment = new FServiceListFragment();
                        break;

                    case Config.FTYPE_MAP:
                        fragment = new GMapFragment();
                        break;

                    case Config.FTYPE_GALLERY:
                        fragment = new GalleryFragment();
                        break;

                    case Config.FTYPE_DELIVERY:
                        fragment = new DeliveryFragment();
                        break;

                    case Config.FTYPE_SPECIALS:
                        isShowMenu = false;
                        fragment = new SpecialsFragment();
                        break;

                    case Config.FTYPE_ORDER_LIST:
                        isShowMenu = false;
                        fragment = new OrderListFragment();
                        break;

                    case Config.FTYPE_ORDER_DETAILS:
                        fragment = new OrderDetailsFragment();
                        break;

                    case Config.FTYPE_SETTINGS:
                        isShowMenu = false;
                        fragment = new SettingsFragment();
                        break;

                    case Config.FTYPE_ORDER:
                        fragment = new OrderFragment();
                        break;

                    case Config.FTYPE_SEARCH:
                        fragment = new SearchFragment();
                        break;

                    case Config.FTYPE_MENU:
                        fragment = new RestMenuFragment();
                        break;

                    default:
                        return;
                }

                // A null bundle leaves the fragment without arguments.
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right, R.animator.pop_left, R.animator.pop_right);
                // The tag is the type number as text, e.g. type 5 becomes "5"; getCurrentFragment
                // finds the fragment again by this tag.
                transaction.replace(R.id.fragment_box, fragment, String.valueOf(fragmentType));

                if (isShowMenu) {
                    transaction.addToBackStack(null);
                }
                else {
                    // The pops are queued before this transaction is committed, so they run first
                    // and the new screen ends up with an empty back stack beneath it.
                    clearBackStack();
                }

                transaction.commit();
            }
        }
    }

    // Удаление всех предыдущих фрагментов
    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack(null, POP_BACK_STACK_INCLUSIVE) targets the whole stack, and with zero
        // entries the loop does nothing.
        int entryCount = fm.getBackStackEntryCount();

        for (int i=0; i<entryCount; i++) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Получение активного фрагмента
    private Fragment getCurrentFragment() {
        // The tag is built from the stored type, so this only finds the shown fragment once its
        // type has been reported through setCurrentFragmentType.
        return getSupportFragmentManager().findFragmentByTag(String.valueOf(mCurrentFragmentType));
    }

    // Сохранение текущего фрагмента и показ или скрытие панели действий
    public void setCurrentFragmentType(int value) {
        // The main and map screens run without the action bar, and every other type shows it.
        mCurrentFragmentType = value;

        switch (value) {
            case Config.FTYPE_MAIN:
            case Config.FTYPE_MAP:
                getActionBar().hide();
                break;

            default:
                getActionBar().show();
                break;
        }
    }

    // Выбор пункта меню
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Logger.trace("MainActivity.onItemClick", mDrawerLayout != null, position);
        if (mDrawerLayout != null) {
            // The adapter's item id is used as the screen type, so MainMenuAdapter must return the
            // Config FTYPE constants as ids.
            final int type = (int) id;
            switch (type) {
                case Config.FTYPE_MAIN:
                    Analytics.selectMainMenu("main");
                    openFragment(type, null);
                    break;

                case Config.FTYPE_LOCATION:
                    Analytics.selectMainMenu("location");
                    // The callback passed to setCity refreshes list and service screens in place
                    // and sends business, order and gallery screens back to main; other screens
                    // stay as they are.
                    UserLocation.setCity(new Runnable() {
                        @Override public void run() {
                            switch (mCurrentFragmentType) {
                                case Config.FTYPE_BSN_LIST:
                                case Config.FTYPE_FSERVICE:
                                    ((BaseFragment) getCurrentFragment()).refresh();
                                    break;

                                case Config.FTYPE_BSN:
                                case Config.FTYPE_ORDER:
                                case Config.FTYPE_GALLERY:
                                    openFragment(Config.FTYPE_MAIN, null);
                                    break;
                            }
                        }
                    });
                    break;

                case Config.FTYPE_MAP:
                    Analytics.selectMainMenu("map");
                    // The map and specials screens need a city: when none is set, the city is
                    // chosen first and the screen is opened from the setCity callback.
                    if (UserLocation.getCity() != null) {
                        openMap();
                    }
                    else {
                        UserLocation.setCity(new Runnable() {
                            @Override public void run() {
                                openMap();
                            }
                        });
                    }
                    break;

                case Config.FTYPE_SPECIALS:
                    Analytics.selectMainMenu("specials");
                    if (UserLocation.getCity() != null) {
                        openFragment(type, null);
                    }
                    else {
                        UserLocation.setCity(new Runnable() {
                            @Override public void run() {
                                openFragment(type, null);
                            }
                        });
                    }
                    break;

                case Config.FTYPE_ORDER_LIST:
                    Analytics.selectMainMenu("orders_list");
                    openFragment(type, null);
                    break;

                case Config.FTYPE_SETTINGS:
                    Analytics.selectMainMenu("settings");
                    openFragment(type, null);
                    break;

                case Config.FTYPE_FEEDBACK:
                    Analytics.selectMainMenu("support");
                    openFeedBack();
                    break;

                case Config.FTYPE_EXIT:
                    // Returns before closeDrawer because the activity is finishing.
                    finish();
                    return;
            }

            // The drawer closes after every other item, including ids that match no case.
            mDrawerLayout.closeDrawer(mDrawer);
        }
    }

    // Открытие карты
    private void openMap() {
        // Requires a set city, which both callers ensure. The map is centred on the city's
        // coordinates at zoom 11, with type ALL and value 0.
        City city = UserLocation.getCity();
        Bundle bundle = new Bundle();
        bundle.putFloat(Config.BUNDLE_LATITUDE, city.latitude);
        bundle.putFloat(Config.BUNDLE_LONGITUDE, city.longitude);
        bundle.putInt(Config.BUNDLE_ZOOM, 11);
        bundle.putInt(Config.BUNDLE_TYPE, GMapFragment.ALL);
        bundle.putLong(Config.BUNDLE_VALUE, 0);
        openFragment(Config.FTYPE_MAP, bundle);
    }

    // Открытие приложения email для отпраки отзыва о приложении
    private void openFeedBack() {
        // The subject is built from the app name, version, "android", the OS release, "от" and the
        // saved user name, which is empty when none is stored.
        StringBuilder subject = new StringBuilder(getString(R.string.app_name));
        subject.append(" ")
                .append(getAppVersion())
                .append(" android ")
                .append(Build.VERSION.RELEASE)
                .append(" от ")
                .append(getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE).getString(Config.SK_USER_NAME, ""));

        String address = getString(R.string.feedback_email);

        // The subject is URI-encoded so its spaces and Cyrillic text survive inside the mailto
        // URI; the address is inserted as is.
        Uri data = Uri.parse("mailto:" + address + "?subject=" + Uri.encode(subject.toString()));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(data);
        try {
            // Without an app that handles mailto, startActivity throws ActivityNotFoundException
            // and a toast is shown instead.
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.notification_feedback_error, Toast.LENGTH_LONG).show();
        }
    }

    // Получение версии приложения
    public static String getAppVersion() {
        // Like getAppVersionCode below, this needs the static context set by initManagers; the
        // fallback value is returned only when the package lookup fails.
        String version = "unknown";

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return version;
    }

    // Получение кода версии приложения
    public static int getAppVersionCode() {
        int version = 0;

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return version;
    }

    // Возврат на предыдущий фрагмент
    @Override
    public void onBackPressed() {
        // Leaving the business screen with items in the basket asks first; the basket gets the
        // business's bundle.
        if (ShopBasket.getDeliveryItemsCount() > 0 && mCurrentFragmentType == Config.FTYPE_BSN) {
            // The dialog opens with back set to true, so clearing the basket calls onBackPressed
            // again, and that call now goes through because the item count is zero.
            openFullShopBasketDialog(true, mCurrentFragmentType, getCurrentFragment().getArguments());
        }
        else {
            super.onBackPressed();
        }
    }

    // Диалог при попытке вернуться на предыдущий фрагмент нли открыть другой при наличии товаров в корзине
    private void openFullShopBasketDialog(final boolean back, final int fragmentType, final Bundle bundle) {
        // Neutral only dismisses. Negative clears the basket and retries the original step, which
        // now passes the basket check. Positive opens the delivery screen with the same bundle.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEUTRAL: // отмена
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: // очистить корзину
                        ShopBasket.clear();
                        if (back) {
                            onBackPressed();
                        }
                        else {
                            openFragment(fragmentType, bundle);
                        }
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_POSITIVE: // в корзину
                        openFragment(Config.FTYPE_DELIVERY, bundle);
                        dialog.dismiss();
                        break;
                }
            }
        };

        // The dialog is not cancelable, so the user must press one of its buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.dialog_full_shop_basket_title))
                .setMessage(getString(R.string.dialog_full_shop_basket_message))
                .setNegativeButton(getString(R.string.dialog_full_shop_basket_negative), listener)
                .setNeutralButton(getString(R.string.dialog_full_shop_basket_neutral), listener);

        // The button that leads to the basket is left out when the delivery screen is already
        // shown.
        if (mCurrentFragmentType != Config.FTYPE_DELIVERY) {
            builder.setPositiveButton(getString(R.string.dialog_full_shop_basket_positive), listener);
        }
        builder.create().show();
    }

    // Открытие навигационной панели
    public void openMenu() {
        // Depends on initDrawer having found the drawer views.
        mDrawerLayout.openDrawer(mDrawer);
    }

    // Получение сохранённого uuid телефона или его генерация
    private String getUUID() {
        SharedPreferences sp = getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);
        // The UUID is generated once and then reused; commit writes synchronously, unlike the
        // apply used for the install date.
        String s = sp.getString(Config.SK_UUID, "");
        if (s.isEmpty()) {
            s = generateUUID();
            sp.edit().putString(Config.SK_UUID, s).commit();
            Logger.trace("MainActivity", "getUUID first save: ", s);
        }

        return s;
    }

    // Генерация uuid
    private String generateUUID() {
        // When no device id is read, a random number with a fixed prefix is used instead.
        // nameUUIDFromBytes then derives a name-based UUID, so the same input always gives the
        // same UUID.
        String s = DeviceIdGenerate.readDeviceId(context);
        if (s == null) {
            s = "concierge-" + new Random().nextInt(Integer.MAX_VALUE);
            Logger.trace("MainActivity", "DeviceId is EMPTY. Generate random: ", s);
        }

        return UUID.nameUUIDFromBytes(s.getBytes()).toString();
    }
}
