/*
 * Spinner adapter over every Country in the database. The list is loaded in the constructor and
 * reloaded by refresh, which notifies observers only after a successful query. Closed rows are
 * inflated from spinner_item and drop-down rows from the platform's simple_spinner_dropdown_item.
 * Each is a TextView showing the country name, so the adapter's ids are the Country ids.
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
import com.belnonex.android.db.tables.Country;
import com.belnonex.android.managers.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * Represents adapter for choosing country
 */
public class CountryAdapter extends BaseAdapter
{
    private Context mContext;
    private List<Country> data;

    public CountryAdapter(Context context)
    {
        // The passed context is kept as given and used only to inflate rows.
        mContext = context;
        refresh();
    }

    public void refresh()
    {
        try
        {
            // Notification follows the assignment so that observers only ever see a freshly loaded
            // list.
            data = OrmHelperFactory.getHelper().getCountryDAO().getAll();
            notifyDataSetChanged();
        }
        catch (SQLException e)
        {
            // On failure the previous list, or null, stays in place and observers are not told.
            Logger.traceException("CountryAdapter", "refresh() exception =", e);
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
        // The id comes from the Country record, matching what getPositionById searches for.
        return ((Country)getItem(position)).id;
    }

    public int getPositionById(long id)
    {
        // Returns -1 when no country has the id, including when the list is null or empty.
        int result = -1;
        int size = getCount();
        for (int i = 0; i < size; i++)
        {
            if(data.get(i).id == id)
            {
                result = i;
                break;
            }
        }
        return result;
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

    private View createView(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The root must be a TextView, because bindView casts it to one.
        return inflater.inflate(R.layout.spinner_item, parent, false);
    }

    private void bindView(int position, View view)
    {
        Country item = (Country)getItem(position);
        ((TextView)view).setText(item.name);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent)
    {
        if(view == null)
        {
            view = createDropDownView(parent);
        }

        bindView(position, view);

        return view;
    }

    private View createDropDownView(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        return inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }
}
