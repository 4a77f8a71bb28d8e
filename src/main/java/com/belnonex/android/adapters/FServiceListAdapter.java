/*
 * Lists FService records of one type for the user's current city, showing each record's title and
 * phone in an fs_list_item row. The list is read from the database in the constructor and by
 * refresh, which notifies observers only after a successful query. Rows are reused as given, and
 * their two TextViews are looked up by id on every bind, with no holder.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnonex.android.R;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.FService;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.UserLocation;

import java.sql.SQLException;
import java.util.List;

public class FServiceListAdapter extends BaseAdapter
{
    private Context mContext;
    private List<FService> data;

    /**
     * Passed to the DAO query with the city id to choose which records are listed.
     */
    private int mFSType;

    public FServiceListAdapter(Context context, int fsType)
    {
        super();

        mContext = context;
        mFSType = fsType;

        refresh();
    }

    public void refresh()
    {
        try
        {
            // The city id is read from UserLocation at each call, so a refresh after a city change
            // loads that city's records.
            data = OrmHelperFactory.getHelper().getFServiceDAO().getFServiceByType(mFSType, UserLocation.getCity().id);
            notifyDataSetChanged();
        }
        catch (SQLException e)
        {
            // On failure the previous list, or null, stays in place, and a null list makes
            // getCount report 0.
            Logger.traceException("FServiceListAdapter", ".refresh exception =", e);
        }
    }

    @Override
    public int getCount()
    {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id comes from the FService record.
        return ((FService)getItem(position)).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            view = createView(parent);
        }

        bindView(position, view);

        return view;
    }

    private void bindView(int position, View view)
    {
        // Views are found by id on each bind instead of cached, so both ids must exist in
        // fs_list_item.
        TextView label = (TextView)view.findViewById(R.id.fsl_label);
        label.setText(((FService)getItem(position)).title);

        TextView phone = (TextView)view.findViewById(R.id.fsl_phone);
        phone.setText(((FService)getItem(position)).phone);
    }

    private View createView(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        return inflater.inflate(R.layout.fs_list_item, parent, false);
    }
}
