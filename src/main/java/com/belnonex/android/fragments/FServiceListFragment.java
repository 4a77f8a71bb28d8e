/*
 * Lists the fast services of one type. An adapter fills the list from local storage, and each time
 * the view is created the list is reloaded from the server. A daemon thread sends the request, and
 * the parser turns each JSON entry into an FService and inserts or updates it. It then posts back
 * to the UI thread to hide the spinner and refresh the adapter. Tapping a row logs analytics and
 * starts a call to that service's phone number.
 */
package com.belnonex.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.FServiceListAdapter;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.FService;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.utils.PhoneUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.sql.SQLException;

public class FServiceListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private int mFSType;
    private ListView mListView;
    private ProgressBar mProgress;
    private Handler mUIHandler;
    private FServiceListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fservice_list, container, false);
        // The instance is kept across configuration changes, and the type is also written to the
        // saved state so it can be read back when a saved state is passed in.
        setRetainInstance(true);

        // On first creation the arguments must be present, since getInt is called on them
        // directly.
        if (savedInstanceState == null)
            mFSType = getArguments().getInt(Config.BUNDLE_BUSINESS_TYPE);
        else
            mFSType = savedInstanceState.getInt(Config.BUNDLE_BUSINESS_TYPE);

        mType = Config.FTYPE_FSERVICE;
        mUIHandler = new Handler();

        adapter = new FServiceListAdapter(getActivity(), mFSType);

        mListView = (ListView) layout.findViewById(R.id.fsl_list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(adapter);

        mProgress = (ProgressBar) layout.findViewById(R.id.fsl_progress);
        // The spinner is shown every time, even when the adapter already has rows; the parser
        // callbacks hide it.
        mProgress.setVisibility(View.VISIBLE);

        // The server load starts on each onCreateView, with no refresh from storage beforehand.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Connect.loadFServiceList(new FServiceListParser(), mFSType);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return layout;
    }

    @Override
    public void onResume() {

        super.onResume();
        getActivity().getActionBar().setTitle(getTitle(mFSType));
    }

    // service types are the negated category ids
    private static int getTitle(int type) {

        // An unlisted type gives 0.
        int title = 0;

        switch (type) {
            case Config.FAST_SERVICE_TYPE_TAXI:
                title = R.string.fs_type_taxi;
                break;

            case Config.FAST_SERVICE_TYPE_EMERGENCY:
                title = R.string.fs_type_emergency;
                break;

            case Config.FAST_SERVICE_TYPE_INFO:
                title = R.string.fs_type_info;
                break;
        }
        return title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt(Config.BUNDLE_BUSINESS_TYPE, mFSType);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Analytics.fserviceListClick(mFSType);

        // The row at the tapped position is taken as an FService, and its phone number is passed
        // to PhoneUtils.call.
        FService fService = (FService) mListView.getAdapter().getItem(position);
        PhoneUtils.call(getActivity(), fService.phone);
    }

    @Override
    public void refresh() {
        ((FServiceListAdapter)mListView.getAdapter()).refresh();
    }

    private class FServiceListParser implements IResponseParser {

        @Override
        public void parse(Object response, String url) {

            // Expects an object whose "data" key holds the array; each entry must carry id, title,
            // category_id, phone and location_city_id.
            JsonObject jResponse = JsonObject.readFrom((String) response);
            JsonArray jArray = jResponse.get("data").asArray();
            JsonObject jData;

            FService fService;
            int size = jArray.size();

            for (int i = 0; i < size; i++) {
                jData = (JsonObject) jArray.get(i);

                fService = new FService();
                fService.id = jData.get("id").asLong();
                fService.title = jData.get("title").asString();
                // The sign is flipped, so a category_id of 2 is stored as type -2.
                fService.type = -jData.get("category_id").asInt();
                fService.phone = jData.get("phone").asString();
                fService.cityId = jData.get("location_city_id").asLong();

                try {
                    // Each entry is inserted or updated on its own; a failed write is logged and
                    // the loop goes on with the next entry.
                    OrmHelperFactory.getHelper().getFServiceDAO().insertOrUpdate(fService);
                } catch (SQLException e) {
                    Logger.traceException("FServiceListFragment", "parse()", e);
                }
            }

            // Posted only after all entries are stored, so the refresh sees the whole list.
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

                    // Once the screen is detached, no toast is shown; otherwise "%" in the text
                    // becomes the error code.
                    if (getActivity() != null) {

                        String message = getActivity().getString(R.string.notification_connection_error);
                        Toast.makeText(getActivity(), message.replace("%", String.valueOf(code)), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
