/*
 * Lists the menu items of one business category, with optional "all" and "delivery" tabs and a
 * shop-basket action. Category name, ordering availability and business type come from the
 * arguments or, on recreation, from saved state; mBundle keeps a copy that onSaveInstanceState
 * writes back so those same keys are present next time. The adapter is built with the category id
 * and a flag set for delivery-only restaurants and stores. A broadcast receiver, registered in
 * onResume and removed in onPause, swaps the basket icon on the first menu item whenever the
 * basket changes.
 */
package com.belnonex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.RestMenuAdapter;
import com.belnonex.android.managers.ShopBasket;

public class RestMenuFragment extends BaseFragment implements TabHost.OnTabChangeListener {
    /**
     * Copy of the arguments or saved state; supplies the category id, the business type for the
     * delivery screen and the values saved on recreation.
     */
    private Bundle mBundle;
    private RestMenuAdapter restMenuAdapter;
    private ListView mList;
    /**
     * Whether ordering is available; it decides whether tabs are built and whether the basket item
     * is shown.
     */
    private boolean mHaveDelivery;
    private boolean isOnlyDelivery = false;
    private boolean isShop = false;
    private String mCategoryName;

    private Menu mMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rest_menu_fragment, container, false);

        setRetainInstance(true);

        if (savedInstanceState == null) {
            mCategoryName = getArguments().getString(Config.BUNDLE_CATEGORY_NAME);
            mHaveDelivery = getArguments().getBoolean(Config.BUNDLE_ORDERING_AVAILABILITY, false);
            // A missing type reads as -1, which leaves both this flag and isShop false.
            isOnlyDelivery = getArguments().getInt(Config.BUNDLE_BUSINESS_TYPE, -1) == Config.BUSINESS_TYPE_RESTAURANT_DELIVERY;
            isShop = getArguments().getInt(Config.BUNDLE_BUSINESS_TYPE, -1) == Config.BUSINESS_TYPE_STORE;
            // The copy keeps later edits to mBundle from touching the arguments bundle.
            mBundle = (Bundle) getArguments().clone();
        } else {
            mCategoryName = savedInstanceState.getString(Config.BUNDLE_CATEGORY_NAME);
            mHaveDelivery = savedInstanceState.getBoolean(Config.BUNDLE_ORDERING_AVAILABILITY, false);
            isOnlyDelivery = savedInstanceState.getInt(Config.BUNDLE_BUSINESS_TYPE, -1) == Config.BUSINESS_TYPE_RESTAURANT_DELIVERY;
            isShop = savedInstanceState.getInt(Config.BUNDLE_BUSINESS_TYPE, -1) == Config.BUSINESS_TYPE_STORE;
            mBundle = (Bundle) savedInstanceState.clone();
        }

        mType = Config.FTYPE_MENU;
        mList = (ListView) v.findViewById(R.id.mn_list);

        restMenuAdapter = new RestMenuAdapter(getActivity(), mBundle.getString(Config.BUNDLE_CATEGORY_ID), isOnlyDelivery || isShop);
        mList.setAdapter(restMenuAdapter);

        // Tabs appear only for business types other than delivery-only restaurants and stores, and
        // only when ordering is available.
        if (!isOnlyDelivery && !isShop && mHaveDelivery) {
            TabHost tabs = (TabHost) v.findViewById(R.id.mn_tabs);
            tabs.setup();
            tabs.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            tabs.setVisibility(View.VISIBLE);

            View indicator = inflater.inflate(R.layout.tab_indicator, tabs.getTabWidget(), false);
            TextView title = (TextView) indicator.findViewById(android.R.id.title);
            title.setText(getString(R.string.rest_menu_tab_all));
            TabHost.TabSpec spec = tabs.newTabSpec(getResources().getString(R.string.rest_menu_tab_all_id));
            spec.setIndicator(indicator);
            spec.setContent(R.id.tab1);
            tabs.addTab(spec);

            indicator = inflater.inflate(R.layout.tab_indicator_grey, tabs.getTabWidget(), false);
            title = (TextView) indicator.findViewById(android.R.id.title);
            title.setText(getString(R.string.rest_menu_tab_delivery));

            spec = tabs.newTabSpec(getResources().getString(R.string.rest_menu_tab_delivery_id));
            spec.setIndicator(indicator);
            spec.setContent(R.id.tab2);
            tabs.addTab(spec);

            // Starts on the second (delivery) tab; the listener is attached afterwards, so this
            // selection does not call onTabChanged and the adapter is refreshed for it by hand.
            tabs.setCurrentTab(1);
            restMenuAdapter.refresh(false);

            tabs.setOnTabChangedListener(this);
        }


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the category and type keys back so the savedInstanceState branch of onCreateView
        // finds them.
        outState.putAll(mBundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().getActionBar().setTitle(mCategoryName);

        // Registration here must stay paired with the unregister in onPause; unregistering a
        // receiver that was never registered throws.
        getActivity().registerReceiver(onShopBasketChanged, new IntentFilter(Config.IA_SHOP_BASKET_CHANGED));
        // Redraws list rows when returning to this screen, in case the basket changed elsewhere.
        updateShopBasketButton();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(onShopBasketChanged);

        super.onPause();
    }

    private BroadcastReceiver onShopBasketChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateShopBasketIcon();
        }
    };

    private void updateShopBasketIcon() {

        // mMenu stays null until onCreateOptionsMenu runs, so a broadcast arriving first changes
        // nothing.
        if (mMenu != null) {
            // Index 0 is the first item of the inflated menu, which the code treats as the basket.
            mMenu.getItem(0).setIcon(ShopBasket.getDeliveryItemsCount() == 0 ? R.drawable.ic_action_basket_empty : R.drawable.ic_action_basket_full);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.business_menu, menu);

        // Without ordering the basket item is hidden, but its icon is still kept current.
        if (!mHaveDelivery)
            menu.getItem(0).setVisible(false);

        mMenu = menu;

        updateShopBasketIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.bl_ab_shop_basket:
                // The delivery screen opens only with at least one delivery item; it receives the
                // business type, or -1 if none was given.
                if (ShopBasket.getDeliveryItemsCount() > 0) {
                    Bundle data = new Bundle();
                    data.putInt(Config.BUNDLE_BUSINESS_TYPE, mBundle.getInt(Config.BUNDLE_BUSINESS_TYPE, -1));
                    needOpenFragment(Config.FTYPE_DELIVERY, data);
                } else
                    Toast.makeText(getActivity(), getString(R.string.shop_basket_is_empty), Toast.LENGTH_LONG).show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Passes true only when the selected tab id equals the literal "all"; any other id shows the
     * delivery view.
     */
    @Override
    public void onTabChanged(String tabId) {
        ((RestMenuAdapter) mList.getAdapter()).refresh(tabId.equals("all"));
    }

    /**
     * Only asks the adapter to redraw its rows; the adapter's data is not reloaded.
     */
    private void updateShopBasketButton() {
        restMenuAdapter.notifyDataSetChanged();
    }
}
