/*
 * Keeps the user's current city in static state and offers a dialog where the user picks a country
 * and city by hand or asks the app to detect the city. init reads the stored city id, starts a
 * background download of the country list and, when no id is stored, starts GPS and network
 * location updates. Detection waits, reads the last known position and sends it to a city search.
 * The search parser moves the spinners to the result through the UI handler. Every field is static
 * and shared between the UI thread and worker threads, and close stops updates and clears the
 * dialogs, handler, context and location manager.
 */
package com.belnonex.android.managers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.CityAdapter;
import com.belnonex.android.adapters.CountryAdapter;
import com.belnonex.android.components.CustomProgressDialog;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.db.tables.City;
import com.belnonex.android.db.tables.Country;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.push.GcmRegistrator;
import com.belnonex.android.utils.ParserUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;

public class UserLocation
{
    private static Context              mContext;
    private static LocationManager      mLocationManager;
    private static SharedPreferences    mPreferences;
    private static Handler              mUIHandler;
    /**
     * Set to true only when a city search succeeds, and reset to false each time a new dialog is
     * built, so the analytics call in saveCity reports whether detection ran since the dialog
     * opened.
     */
    private static boolean              mAuto;
    /**
     * Non-null while a location dialog exists; setCity does nothing while it is set, so at most
     * one dialog is shown at a time.
     */
    private static AlertDialog          mDialog;
    /**
     * Progress dialog for detection; several callbacks may dismiss it, so each one checks for null
     * and then clears it.
     */
    private static Dialog               mProgress;
    private static Spinner              mSpCountry;
    private static Spinner              mSpCity;
    /**
     * Current city, or null until a stored id is found in the database or the user saves a choice.
     */
    private static City                 mCity;

    public static void init(Context context)
    {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mPreferences = mContext.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);
        mUIHandler = new Handler();
        // The stored id defaults to -1, meaning no city was ever saved; for example a stored id of
        // 7 leads to a database lookup of city 7, which may return null and leave mCity unset.
        long cityId = mPreferences.getLong(Config.SK_CITY_ID, -1);

        // The country list is requested on every init, whether or not a city is stored.
        loadCountryList();

        if (cityId > -1) {
            try {
                mCity = OrmHelperFactory.getHelper().getCityDAO().queryForId(cityId);
            }
            catch (SQLException exception) {
                Logger.traceException("UserLocation", "init() exception =", exception);
            }
        }
        else {
            // With no saved city, location updates start here instead of a lookup.
            start();
        }
    }

    /**
     * The download runs on a daemon thread; its parser stores the result and posts the UI refresh
     * to mUIHandler.
     */
    private static void loadCountryList()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                Connect.loadCountryList(new CountryListParser());
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * True when either provider is on; the neutral button uses this to choose between opening the
     * location settings and running detection.
     */
    private static boolean getEnabled()
    {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
               || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Uses only cached fixes, not a fresh one: the GPS fix is preferred, the network fix is the
     * fallback, and the result is null when neither provider is enabled or neither has a cached
     * fix.
     */
    public static Location getLocation()
    {
        Location location = null;
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (location == null && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return location;
    }

    /**
     * Each provider is registered in its own try block, so a missing provider or a denied
     * permission for one still lets the other register.
     */
    private static void start()
    {
        // запрос постоянных обновлений местоположения
        try {
            // Updates are requested at most every 1000 ms and only after 1000 m of movement.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1000, mLocationListener);
        }
        catch (Exception exception) {
            // если провайдер не найден или ошибка в правах доступа
        }

        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1000, mLocationListener);
        }
        catch (Exception exception) {
            // если провайдер не найден или ошибка в правах доступа
        }
    }

    private static void stop()
    {
        try {
            mLocationManager.removeUpdates(mLocationListener);
        }
        catch (Exception exception) {
            // если ошибка в правах доступа
        }
    }

    /**
     * Dismisses both dialogs and clears their fields before dropping the handler and context they
     * depend on.
     */
    public static void close()
    {
        stop();

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        // References to the context are dropped here, so init must be called again before any
        // other method. Posted work is dropped too, and callbacks that arrive later post nothing.
        if (mUIHandler != null) mUIHandler.removeCallbacksAndMessages(null);
        mUIHandler = null;
        mContext = null;
        mLocationManager = null;
    }

    /**
     * Only onProviderEnabled acts; the other callbacks are empty, so updates themselves change no
     * state here.
     */
    private static LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            // When network location becomes available, the country list is requested again.
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) loadCountryList();
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    };

    /**
     * The finisher runs only after the positive button saves a city, just before the dialog
     * closes; the cancel button closes without running it.
     */
    public static void setCity(final Runnable finisher)
    {
        if (mDialog == null) {
            mAuto = false;
            final CountryAdapter countryAdapter = new CountryAdapter(mContext);
            final CityAdapter cityAdapter = new CityAdapter(mContext);
            ViewGroup contentView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_location, null);

            mSpCountry = (Spinner) contentView.findViewById(R.id.dl_country);
            mSpCountry.setAdapter(countryAdapter);

            mSpCity = (Spinner) contentView.findViewById(R.id.dl_city);
            mSpCity.setAdapter(cityAdapter);

            // The city adapter is filled here directly because the country selection listener is
            // attached only afterwards.
            if (mCity != null) {
                mSpCountry.setSelection(countryAdapter.getPositionById(mCity.country.id));
                cityAdapter.refresh(new ArrayList<>(mCity.country.cities));
                mSpCity.setSelection(cityAdapter.getPositionById(mCity.id));
            }

            mSpCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Each country selection replaces the city list with a copy of that country's
                    // cities.
                    cityAdapter.refresh(new ArrayList<>(((Country) mSpCountry.getSelectedItem()).cities));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            // Buttons get null listeners here and real ones in onShow; clicks on the standard
            // buttons would otherwise dismiss the dialog, while here it must stay open on a failed
            // save or during detection.
            mDialog = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle)
                .setView(contentView)
                .setCancelable(false)
                .setTitle(R.string.main_menu_location)
                .setPositiveButton(R.string.dialog_location_positive, null)
                .setNegativeButton(R.string.dialog_location_negative, null)
                .setNeutralButton(R.string.dialog_location_neutral, null)
                .create();

            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The tag holds the button constant set in onShow, which lets one listener
                    // serve all three buttons.
                    int which = (Integer) view.getTag();
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            mDialog.dismiss();
                            mDialog = null;
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            // With no provider enabled, the system location settings open;
                            // otherwise a progress dialog covers the wait while loadCity works.
                            if (!getEnabled()) {
                                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                Toast.makeText(mContext, R.string.dialog_location_disabled_providers, Toast.LENGTH_LONG).show();
                            }
                            else {
                                mProgress = new CustomProgressDialog(mContext);
                                mProgress.show();
                                loadCity();
                            }
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // When no city is selected, saveCity returns false and the dialog
                            // stays open.
                            if (saveCity()) {
                                if (finisher != null) finisher.run();
                                mDialog.dismiss();
                                mDialog = null;
                            }
                            break;
                    }
                }
            };

            mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    // getButton returns the buttons only once the dialog is shown, which is why
                    // the listeners and tags are attached here.
                    Button btn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btn.setOnClickListener(listener);
                    btn.setTag(DialogInterface.BUTTON_POSITIVE);
                    btn = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btn.setOnClickListener(listener);
                    btn.setTag(DialogInterface.BUTTON_NEGATIVE);
                    btn = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    btn.setOnClickListener(listener);
                    btn.setTag(DialogInterface.BUTTON_NEUTRAL);
                }
            });

            mDialog.show();
        }
    }

    /**
     * Runs on a new, non-daemon thread: it sleeps 5 seconds, reads the cached location and then
     * either reports failure on the UI thread or starts the city search on this thread.
     */
    private static void loadCity()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // задержка перед получением местоположения
                try {
                    Thread.sleep(5000);
                }
                catch (InterruptedException exception) {
                    // noop
                }

                // After close there is neither a location manager to ask nor a screen to tell.
                Location location = mUIHandler != null ? getLocation() : null;
                if (location == null) {
                    if (mUIHandler != null) mUIHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The country list callback may have closed the progress already.
                            if (mProgress != null) {
                                mProgress.dismiss();
                                mProgress = null;
                            }
                            Toast.makeText(mContext, R.string.dialog_location_empty_location, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else {
                    // SearchCityParser receives the reply and sets the spinners, the mAuto flag
                    // and the progress dialog.
                    Connect.searchCity(new SearchCityParser(), location.getLatitude(), location.getLongitude());
                }
            }
        });
        thread.start();
    }

    /**
     * Example: with mCity id 3, selecting city 5 stores 5 and sends the push token, selecting 3
     * stores 3 and sends nothing, and the first save always sends it. Analytics is reported even
     * when nothing is selected.
     */
    private static boolean saveCity()
    {
        City city = (City) mSpCity.getSelectedItem();
        boolean saved = city != null;
        boolean first = mCity == null;

        if (saved) {
            mPreferences.edit().putLong(Config.SK_CITY_ID, city.id).apply();
            if (first || mCity.id != city.id) GcmRegistrator.sendGcmToken(mContext);
            mCity = city;
        }

        Analytics.changeUserLocation(mAuto, first);

        return saved;
    }


    public static City getCity()
    {
        return mCity;
    }

    /**
     * Each call overwrites the stored city id with the city of the first business in the database,
     * then reads it back with a default of 0, unlike the -1 default used in init.
     */
    public static long getCityId()
    {
        try {
            Business business = OrmHelperFactory.getHelper().getBusinessDAO().getFirstBusiness();
            mPreferences.edit().putLong(Config.SK_CITY_ID, business.cityId).apply();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return mPreferences.getLong(Config.SK_CITY_ID, 0);
    }

    /**
     * Maps the current city's country id to a currency string resource; no city, or a country
     * other than the three listed, gives an empty string.
     */
    public static String getCurrency()
    {
        if (mCity == null) return "";

        int id = -1;
        switch ((int) mCity.country.id) {
            case Config.RUSSIA_ID:
                id = R.string.russia_currency;
                break;
            case Config.KAZAKHSTAN_ID:
                id = R.string.kazakhstan_currency;
                break;
            case Config.GEORGIA_ID:
                id = R.string.georgia_currency;
                break;
        }

        // -1 marks an unmatched country, so only a resolved resource id is looked up.
        return id > 0 ? mContext.getString(id) : "";
    }

    /**
     * Reads the status field in the reply body: 200 gives the city and country ids to select, 503
     * and 404 give a "city not found" message, and any other status shows nothing.
     */
    private static class SearchCityParser implements IResponseParser
    {
        @Override
        public void parse(Object data, String url)
        {
            JsonObject object = JsonObject.readFrom((String) data);
            int status = object.get("status").asInt();
            switch (status) {
                case 200:
                    object = object.get("data").asObject();
                    final long cityId = object.get("id").asLong();
                    final long countryId = object.get("country_id").asLong();
                    // Set before the post, so a save made after this reply counts as detected.
                    mAuto = true;
                    if (mUIHandler != null) mUIHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The country is selected first, then the city position is looked up
                            // in the city adapter.
                            mSpCountry.setSelection(((CountryAdapter) mSpCountry.getAdapter()).getPositionById(countryId));
                            mSpCity.setSelection(((CityAdapter) mSpCity.getAdapter()).getPositionById(cityId));
                        }
                    });
                    break;
                case 503:
                case 404:
                    if (mUIHandler != null) mUIHandler.post(new Runnable() {
                        @Override
                        public void run() { Toast.makeText(mContext, R.string.dialog_location_not_city, Toast.LENGTH_LONG).show(); }
                    });
                    break;
            }

            // Runs after every status, so the progress dialog is closed even when no message is
            // shown.
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        /**
         * Transport errors close the progress dialog and show the same "city not found" message as
         * a 404.
         */
        @Override
        public void error(int status)
        {
            if (mUIHandler != null) mUIHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    if (mProgress != null) {
                        mProgress.dismiss();
                        mProgress = null;
                    }
                    Toast.makeText(mContext, R.string.dialog_location_not_city, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Stores the parsed countries, then on the UI thread closes any progress dialog and refreshes
     * the country spinner if a dialog has built it.
     */
    private static class CountryListParser implements IResponseParser
    {
        @Override
        public void parse(Object data, String url)
        {
            ParserUtils.parseCountryList(JsonArray.readFrom((String) data));

            if (mUIHandler != null) mUIHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    if (mProgress != null) {
                        mProgress.dismiss();
                        mProgress = null;
                    }

                    if (mSpCountry != null) ((CountryAdapter) mSpCountry.getAdapter()).refresh();
                }
            });
        }

        /**
         * Only the offline status gets a message; other error statuses are ignored.
         */
        @Override
        public void error(int status)
        {
            // -2: нет подключения к интернету
            if (status == Connect.ERROR_OFFLINE) {
                if (mUIHandler != null) mUIHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (mProgress != null) {
                            mProgress.dismiss();
                            mProgress = null;
                        }
                        Toast.makeText(mContext, R.string.notification_offline, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
