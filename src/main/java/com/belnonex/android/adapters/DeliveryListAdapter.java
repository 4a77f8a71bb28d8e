/*
 * Lists the businesses that offer delivery in the user's current city, each as a
 * business_list_item row with name, address, a sale marker and a logo loaded by the image loader.
 * The list is read from the database in the constructor and on each refresh, which notifies
 * observers after a successful read. Positions map directly to list indices, with no title row.
 * Recycled views are reused as given, each carrying the Holder built when the row was inflated.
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
 * Represents adapter for displaying delivery list of businesses
 */
public class DeliveryListAdapter extends BaseAdapter implements IRefresh
{
    private List<Business> data;
    private Context mContext;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public DeliveryListAdapter(Context context)
    {
        super();

        mContext = context;

        mImageLoader = ImageLoader.getInstance();
        // Logos are cached in memory and on disk, so rows that scroll back into view load from the
        // cache.
        mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        refresh();
    }

    @Override
    public void refresh()
    {
        try
        {
            // The city id is read at each refresh, so refreshing after the user changes city
            // reloads the list for the new city.
            data = OrmHelperFactory.getHelper().getBusinessDAO().getDeliveryBusinessList(UserLocation.getCity().id);
            notifyDataSetChanged();
        }
        catch (SQLException e)
        {
            // On failure data keeps its previous value, which is null before any successful read,
            // and observers are not told.
            Logger.traceException("DeliveryListAdapter", "refresh() exception =", e);
        }
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so the list shows nothing until a query succeeds.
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
        return data.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if(view == null)
        {
            view = createView(parent);
        }

        bindView(position, view);

        return view;
    }

    private void bindView(int position, View view)
    {
        Holder holder = (Holder)view.getTag();
        Business item = data.get(position);

        holder.name.setText(item.name);
        holder.address.setText(item.address);
        // GONE collapses the sale marker's space for businesses without specials.
        holder.sale.setVisibility(item.specials ? View.VISIBLE : View.GONE);

        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The loader replaces whatever image the recycled row was showing once this URL's image is
        // ready.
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

        view.setTag(holder);

        return view;
    }
    
    /**
     * Exposes the loaded list, which is null until a query succeeds. Its indices equal list
     * positions.
     */
    public List<Business> getData()
    {
    	return data;
    }

    /**
     * Per-row view cache stored as the row's tag when the row is inflated.
     */
    private class Holder
    {
        TextView name;
        TextView address;
        View sale;
        RatingBar rating;
        ImageView image;
    }
}
