/*
 * Lists the services held by ShopBasket. Each row shows an image, the name, the cost with the
 * city's currency, a description and the quantity in the basket, with buttons that change that
 * quantity. The list is read from ShopBasket once, in the constructor. All rows share this adapter
 * as their click listener. A click walks up from the button to the row root with id
 * delivery_layout, reads the row's Holder, and changes the basket for the service at the position
 * stored there by the last bind.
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
import com.belnonex.android.db.tables.Service;
import com.belnonex.android.managers.ShopBasket;
import com.belnonex.android.managers.UserLocation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DeliveryAdapter extends BaseAdapter implements View.OnClickListener
{
    private Context mContext;
    private List<Service> mData;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public DeliveryAdapter(Context context)
    {
        mContext = context;
        mData = ShopBasket.getList();

        mImageLoader = ImageLoader.getInstance();
        mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public int getCount()
    {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return mData.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if(view == null)
        {
            view = createChildView(parent);
        }

        bindView(view, position);

        return view;
    }

    private void bindView(View view, int position)
    {
        Holder holder = (Holder)view.getTag();
        // Views from createChildView always carry a Holder; a view without one is returned
        // unbound.
        if(holder != null)
        {
            Service item = mData.get(position);
            int orderCount = ShopBasket.getItemCount((int)item.id);

            // The image is cleared before the asynchronous load so that a recycled row does not
            // show the previous service's picture.
            holder.image.setImageDrawable(null);
            holder.title.setText(item.name);
            holder.cost.setText(item.cost + " " + UserLocation.getCurrency());
            holder.count.setText(String.valueOf(orderCount));
            holder.description.setText(item.description);

            // Recorded on each bind because rows are recycled, and onClick relies on it to find
            // the service.
            holder.position = position;

            holder.shopBtn.setVisibility(item.orderingAvailability ? View.VISIBLE : View.GONE);
            // The add-to-basket button is hidden once the service has a nonzero count and shown
            // again at zero. INVISIBLE keeps its space so the row layout does not shift.
            holder.inBasketBtn.setVisibility(orderCount != 0 ? View.INVISIBLE : View.VISIBLE);

            mImageLoader.displayImage(item.imageUrl, holder.image, mImageOptions);
        }
    }

    private View createChildView(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.delivery_item, parent, false);

        Holder holder = new Holder();
        holder.image = (ImageView)layout.findViewById(R.id.delivery_image);
        holder.title = (TextView)layout.findViewById(R.id.delivery_title);
        holder.cost = (TextView)layout.findViewById(R.id.delivery_cost);
        holder.description = (TextView)layout.findViewById(R.id.delivery_description);
        holder.shopBtn = layout.findViewById(R.id.delivery_shop_btn);
        holder.inBasketBtn = layout.findViewById(R.id.sb_orange_btn);
        holder.count = (TextView)layout.findViewById(R.id.sb_blue_btn_label);

        layout.setTag(holder);

        holder.inBasketBtn.setOnClickListener(this);
        layout.findViewById(R.id.sb_blue_btn_plas).setOnClickListener(this);
        layout.findViewById(R.id.sb_blue_btn_mines).setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View v)
    {
        // Any click other than the minus button adds one, which covers both the add-to-basket
        // button and the plus button; minus subtracts one.
        int direction = (v.getId() != R.id.sb_blue_btn_mines) ? 1 : -1;
        View view = getValidView(v);
        changeShopBasket((Holder)view.getTag(), direction);
    }

    /**
     * Recurses through parents until it reaches the row root, so every clicked button must sit
     * inside a view with id delivery_layout.
     */
    private View getValidView(View v)
    {
        if (v.getId() == R.id.delivery_layout)
        {
            return v;
        }
        else
        {
            return getValidView((View)v.getParent());
        }
    }

    private void changeShopBasket(Holder holder, int direction)
    {
        // The count is read back from ShopBasket after the change so the label shows the basket's
        // own figure. For example, at count 1 a minus click leaves 0, and the add-to-basket button
        // becomes visible again.
        Service item = mData.get(holder.position);
        ShopBasket.change(item, direction);
        int count = ShopBasket.getItemCount((int)item.id);
        holder.count.setText(String.valueOf(count));
        holder.inBasketBtn.setVisibility(count != 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Per-row view cache stored as the row's tag. position links the row to mData.
     */
    private class Holder
    {
        ImageView image;
        TextView title;
        TextView cost;
        TextView description;
        View shopBtn;
        View inBasketBtn;
        TextView count;
        int position;
    }
}
