/*
 * Stacks two business lists of the same type into one list: first the online set, then the offline
 * set, each with its own title row. Each position is delegated to one of two BusinessListAdapter
 * instances. Positions below the top adapter's count go to the top adapter, and the rest are
 * shifted down by that count. refresh reloads both and then notifies this adapter's observers,
 * because the inner adapters do not notify anyone.
 */
package com.belnonex.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Compound adapter for displaying business list with both online/offline companies
 */
public class BusinessListMainAdapter extends BaseAdapter implements IRefresh
{
    private BusinessListAdapter mTopAdapter;
    private BusinessListAdapter mBottomAdapter;

    public BusinessListMainAdapter(Context context, int bnsType)
    {
        super();

        mTopAdapter = new BusinessListAdapter(context, bnsType, true);
        mBottomAdapter = new BusinessListAdapter(context, bnsType, false);
    }

    @Override
    public void refresh()
    {
        mTopAdapter.refresh();
        mBottomAdapter.refresh();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mTopAdapter.getCount() + mBottomAdapter.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        // For example, if the top adapter has 2 businesses its count is 3 (title plus 2), so
        // position 4 becomes bottom position 1, the first offline business.
        return (position < mTopAdapter.getCount()) ? mTopAdapter.getItem(position) :
                mBottomAdapter.getItem(position - mTopAdapter.getCount());
    }

    @Override
    public long getItemId(int position)
    {
        return (position < mTopAdapter.getCount()) ? mTopAdapter.getItemId(position) :
                mBottomAdapter.getItemId(position - mTopAdapter.getCount());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A recycled view from either section may be handed to either inner adapter. This works
        // because both inflate the same layouts and check the Holder's isTitle flag before reusing
        // a view.
        return (position < mTopAdapter.getCount()) ? mTopAdapter.getView(position, view, parent) :
                mBottomAdapter.getView(position - mTopAdapter.getCount(), view, parent);
    }
}
