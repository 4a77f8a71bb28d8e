/*
 * Lists the news items of a single business, read from the local database, showing a title, body
 * text and an image fetched asynchronously by Universal Image Loader. The constructor sets up the
 * loader with memory and disk caching and then calls refresh, which replaces the list and notifies
 * the attached view. refresh can be called again later to reload the rows after the stored news
 * change.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.android.R;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.News;
import com.belnonex.android.managers.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private Context mContext;
    private List<News> data;
    /**
     * Business id passed to the DAO query; it is fixed for the adapter's lifetime.
     */
    private long mBnsId;
    
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public NewsAdapter(Context context, long bnsId) {
        mContext = context;
        mBnsId = bnsId;
        
        mImageLoader = ImageLoader.getInstance();
        mImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
        
        // Loads the initial list so that the adapter already has rows before it is attached.
        refresh();
    }
    
    public void refresh() {
        try {
            data = OrmHelperFactory.getHelper().getNewsDAO().getList(mBnsId);
            notifyDataSetChanged();
        } catch (SQLException ex) {
            Logger.traceException("NewsAdapter", ".refresh exception =", ex);
        }
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the database id of the news record, not the position.
        return ((News) getItem(position)).id;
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
        News item = (News) getItem(position);
        
        TextView tv = (TextView) convertView.findViewById(R.id.nli_title);
        tv.setText(item.title);
        tv = (TextView) convertView.findViewById(R.id.nli_content);
        tv.setText(item.content);
        
        ImageView iv = (ImageView) convertView.findViewById(R.id.nli_image);
        // Center crop fills the image view and trims whatever overflows, keeping the picture's
        // aspect ratio.
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image loads asynchronously, and cached copies in memory or on disk are reused for
        // repeated URLs.
        mImageLoader.displayImage(item.photoUrl, iv, mImageOptions);
    }
    
    private View createView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.news_list_item, parent, false);
    }
}
