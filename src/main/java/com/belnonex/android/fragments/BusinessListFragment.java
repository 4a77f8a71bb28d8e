/*
 * Shows the businesses of one type, which comes from the bundle; an adapter fills the list from
 * local storage, and the list is then reloaded from the server. On creation a daemon thread first
 * disables the stored businesses of that type and then requests the list. The parser hands each
 * received business to ParserUtils and posts back to the UI thread to hide the spinner and refresh
 * the adapter. Restaurant-delivery lists use their own adapter but request restaurant businesses.
 * A tap opens a business screen, and the menu opens a map centred on the user's city.
 */
package com.belnonex.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.BusinessListMainAdapter;
import com.belnonex.android.adapters.DeliveryListAdapter;
import com.belnonex.android.adapters.IRefresh;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.City;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.utils.ParserUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.sql.SQLException;

public class BusinessListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private int mBType;
    private ListView mListView;
    private ProgressBar mProgress;
    private Handler mUIHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.business_list, container, false);
        // The instance is kept across configuration changes, and the type is also written to the
        // saved state so it can be read back when a saved state is passed in.
        setRetainInstance(true);

        // On first creation the arguments must be present, since getInt is called on them
        // directly; after that the type comes from the saved state.
        if (savedInstanceState == null)
            mBType = getArguments().getInt(Config.BUNDLE_BUSINESS_TYPE);
        else
            mBType = savedInstanceState.getInt(Config.BUNDLE_BUSINESS_TYPE);

        mType = Config.FTYPE_BSN_LIST;
        mUIHandler = new Handler();
        BaseAdapter adapter;

        // Only the restaurant-delivery type gets the delivery adapter; every other type uses the
        // main adapter keyed by mBType.
        if (mBType == Config.BUSINESS_TYPE_RESTAURANT_DELIVERY)
            adapter = new DeliveryListAdapter(getActivity());
        else
            adapter = new BusinessListMainAdapter(getActivity(), mBType);

        mListView = (ListView) layout.findViewById(R.id.bl_list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(adapter);

        // The spinner is shown only when the adapter starts empty; otherwise mProgress stays null,
        // and the parser callbacks check for that before hiding it.
        if (adapter.getCount() <= 0) {
            mProgress = (ProgressBar) layout.findViewById(R.id.bl_progress);
            mProgress.setVisibility(View.VISIBLE);
        }
        loadBusinessList();
        return layout;
    }

    private void loadBusinessList() {

        // The database update and the request run off the UI thread; as a daemon, this thread does
        // not keep the process alive.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    OrmHelperFactory.getHelper().getBusinessDAO().disableBusinesses(mBType);

                } catch (SQLException e1) {
                    // A failed update is only printed, and the request is still sent.
                    e1.printStackTrace();
                }

                // the delivery list is loaded from the restaurant businesses
                if (mBType == Config.BUSINESS_TYPE_RESTAURANT_DELIVERY)
                    Connect.loadBusinessList(new BusinessListParser(), Config.BUSINESS_TYPE_RESTAURANT);
                else
                    Connect.loadBusinessList(new BusinessListParser(), mBType);
            }
        });
        thread.setDaemon(true);
        thread.start();
        // Refreshes at once with what is stored now, without waiting for the thread.
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt(Config.BUNDLE_BUSINESS_TYPE, mBType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title follows mBType; getTitle returns 0 for a type it does not list.
        getActivity().getActionBar().setTitle(getTitle(mBType));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.business_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isSelected = true;

        switch (item.getItemId()) {
            case R.id.bl_ab_map:
                Analytics.businessListOpenMap(mBType);

                // The map gets the current city's coordinates, a fixed zoom of 11, the
                // business-list mode and the business type widened to a long.
                City city      = UserLocation.getCity();
                Bundle bundle  = new Bundle();

                bundle.putFloat(Config.BUNDLE_LATITUDE, city.latitude);
                bundle.putFloat(Config.BUNDLE_LONGITUDE, city.longitude);
                bundle.putInt(Config.BUNDLE_ZOOM, 11);
                bundle.putInt(Config.BUNDLE_TYPE, GMapFragment.BUSINESS_LIST);
                bundle.putLong(Config.BUNDLE_VALUE, mBType);

                needOpenFragment(Config.FTYPE_MAP, bundle);
                break;

            default:
                // Items not handled here get the default handling and its result.
                isSelected = super.onOptionsItemSelected(item);
                break;
        }
        return isSelected;
    }

    /**
     * Maps a business type to its title string resource, or 0 for an unknown type.
     */
    private static int getTitle(int type) {

        int title = 0;

        switch (type) {
            case Config.BUSINESS_TYPE_BEAUTY:
                title = R.string.bsn_type_beauty;
                break;

            case Config.BUSINESS_TYPE_CARWASH:
                title = R.string.bsn_type_carwash;
                break;

            case Config.BUSINESS_TYPE_SAUNA:
                title = R.string.bsn_type_sauna;
                break;

            case Config.BUSINESS_TYPE_RESTAURANT:
                title = R.string.bsn_type_restaurant;
                break;

            case Config.BUSINESS_TYPE_SERVICE_STATION:
                title = R.string.bsn_type_service_station;
                break;

            case Config.BUSINESS_TYPE_STORE:
                title = R.string.bsn_type_store;
                break;

            case Config.BUSINESS_TYPE_RESTAURANT_DELIVERY:
                title = R.string.bsn_type_restaurant_delivery;
                break;
        }
        return title;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Only a non-negative row id opens a business screen; the business type goes along in the
        // bundle.
        if (id >= 0) {
            Bundle bundle = new Bundle();
            bundle.putLong(Config.BUNDLE_BUSINESS_ID, id);
            bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, mBType);
            needOpenFragment(Config.FTYPE_BSN, bundle);
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void refresh() {
        ((IRefresh)mListView.getAdapter()).refresh();
    }

    private class BusinessListParser implements IResponseParser {

        @Override
        public void parse(Object response, String url) {

            // Runs on the loader thread: the response is a JSON array string, and each element is
            // cast to an object and passed to parseBusiness.
            JsonArray jArray = JsonArray.readFrom((String) response);
            JsonObject jData;

            int size = jArray.size();
            for (int i = 0; i < size; i++) {
                jData = (JsonObject) jArray.get(i);
                ParserUtils.parseBusiness(jData);
            }

            // mUIHandler was created on the UI thread in onCreateView, so the spinner and the
            // refresh run there.
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (mProgress != null)
                        mProgress.setVisibility(View.GONE);

                    refresh();
                }
            });
        }

        @Override
        public void error(final int code) {

            mUIHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (mProgress != null)
                        mProgress.setVisibility(View.GONE);

                    // Once the screen is detached, getActivity() is null and no toast is shown.
                    if (getActivity() != null) {

                        String message = getActivity().getString(R.string.notification_connection_error);
                        // The "%" in the error text is replaced by the code; code 500, for
                        // example, puts "500" in its place.
                        Toast.makeText(getActivity(), message.replace("%", String.valueOf(code)), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
