/*
 * Runs a business text search and lists the results. Submitting a query in the action-bar
 * SearchView builds a JSON request with the text, the known city and, when the checkbox is ticked,
 * coordinates, then sends it on a daemon thread. SearchParser turns the response's "data" array
 * into SearchedBusiness rows and posts the adapter update to mUIHandler, and errors become a toast
 * the same way. Tapping a row opens the business screen with the row's id and business type.
 */
package com.belnonex.android.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.SearchAdapter;
import com.belnonex.android.db.tables.City;
import com.belnonex.android.holders.SearchedBusiness;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.utils.ParserUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    private ListView mListView;
    private ProgressBar mProgress;
    private CheckBox mWithLocation;
    private Handler mUIHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.business_list, container, false);

        setRetainInstance(true);

        mType = Config.FTYPE_SEARCH;
        // Created in onCreateView, so it posts back to the UI thread that inflates the view.
        mUIHandler = new Handler();

        mListView = (ListView) v.findViewById(R.id.bl_list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(new SearchAdapter(getActivity()));

        mProgress = (ProgressBar) v.findViewById(R.id.bl_progress);
        mProgress.setVisibility(View.GONE);

        mWithLocation = (CheckBox) v.findViewById(R.id.search_with_location);
        // The location checkbox is shown here; by default the shared business_list layout does not
        // show it.
        mWithLocation.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle("");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay over the next screen.
        hideKeyboard();
    }

    /**
     * Acts only when some view has focus; clearing focus afterwards keeps the keyboard from
     * reappearing for that view.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            view.clearFocus();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setFocusable(true);
        // Expands the search field and asks for focus so the user can type at once.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Bundle data = new Bundle();
        // The adapter's row id is used as the business id.
        data.putLong(Config.BUNDLE_BUSINESS_ID, id);
        data.putInt(Config.BUNDLE_BUSINESS_TYPE, ((SearchedBusiness) parent
                .getAdapter().getItem(position)).type);
        needOpenFragment(Config.FTYPE_BSN, data);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        final JsonObject request = new JsonObject();
        request.add("text", query);
        // city_id is sent when a city is known; coordinates only when the checkbox is ticked.
        if (UserLocation.getCity() != null)
            request.add("city_id", UserLocation.getCity().id);

        // Coordinates prefer the device location, fall back to the city's coordinates, and are
        // omitted when neither is known.
        if (mWithLocation.isChecked()) {
            Location l = UserLocation.getLocation();
            if (l != null) {
                request.add("lat", l.getLatitude());
                request.add("lon", l.getLongitude());
            } else {
                City c = UserLocation.getCity();
                if (c != null) {
                    request.add("lat", c.latitude);
                    request.add("lon", c.longitude);
                }
            }
        }

        // The spinner is hidden again by SearchParser on both success and error.
        mProgress.setVisibility(View.VISIBLE);
        hideKeyboard();
        Thread search = new Thread(new Runnable() {
            @Override
            public void run() {
                Connect.sendSearch(new SearchParser(), request);
            }
        });
        search.setDaemon(true);
        search.start();

        // Returning false leaves the SearchView to carry out its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Typing alone sends nothing; only a submitted query starts a search.
        return false;
    }

    private class SearchParser implements IResponseParser {
        @Override
        public void parse(Object data, String url) {
            // Parsing and row building run before posting, so the UI thread only swaps the
            // finished list into the adapter.
            final JsonObject reqResult = JsonObject.readFrom((String) data);
            final JsonArray rawSearchedList = reqResult.get("data").asArray();
            int count = rawSearchedList.size();
            final ArrayList<SearchedBusiness> searchedList = new ArrayList<SearchedBusiness>(count);
            for (int index = 0; index < count; index++) {
                SearchedBusiness business = ParserUtils.parseSearchedBusiness(rawSearchedList.get(index).asObject());
                searchedList.add(business);
            }
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgress != null)
                        mProgress.setVisibility(View.GONE);
                    ((SearchAdapter) mListView.getAdapter()).refresh(searchedList);
                }
            });
        }

        @Override
        public void error(final int errorCode) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgress != null)
                        mProgress.setVisibility(View.GONE);
                    // The activity may be gone by the time the post runs, in which case no toast
                    // is shown.
                    if (getActivity() != null) {
                        String notification = getActivity().getString(
                                R.string.notification_connection_error);
                        // Each "%" in the message is replaced by the error code, as in the order
                        // list screen.
                        notification = notification.replace("%",
                                String.valueOf(errorCode));
                        Toast.makeText(getActivity(), notification, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }
    }

}
