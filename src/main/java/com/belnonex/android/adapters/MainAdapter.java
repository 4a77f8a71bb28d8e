/*
 * Supplies the home screen with a fixed set of nine entries, seven business categories followed by
 * two fast-service types, each shown as a button with a label and an icon above it. The
 * constructor builds the whole list once, so the entries and their order never change afterwards.
 * getView reuses a recycled view when one is passed in and otherwise inflates main_item, then
 * bindView fills it. getItemId returns the entry's Config type constant rather than the position,
 * so an id-based click callback receives that constant as the row id.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.holders.MainItem;

import java.util.ArrayList;

public class MainAdapter extends BaseAdapter {
    /**
     * Used both to inflate rows and to resolve the string and drawable resources while binding.
     */
    private Context mContext;
    /**
     * Display order follows insertion order in the constructor, so position 0 is the restaurant
     * delivery entry and position 8 the info entry.
     */
    private ArrayList<MainItem> mData;
    
    public MainAdapter(Context context) {
        mContext = context;
        mData = new ArrayList<MainItem>();

        MainItem item = new MainItem();
        item.nameId = R.string.bsn_type_restaurant_delivery;
        item.iconId = R.drawable.ic_delivery;
        item.id = Config.BUSINESS_TYPE_RESTAURANT_DELIVERY;
        mData.add(item);
        
        item = new MainItem();
        item.nameId = R.string.bsn_type_restaurant;
        item.iconId = R.drawable.ic_restaurant;
        item.id = Config.BUSINESS_TYPE_RESTAURANT;
        mData.add(item);

        item = new MainItem();
        item.nameId = R.string.bsn_type_service_station;
        item.iconId = R.drawable.ic_service_station;
        item.id = Config.BUSINESS_TYPE_SERVICE_STATION;
        mData.add(item);

        item = new MainItem();
        item.nameId = R.string.bsn_type_carwash;
        item.iconId = R.drawable.ic_carwash;
        item.id = Config.BUSINESS_TYPE_CARWASH;
        mData.add(item);

        item = new MainItem();
        item.nameId = R.string.bsn_type_sauna;
        item.iconId = R.drawable.ic_sauna;
        item.id = Config.BUSINESS_TYPE_SAUNA;
        mData.add(item);

        item = new MainItem();
        item.nameId = R.string.bsn_type_beauty;
        item.iconId = R.drawable.ic_beauty;
        item.id = Config.BUSINESS_TYPE_BEAUTY;
        mData.add(item);

        item = new MainItem();
        item.nameId = R.string.bsn_type_store;
        item.iconId = R.drawable.ic_store;
        item.id = Config.BUSINESS_TYPE_STORE;
        mData.add(item);

        item = new MainItem();
        item.nameId = R.string.fs_type_taxi;
        item.iconId = R.drawable.ic_taxi;
        item.id = Config.FAST_SERVICE_TYPE_TAXI;
        mData.add(item);

        item = new MainItem();
        item.nameId = R.string.fs_type_info;
        item.iconId = R.drawable.ic_info;
        item.id = Config.FAST_SERVICE_TYPE_INFO;
        mData.add(item);
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the Config constant stored in id, so position 3 yields BUSINESS_TYPE_CARWASH
        // instead of 3.
        return ((MainItem) getItem(position)).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(parent);
        }
        bindView(position, convertView);
        return convertView;
    }
    
    private void bindView(int position, View convertView) {
        MainItem item = (MainItem) getItem(position);
        // The inflated main_item root is cast directly to Button, so that layout must have a
        // Button as its root view or this cast throws ClassCastException.
        Button btn = (Button) convertView;
        
        btn.setText(mContext.getResources().getString(item.nameId));
        // The icon goes in the top slot, so it appears above the label, and its intrinsic size is
        // used as its bounds.
        btn.setCompoundDrawablesWithIntrinsicBounds(null, 
            mContext.getResources().getDrawable(item.iconId), null, null);
    }
    
    private View createView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.main_item, parent, false);
    }
}
