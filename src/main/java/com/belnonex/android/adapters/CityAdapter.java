/*
 * Spinner adapter over a list of City records that the caller supplies through refresh, which
 * replaces the list and notifies observers. Until refresh is called the list is null and the
 * adapter reports zero rows. Closed rows use the app's spinner_item layout and drop-down rows use
 * the platform's simple_spinner_dropdown_item. Both are bound by setting the city name as the text
 * of the root TextView.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnonex.android.R;
import com.belnonex.android.db.tables.City;

import java.util.List;

/**
 * Represents adapter for choosing City entity
 */
public class CityAdapter extends BaseAdapter
{
    private Context mContext;
    private List<City> data;

    public CityAdapter(Context context)
    {
        mContext = context;
    }

    public void refresh(List<City> newData)
    {
        // The given list becomes the adapter's data; passing null empties the spinner.
        data = newData;
        notifyDataSetChanged();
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
        // The id comes from the City record itself, so callers can pass it back to
        // getPositionById.
        return ((City)getItem(position)).id;
    }

    public int getPositionById(long id)
    {
        // Stays -1 when no city has the id, or when the list is null or empty.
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
        // bindView casts the root to TextView, so this layout's root must be a TextView.
        return inflater.inflate(R.layout.spinner_item, parent, false);
    }

    private void bindView(int position, View view)
    {
        City item = (City)getItem(position);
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
        // Uses the platform's drop-down layout so that the open list gets the standard spinner
        // item styling. Its root is also a TextView.
        return inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }
}
