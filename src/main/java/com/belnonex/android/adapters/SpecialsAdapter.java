/*
 * Shows the news list returned by the news DAO as rows that pair each item's photo, date and title
 * with the logo, name and type label of the business it belongs to. refresh loads the list and
 * notifies the list view; it runs once from the constructor and can be called again to reload.
 * Each row's views are looked up once, when the layout is inflated, and kept in a Holder set as
 * the view tag. bindView then fills them on every getView call. Both images go through the shared
 * Universal Image Loader instance with memory and disk caching turned on.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.db.tables.News;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.utils.DateUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class SpecialsAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Null until the first successful load; getCount treats null as zero rows.
     */
    private List<News> mData;

    private ImageLoader mImageLoader;
    /**
     * Built once and reused for every photo and logo request.
     */
    private DisplayImageOptions mImageOptions;

    public SpecialsAdapter(Context context) {
        mContext = context;

        mImageLoader = ImageLoader.getInstance();
        mImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        refresh();
    }

    public void refresh() {
        try {
            mData = OrmHelperFactory.getHelper().getNewsDAO().getList();
            notifyDataSetChanged();
        } catch (SQLException e) {
            // On failure the previously loaded list is kept and no change is announced.
            Logger.traceException("SpecialsAdapter", "refresh() exception =", e);
        }
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the News id.
        return ((News) getItem(i)).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A null view means there is nothing to recycle, so a new row and its Holder are inflated;
        // a recycled row already carries its Holder in the tag.
        if(view == null) {
            view = createView(parent);
        }

        bindView(i, view);

        return view;
    }

    private View createView(ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.specials_item, parent, false);

        Holder holder = new Holder();
        holder.image = (ImageView) view.findViewById(R.id.si_image);
        holder.logo = (ImageView) view.findViewById(R.id.si_logo);
        holder.bName = (TextView) view.findViewById(R.id.si_b_name);
        holder.bType = (TextView) view.findViewById(R.id.si_b_type);
        holder.date = (TextView) view.findViewById(R.id.si_date);
        holder.title = (TextView) view.findViewById(R.id.si_title);

        // bindView reads the Holder back from this tag instead of repeating findViewById on every
        // bind.
        view.setTag(holder);

        return view;
    }

    /**
     * Runs one business lookup per bind. If the business is missing the row is emptied, and a
     * view with no holder is left as it is. SQLException is swallowed.
     */
    private void bindView(int i, View view) {
        try {
            News news = mData.get(i);
            Business item = OrmHelperFactory.getHelper().getBusinessDAO().queryForId(news.bsnId);

            final Holder holder = (Holder) view.getTag();
            if(item != null && holder != null) {
                holder.logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Hiding the logo first keeps a recycled row from showing the previous item's logo
                // while the new images load.
                holder.logo.setVisibility(View.GONE);
                mImageLoader.displayImage(item.squareLogoUrl, holder.logo, mImageOptions);

                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.image.setVisibility(View.GONE);
                // Image and logo are shown together once the photo has loaded
                mImageLoader.displayImage(news.photoUrl, holder.image, mImageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    // If the photo fails, both views stay hidden, so the row shows text only even
                    // when the logo itself loaded.
                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.logo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

                holder.bName.setText(item.name);
                holder.bType.setText(getTypeString(item.type));
                // news.time is read as milliseconds since the epoch by the Date constructor, then
                // formatted with the order-view pattern.
                holder.date.setText(DateUtils.formatToString(new Date(news.time), DateUtils.DATE_FORMAT_ORDER_VIEW));
                holder.title.setText(news.title);
            } else if (holder != null) {
                // A recycled row keeps nothing of the item it showed before.
                holder.logo.setVisibility(View.GONE);
                holder.image.setVisibility(View.GONE);
                holder.bName.setText("");
                holder.bType.setText("");
                holder.date.setText("");
                holder.title.setText("");
            }
        } catch (SQLException e) {
            //ignore
        }
    }

    /**
     * Returns "/" followed by the localized label for one of six business types, for example "/"
     * plus the restaurant string for BUSINESS_TYPE_RESTAURANT. Any other type, such as
     * BUSINESS_TYPE_RESTAURANT_DELIVERY, which has no case here, yields "/" alone.
     */
    private String getTypeString(int type) {
        StringBuilder typeString = new StringBuilder();
        typeString.append("/");

        switch (type){
            case Config.BUSINESS_TYPE_CARWASH:
                typeString.append(mContext.getString(R.string.bsn_type_carwash));
                break;

            case Config.BUSINESS_TYPE_RESTAURANT:
                typeString.append(mContext.getString(R.string.bsn_type_restaurant));
                break;

            case Config.BUSINESS_TYPE_STORE:
                typeString.append(mContext.getString(R.string.bsn_type_store));
                break;

            case Config.BUSINESS_TYPE_SAUNA:
                typeString.append(mContext.getString(R.string.bsn_type_sauna));
                break;

            case Config.BUSINESS_TYPE_SERVICE_STATION:
                typeString.append(mContext.getString(R.string.bsn_type_service_station));
                break;

            case Config.BUSINESS_TYPE_BEAUTY:
                typeString.append(mContext.getString(R.string.bsn_type_beauty));
                break;
        }

        return typeString.toString();
    }

    /**
     * Per-row cache of the six child views, filled in createView and read back in bindView.
     */
    private class Holder {
        ImageView image;
        ImageView logo;
        TextView bName;
        TextView bType;
        TextView date;
        TextView title;
    }

}
