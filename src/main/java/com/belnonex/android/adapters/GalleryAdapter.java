package com.belnonex.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.BPhoto;
import com.belnonex.android.managers.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

/**
 * Pages through the photos stored locally for one business id, one ImageView per page. Data is
 * loaded from the database, not passed in.
 */
public class GalleryAdapter extends PagerAdapter {
    private Context mContext;
    private List<BPhoto> data;
    private long mBusinessId;
    private ImageView.ScaleType mScaleType;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public GalleryAdapter(Context context, long businessId, ImageView.ScaleType scaleType) {
        mContext = context;
        mBusinessId = businessId;
        mScaleType = scaleType;

        mImageLoader = ImageLoader.getInstance();
        mImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        refresh();
    }

    public void refresh() {
        // If the query throws, the previous list is kept and no change is signalled.
        try {
            data = OrmHelperFactory.getHelper().getBPhotoDAO().getAll(mBusinessId);
            notifyDataSetChanged();
        } catch (SQLException ex) {
            Logger.traceException("GalleryAdapter", ".refresh exception =", ex);
        }
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(mScaleType);
        container.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // url holds the photo's original_image_url.
        mImageLoader.displayImage(data.get(position).url, imageView, mImageOptions);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Pages are cheap to rebuild, so after refresh every page is recreated from the new list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
