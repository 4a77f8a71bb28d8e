package com.belnonex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnonex.android.db.tables.GroupItem;

import java.util.List;

/**
 * Lists the items of a group by title. The list is kept by reference; null shows no rows.
 */
public class GroupListAdapter extends BaseAdapter {
    private Context mContext;
    private List<GroupItem> data;

    public GroupListAdapter(Context context, List<GroupItem> data) {
        mContext = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The position, so it is never negative and GroupFragment handles every row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        GroupItem item = (GroupItem) getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.title);

        return convertView;
    }
}
