/*
 * Feeds an expandable list with one group per category of a single business and one child per
 * service in that category, reading both from the local database through the shared ORM helper.
 * The constructor calls refresh, which rebuilds the category list and the position-keyed service
 * lists and then notifies the list. Every getter reads those two structures. Group rows show the
 * category name and an arrow that points down when the group is expanded. Child rows show the
 * service name, its cost and the currency text. A row is inflated only when the list passes no
 * view to recycle, and it is rebound on every call.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Category;
import com.belnonex.android.db.tables.Service;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.UserLocation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ServiceAdapter extends BaseExpandableListAdapter {


    /**
     * Used only to inflate the group and child row layouts.
     */
    private Context mContext;
    private long mBusinessId;

    /**
     * Categories that have at least one service, in the order the DAO returned them; index i here
     * is the group at position i.
     */
    private List<Category> mCategories;
    /**
     * Service lists keyed by group position, 0 to n-1 with no gaps, so keyAt(i) equals i and each
     * key lines up with the same index in mCategories.
     */
    private SparseArray<List<Service>> mServices;
    private int mBusinessType;

    public ServiceAdapter(Context context, long businessId, int businessType) {
        mContext = context;
        mBusinessId = businessId;
        mBusinessType = businessType;

        refresh();
    }

    public void refresh() {
        try {
            List<Category> allItems = OrmHelperFactory.getHelper().getCategoryDAO().getListByBsnId(mBusinessId);

            mCategories = new ArrayList<>();
            mServices = new SparseArray<>();

            Category category;
            List<Service> serviceList;
            // Flag handed to the service query: false only for restaurant delivery businesses,
            // true for every other type.
            boolean showAll = mBusinessType != Config.BUSINESS_TYPE_RESTAURANT_DELIVERY;

            // Only categories that have services become groups; groups are keyed by their position
            for(int i = 0, j = 0, size = allItems.size(); i < size; i++) {
                category = allItems.get(i);
                serviceList = OrmHelperFactory.getHelper().getServiceDAO().getList(category._id, showAll);
                // j counts kept groups separately from i, so an empty category leaves no hole:
                // with categories A (2 services), B (0) and C (1), A becomes group 0 and C group
                // 1.
                if(serviceList.size() > 0){
                    mCategories.add(category);
                    mServices.put(j, serviceList);
                    j++;
                }
            }

            notifyDataSetChanged();
        } catch (SQLException e) {
            // A failure in the category query leaves the previous groups untouched; on the first
            // refresh that means both fields stay null, which the count methods report as zero
            // groups.
            Logger.traceException("ServiceAdapter", ".refresh exception =", e);
        }
    }

    @Override
    public int getGroupCount() {
        return mServices != null ? mServices.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mServices != null ? mServices.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // keyAt(groupPosition) returns groupPosition itself because the keys run 0 to n-1, so this
        // is the category at that position.
        return mCategories.get(mServices.keyAt(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mServices.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Since hasStableIds reports true, these ids must stay unique and fixed for a given
        // category or service across refreshes.
        return ((Category) getGroup(groupPosition)).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((Service) getChild(groupPosition, childPosition)).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = createGroupView(parent);
        }

        // Binding runs for recycled rows too, so the name and arrow are reset from the current
        // group rather than left over from an earlier one.
        bindGroupView(groupPosition, isExpanded, convertView);
        return convertView;
    }

    private void bindGroupView(int groupPosition, boolean isExpanded, View convertView) {
        TextView nameTextView = (TextView) convertView.findViewById(R.id.slg_name);
        nameTextView.setText(((Category) getGroup(groupPosition)).name);

        ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.slg_expanded_arrow);
        arrowImageView.setImageResource(isExpanded ? R.drawable.ic_arrow_red_down : R.drawable.ic_arrow_red);
    }

    private View createGroupView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.service_list_group_item, parent, false);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = createChildView(parent);
        }

        bindChildView(groupPosition, childPosition, convertView, isLastChild);

        return convertView;
    }

    private void bindChildView(int groupPosition, int childPosition, View convertView, boolean isLastChild) {
        Service item = (Service) getChild(groupPosition, childPosition);

        TextView serviceTextView = (TextView) convertView.findViewById(R.id.sl_service_text);
        // Builds "<name> - <cost> <currency>", with the cost printed by plain string concatenation
        // and the currency text read from UserLocation on each bind.
        serviceTextView.setText(item.name + " - " + item.cost + " " + UserLocation.getCurrency());
    }

    private View createChildView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.service_list_child_item, parent, false);
    }

}
