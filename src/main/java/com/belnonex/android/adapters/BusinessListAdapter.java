/*
 * Shows businesses of one type in the user's current city as a list headed by a title row, limited
 * to either those with online or those without, as chosen by mWithOnline. The list is read from
 * the database in the constructor and again on each refresh call. refresh does not notify
 * observers itself, so its caller must do so. Position 0 is the title, and positions 1 to n map to
 * data index position - 1. Each inflated row carries a Holder whose isTitle flag lets getView tell
 * whether a recycled view fits the requested position.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.UserLocation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

/**
 * Represents adapter for business lists
 */
public class BusinessListAdapter extends BaseAdapter
{
    private List<Business> data;
    private Context mContext;
    private int mBnsType;
    /**
     * Passed to the DAO query to pick the online or offline set, and also chooses between the
     * online and offline title strings.
     */
    private boolean mWithOnline;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public BusinessListAdapter(Context context, int bnsType, boolean withOnline)
    {
        super();

        mContext = context;
        mBnsType = bnsType;
        mWithOnline = withOnline;

        mImageLoader = ImageLoader.getInstance();
        // Logos are cached both in memory and on disk, so scrolling back or reopening the list
        // does not refetch them.
        mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        refresh();
    }

    public void refresh()
    {
        try
        {
            // The city id is read from UserLocation at each call, so refreshing after a city
            // change loads the new city's businesses. On SQLException data keeps its previous
            // value, which is null before the first successful read.
            data = OrmHelperFactory.getHelper().getBusinessDAO()
                    .getBusinessListByType(mBnsType, UserLocation.getCity().id, mWithOnline);
        }
        catch (SQLException e)
        {
            Logger.traceException("BusinessListAdapter", "refresh() exception =", e);
        }
    }

    @Override
    public int getCount()
    {
        // The title row appears only if there is at least one business. For example, 3 businesses
        // give 4 rows, while an empty or null list gives 0 rows with no title.
        return data != null  && data.size() > 0 ? data.size() + 1 : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // The title row has no backing item, so it yields null here and -1 as its id.
        return position == 0 ? null : data.get(position - 1);
    }

    @Override
    public long getItemId(int position)
    {
        return position == 0 ? -1 : data.get(position - 1).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            if (position == 0)
            {
                view = createTitle(parent);
            }
            else
            {
                view = createView(parent);
            }
        }
        else
        {
            // The tag is always a Holder because both createView and createTitle set one. If the
            // recycled view is the wrong kind for this position, a fresh one is inflated;
            // otherwise a title TextView would reach bindView without the business fields.
            Holder holder = (Holder)view.getTag();

            if (position != 0 && holder.isTitle)
            {
                view = createView(parent);
            }
            else if (position == 0 && !holder.isTitle)
            {
                view = createTitle(parent);
            }
        }

        // Bind Data
        if (position != 0)
        {
            // Shifts past the title row. For example, list position 1 binds data index 0.
            bindView(position - 1, view);
        }

        return view;
    }

    private void bindView(int position, View view)
    {
        Holder holder = (Holder)view.getTag();
        Business item = data.get(position);

        holder.name.setText(item.name);
        holder.address.setText(item.address);
        holder.sale.setVisibility(item.specials ? View.VISIBLE : View.GONE);

        // The placeholder is set before the asynchronous load so that a recycled row does not show
        // the previous business's logo while the new one arrives.
        holder.image.setImageResource(R.drawable.image_def);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mImageLoader.displayImage(item.squareLogoUrl, holder.image, mImageOptions);
    }

    private View createView(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.business_list_item, parent, false);

        Holder holder = new Holder();

        holder.name = (TextView)view.findViewById(R.id.bl_name);
        holder.address = (TextView)view.findViewById(R.id.bl_address);
        holder.sale = view.findViewById(R.id.bl_sale);
        holder.rating = (RatingBar)view.findViewById(R.id.bl_rating);
        holder.image = (ImageView)view.findViewById(R.id.bl_logo);
        holder.isTitle = false;

        view.setTag(holder);

        return view;
    }

    private View createTitle(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        TextView title = (TextView)inflater.inflate(R.layout.business_list_title, parent, false);
        // Restaurants and stores share one pair of title strings; every other type uses the "all"
        // pair. Each pair is then split by online or offline.
        title.setText((mBnsType == Config.BUSINESS_TYPE_RESTAURANT || mBnsType == Config.BUSINESS_TYPE_STORE) ?
            (mWithOnline ? R.string.bl_online_title_rest : R.string.bl_offline_title_rest) :
            (mWithOnline ? R.string.bl_online_title_all : R.string.bl_offline_title_all));

        Holder holder = new Holder();
        holder.isTitle = true;
        title.setTag(holder);

        return title;
    }
    
    /**
     * Exposes the loaded list, which is null until a query succeeds. It does not include the title
     * row, so its indices are one less than list positions.
     */
    public List<Business> getData()
    {
    	return data;
    }

    /**
     * Per-row view cache stored as the row's tag. For title rows only isTitle is set.
     */
    private class Holder
    {
        TextView name;
        TextView address;
        View sale;
        RatingBar rating;
        ImageView image;
        boolean isTitle;
    }
}
