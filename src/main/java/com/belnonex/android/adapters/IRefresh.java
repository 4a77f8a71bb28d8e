package com.belnonex.android.adapters;

/**
 * Interface adapters with refresh methods
 */
public interface IRefresh
{
    /**
     * Reloads the adapter's data; both implementations shown also call notifyDataSetChanged.
     */
    public void refresh();
}
