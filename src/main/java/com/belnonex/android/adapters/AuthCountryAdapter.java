/*
 * Lists every country from the database as a spinner row that shows the country name with its
 * phone code, and loads that list once in the constructor. Phone codes come from a fixed switch
 * over three Config country ids. getItem returns the phone code string rather than the Country.
 * getCountryPosition turns a two-letter code into a row index so a caller can preselect a row.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Country;
import com.belnonex.android.managers.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * Represents adapter for choosing phone country code
 * during the authorization process
 */
public class AuthCountryAdapter extends BaseAdapter
{
    private Context context;
    private List<Country> data;

    public AuthCountryAdapter(Context context)
    {
        // Only the application context is kept, so the adapter does not hold on to the context it
        // was given; it is used solely for inflating rows.
        this.context = context.getApplicationContext();
        try
        {
            data = OrmHelperFactory.getHelper().getCountryDAO().getAll();
        }
        catch (SQLException e)
        {
            // On failure data stays null, so getCount reports 0 and the spinner is empty; the
            // methods that index data are then not reached through a zero-length list.
            Logger.traceException("AuthCountryAdapter", "exception =", e);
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
        // Returns the phone code, not the Country: a row whose id equals Config.RUSSIA_ID yields
        // Config.RUSSIA_PHONE_CODE. The long id is narrowed to int for the switch.
        return getPhoneCode((int)data.get(position).id);
    }

    private String getPhoneCode(int countryId)
    {
        // Any id outside the three cases keeps this empty result, so such a row reads "Name ()".
        String result = "";
        switch(countryId)
        {
            case Config.RUSSIA_ID:
                result = Config.RUSSIA_PHONE_CODE;
            break;
            case Config.KAZAKHSTAN_ID:
                result = Config.KAZAKHSTAN_PHONE_CODE;
            break;
            case Config.GEORGIA_ID:
                result = Config.GEORGIA_PHONE_CODE;
            break;
        }

        return result;
    }

    @Override
    public long getItemId(int position)
    {
        return data.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            view = createView(parent);
        }

        Country country = data.get(position);
        ((TextView)view).setText(country.name + " (" + getPhoneCode((int)country.id) + ")");

        return view;
    }

    private View createView(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.spinner_item, parent, false);
    }

    public int getCountryPosition(String iso) {
        // Falls back to row 0 when no country in the list has the mapped id.
        int position = 0;
        int id = getCountryId(iso);
        int size = getCount();
        for (int i = 0; i < size; i++) {
            if (id == data.get(i).id) {
                position = i;
                break;
            }
        }

        return position;
    }

    private int getCountryId(String iso) {
        // Every code other than "kk" or "ka" maps to Russia, including null, because equals is
        // called on the literal.
        int id = Config.RUSSIA_ID;
        if ("kk".equals(iso)) {
            id = Config.KAZAKHSTAN_ID;
        } else if ("ka".equals(iso)) {
            id = Config.GEORGIA_ID;
        }

        return id;
    }
}
