/*
 * Shows business search results with a name, an address, a specials marker and a logo loaded by
 * Universal Image Loader. Unlike the database-backed adapters, it starts empty and is filled only
 * through refresh, which stores the caller's list and notifies the view. Rows are inflated once
 * with a Holder in the tag, and bindView resets the logo to a default image before starting the
 * asynchronous load.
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
import com.belnonex.android.holders.SearchedBusiness;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SearchAdapter extends BaseAdapter {
    private Context mContext;
    private List<SearchedBusiness> data;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;
    
    public SearchAdapter(Context context) {
        mContext = context;

        mImageLoader = ImageLoader.getInstance();
        mImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    }
    
    /**
     * Stores the given list reference itself, so later changes to that list appear only after
     * another notifyDataSetChanged; passing null empties the view.
     */
    public void refresh(List<SearchedBusiness> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until refresh supplies a list.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the business id from the search result.
        return data.get(position).id;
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
        Holder holder = (Holder) convertView.getTag();
        SearchedBusiness item = data.get(position);
        
        holder.name.setText(item.name);
        holder.address.setText(item.address);
        // GONE removes both the specials marker and its space when the business has no specials.
        holder.sale.setVisibility(item.specials ? View.VISIBLE : View.GONE);
        
        // The placeholder is reset so that a recycled row shows the default image, not the
        // previous business's logo, while the new logo loads.
        holder.image.setImageResource(R.drawable.image_def);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        mImageLoader.displayImage(item.squareLogoUrl, holder.image, mImageOptions);
    }
    
    private View createView(ViewGroup parent) {
        View convertView = LayoutInflater.from(mContext)
                .inflate(R.layout.business_list_item, parent, false);

        Holder holder = new Holder();
        holder.name = (TextView) convertView.findViewById(R.id.bl_name);
        holder.address = (TextView) convertView.findViewById(R.id.bl_address);
        holder.sale = convertView.findViewById(R.id.bl_sale);
        holder.rating = (RatingBar) convertView.findViewById(R.id.bl_rating);
        holder.image = (ImageView) convertView.findViewById(R.id.bl_logo);
        holder.isTitle = false;
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Cached child views of business_list_item, attached as the row's tag in createView.
     */
    private class Holder {
        TextView name, address;
        View sale;
        RatingBar rating;
        ImageView image;
        boolean isTitle;
    }
}
