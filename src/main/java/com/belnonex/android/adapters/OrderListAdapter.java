/*
 * Shows every stored order as a row with a formatted start time and a sentence built from a
 * template chosen by business type. refresh loads all orders through the order DAO. bindView then
 * queries the business table, the service table and, for most types, the category table for each
 * row as it is displayed. Templates come from getTextStringByBsnType and contain the placeholders
 * $1 for the business name and $2 for the category and service text. Any failure while building a
 * row falls back to the empty-data strings instead of leaving stale text from a recycled view.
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
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.db.tables.Category;
import com.belnonex.android.db.tables.Order;
import com.belnonex.android.db.tables.Service;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.utils.DateUtils;

import java.sql.SQLException;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Order> data;
    
    public OrderListAdapter(Context context) {
        mContext = context;
        refresh();
    }
    
    public void refresh() {
        try {
            // Every order is loaded with no filtering; if the query fails the previous list stays,
            // and getCount treats a null list as empty.
            data = OrmHelperFactory.getHelper().getOrderDAO().getAll();
            notifyDataSetChanged();
        } catch (SQLException ex) {
            Logger.traceException("OrderListAdapter", ".refresh exception =", ex);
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
        return ((Order) getItem(position)).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(parent);
        }
        try {
            bindView(position, convertView);
        } catch (SQLException ex) {
            Logger.traceException("OrderListAdapter", ".getView() exception =", ex);
        }
        return convertView;
    }
    
    private void bindView(int position, View convertView) throws SQLException {
        Order item = (Order) getItem(position);
        
        TextView titleView = (TextView) convertView.findViewById(R.id.oli_title);
        TextView textView = (TextView) convertView.findViewById(R.id.oli_text);
        
        // Each bind runs up to three database lookups, so the work grows with the number of rows
        // shown while scrolling.
        try {
            Business business = OrmHelperFactory.getHelper().getBusinessDAO()
                    .queryForId(item.businessId);
            // Services are keyed by a composite string of business id and service id joined by an
            // underscore; for example, businessId 12 and serviceId 3 give the key 12_3.
            Service service = OrmHelperFactory.getHelper().getServiceDAO().queryForId(
                    item.businessId + "_" + item.serviceId);
            
            // restaurants (5) and stores (7) show no category
            String categoryName = "";
            if (item.businessType != Config.BUSINESS_TYPE_RESTAURANT
                    && item.businessType != Config.BUSINESS_TYPE_STORE) {
                Category category = OrmHelperFactory.getHelper().getCategoryDAO()
                        .queryForId(service.categoryId);
                // For the remaining types the text becomes the category name, a dash, then the
                // service name; a category Oil with a service Change gives Oil - Change.
                categoryName = category.name;
                categoryName += " - " + service.name;
            }
            // startTime is parsed with the full request format and rendered again in the shorter
            // list format.
            titleView.setText(DateUtils.formatToString(DateUtils.getFromString(item.startTime,
                DateUtils.DATE_FORMAT_ORDER_REQUEST_FULL), DateUtils.DATE_FORMAT_ORDER_LIST_VIEW));
            // $1 becomes the business name and $2 the category text, which stays empty for the two
            // excluded types.
            textView.setText(getTextStringByBsnType(item.businessType).replace("$1", business.name)
                    .replace("$2", categoryName));
        } catch (Exception ex) {
            Logger.traceException("OrderListAdapter", ".bindView() exception =", ex);
            titleView.setText(mContext.getString(R.string.order_details_empty_data_title));
            textView.setText(mContext.getString(R.string.order_details_empty_data_content));
        }
    }
    
    /**
     * Maps a business type to its template string; any type without a case, such as restaurant
     * delivery, returns null, and the replace call in bindView then throws into the catch that
     * shows the placeholder texts.
     */
    private String getTextStringByBsnType(int bsnType) {
        String result = null;
        switch (bsnType) {
            case Config.BUSINESS_TYPE_RESTAURANT:
                result = mContext.getString(R.string.order_list_item_restaurant);
                break;
            case Config.BUSINESS_TYPE_SERVICE_STATION:
                result = mContext.getString(R.string.order_list_item_service_station);
                break;
            case Config.BUSINESS_TYPE_STORE:
                result = mContext.getString(R.string.order_list_item_store);
                break;
            case Config.BUSINESS_TYPE_CARWASH:
                result = mContext.getString(R.string.order_list_item_carwash);
                break;
            case Config.BUSINESS_TYPE_SAUNA:
                result = mContext.getString(R.string.order_list_item_sauna);
                break;
            case Config.BUSINESS_TYPE_BEAUTY:
                result = mContext.getString(R.string.order_list_item_beauty);
                break;
        }
        return result;
    }
    
    private View createView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.order_list_item, parent, false);
    }
}
