/*
 * Lists the services of one category as menu rows with a photo, name, price, description and
 * basket counter, and updates a shared basket when the counter buttons are tapped. refresh loads
 * the rows for the stored category id and records whether all items were requested, and that flag
 * also hides the order button. Each inflated row carries a Holder in its tag. The adapter itself
 * is the click listener for the three counter buttons and finds the row's holder by walking up to
 * the item's root layout. Basket counts live in ShopBasket, so a click updates the basket first
 * and then reads the count back into the row.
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
import com.belnonex.android.db.tables.Service;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.ShopBasket;
import com.belnonex.android.managers.UserLocation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

public class RestMenuAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private List<Service> mData;
    private String mCategoryId;
    /**
     * True when the constructor was given a non-delivery mode; while it is set, the order button
     * stays hidden for every row.
     */
    private boolean mIsAll;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public RestMenuAdapter(Context context, String categoryId, boolean isDelivery) {
        mContext = context;
        mCategoryId = categoryId;
        
        mImageLoader = ImageLoader.getInstance();
        mImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
        
        // Delivery mode requests the reduced list (false), and any other mode requests all items
        // (true).
        refresh(!isDelivery);
    }
    
    public void refresh(boolean isAllItem) {
        try {
            mIsAll = isAllItem;
            // mIsAll is set before the query, so it changes even if the query fails and mData
            // keeps its old rows.
            mData = OrmHelperFactory.getHelper().getServiceDAO().getList(mCategoryId, isAllItem);
            notifyDataSetChanged();
        } catch (SQLException ex) {
            Logger.traceException("RestMenuAdapter", ".refresh() exception =", ex);
        }
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createChildView(parent);
        }
        bindView(convertView, position);
        return convertView;
    }
    
    private void bindView(View view, int position) {
        Holder holder = (Holder) view.getTag();
        // Rows built by createChildView always carry a holder; a view without one is returned
        // unbound.
        if (holder != null) {
            Service item = mData.get(position);
            
            // Basket counts are keyed by the service id narrowed to int.
            int itemCount = ShopBasket.getItemCount((int) item.id);
            
            // Clearing the image first stops a recycled row from showing the previous item's photo
            // while the new one loads.
            holder.image.setImageDrawable(null);
            holder.title.setText(item.name);
            holder.cost.setText(item.cost + " " + UserLocation.getCurrency());
            holder.count.setText(String.valueOf(itemCount));
            holder.description.setText(item.description);
            
            // Recorded so that a later click on this recycled row resolves to the item it now
            // shows, not the one it was created for.
            holder.position = position;
            
            holder.shopBtn.setVisibility(item.orderingAvailability && !mIsAll
                ? View.VISIBLE : View.GONE);
            // INVISIBLE keeps the button's space in the layout, so the row does not shift when the
            // count moves between 0 and 1.
            holder.inBasketBtn.setVisibility(itemCount == 0 ? View.VISIBLE : View.INVISIBLE);
            
            mImageLoader.displayImage(item.imageUrl, holder.image, mImageOptions);
        }
    }

    private View createChildView(ViewGroup parent) {
        ViewGroup convertView = (ViewGroup) LayoutInflater.from(mContext).inflate(
                R.layout.rest_menu_item, parent, false);
        
        Holder holder = new Holder();
        holder.image = (ImageView) convertView.findViewById(R.id.mni_image);
        holder.title = (TextView) convertView.findViewById(R.id.mni_title);
        holder.cost = (TextView) convertView.findViewById(R.id.mni_cost);
        holder.description = (TextView) convertView.findViewById(R.id.mni_description);
        holder.shopBtn = convertView.findViewById(R.id.mni_shop_btn);
        holder.inBasketBtn = convertView.findViewById(R.id.sb_orange_btn);
        holder.count = (TextView) convertView.findViewById(R.id.sb_blue_btn_label);
        convertView.setTag(holder);

        // Listeners are attached once per inflated row; the shared onClick finds the current item
        // through the holder's position.
        holder.inBasketBtn.setOnClickListener(this);
        convertView.findViewById(R.id.sb_blue_btn_plas).setOnClickListener(this);
        convertView.findViewById(R.id.sb_blue_btn_mines).setOnClickListener(this);
        
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        Holder holder = (Holder) getValidView(v).getTag();
        // Minus sends -1, and both plus and the in-basket button send +1, so tapping the in-basket
        // button at count 0 adds one item.
        changeShopBasket(holder, viewId == R.id.sb_blue_btn_mines ? -1 : 1);
    }
    
    // walks up the hierarchy to the item's root layout, which carries the holder
    private View getValidView(View view) {
        // Recursion stops at the first ancestor whose id is mni_layout, so the rest_menu_item root
        // must carry that id.
        return (view.getId() != R.id.mni_layout)
            ? getValidView((View) view.getParent()) : view;
    }
    
    private void changeShopBasket(Holder holder, int value) {
        Service item = mData.get(holder.position);
        // ShopBasket applies the change, and the row then reads the count back instead of
        // computing it locally; for example, a count of 2 with -1 shows 1.
        ShopBasket.change(item, value);
        
        int itemCount = ShopBasket.getItemCount((int) item.id);
        holder.count.setText(String.valueOf(itemCount));
        // Only this row is updated, and notifyDataSetChanged is not called.
        holder.inBasketBtn.setVisibility(itemCount == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Per-row cache of child views stored in the view's tag; position is rewritten on each bind.
     */
    private class Holder {
        ImageView image;
        TextView title, description, cost, count;
        View inBasketBtn, shopBtn;
        int position;
    }
}
