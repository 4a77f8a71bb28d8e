/*
 * Backs the navigation menu with eight fixed entries, each pairing a label string and an icon with
 * an FTYPE constant from Config. The constructor fills the list once in display order, from the
 * main entry down to exit. getView inflates main_menu_item only when no recycled view is offered,
 * and bindView looks up the label and icon views by id on every call instead of caching them.
 * getItemId exposes the FTYPE constant, so a click listener receives that constant as the row id
 * rather than the position.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.holders.MainMenuItem;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Insertion order here is the on-screen order, so position 7 is the exit entry.
     */
    private ArrayList<MainMenuItem> mData;
    
    public MainMenuAdapter(Context context) {
        mContext = context;
        mData = new ArrayList<MainMenuItem>();

        MainMenuItem item = new MainMenuItem();
        item.nameId = R.string.main_menu_main;
        item.iconId = R.drawable.ic_menu_main;
        item.type = Config.FTYPE_MAIN;
        mData.add(item);
        
        item = new MainMenuItem();
        item.nameId = R.string.main_menu_order_list;
        item.iconId = R.drawable.ic_menu_order_list;
        item.type = Config.FTYPE_ORDER_LIST;
        mData.add(item);
        
        item = new MainMenuItem();
        item.nameId = R.string.main_menu_specials;
        item.iconId = R.drawable.ic_menu_specials;
        item.type = Config.FTYPE_SPECIALS;
        mData.add(item);
        
        item = new MainMenuItem();
        item.nameId = R.string.main_menu_map;
        item.iconId = R.drawable.ic_menu_map;
        item.type = Config.FTYPE_MAP;
        mData.add(item);
        
        item = new MainMenuItem();
        item.nameId = R.string.main_menu_location;
        item.iconId = R.drawable.ic_menu_location;
        item.type = Config.FTYPE_LOCATION;
        mData.add(item);
        
        item = new MainMenuItem();
        item.nameId = R.string.main_menu_settings;
        item.iconId = R.drawable.ic_menu_settings;
        item.type = Config.FTYPE_SETTINGS;
        mData.add(item);
        
        item = new MainMenuItem();
        item.nameId = R.string.main_menu_feedback;
        item.iconId = R.drawable.ic_menu_feedback;
        item.type = Config.FTYPE_FEEDBACK;
        mData.add(item);

        item = new MainMenuItem();
        item.nameId = R.string.main_menu_exit;
        item.iconId = R.drawable.ic_menu_exit;
        item.type = Config.FTYPE_EXIT;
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
        // The row id is the entry's type; for example, position 1 yields Config.FTYPE_ORDER_LIST.
        return ((MainMenuItem) getItem(position)).type;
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
        MainMenuItem item = (MainMenuItem) getItem(position);
        
        // findViewById runs on every bind because no holder is stored on the view, and both ids
        // must exist in main_menu_item or the calls below throw NullPointerException.
        TextView tv = (TextView) convertView.findViewById(R.id.main_menu_item_label);
        tv.setText(mContext.getResources().getString(item.nameId));

        ImageView iv = (ImageView) convertView.findViewById(R.id.main_menu_item_icon);
        // setImageResource loads the drawable directly from the resource id kept in the item.
        iv.setImageResource(item.iconId);
    }
    
    private View createView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.main_menu_item, parent, false);
    }
}
