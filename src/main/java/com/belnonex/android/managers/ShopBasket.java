/*
 * Keeps one static basket of services and their quantities for a single business. mData and mCount
 * are keyed by the same service ids, so their indices line up, and change() and getTotal() rely on
 * that. Every change sends a basket-changed broadcast.
 */
package com.belnonex.android.managers;

import android.content.Intent;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.belnonex.android.Config;
import com.belnonex.android.MainActivity;
import com.belnonex.android.db.tables.Service;

import java.util.ArrayList;
import java.util.List;

public class ShopBasket {
	private static long mBusinessId;
	private static SparseArray<Service> mData;
	private static SparseIntArray mCount;
	
	/**
	 * Switching to another business empties the basket; calling again with the same id keeps it.
	 */
	public static void init(long businessId) {
		if (mBusinessId != businessId) {			
			mBusinessId = businessId;
			reset();
		}
	}

	public static void clear() {
		mData = null;
		mCount = null;
		// -1 marks no business, so the next init() with a different id rebuilds the maps.
		mBusinessId = -1;
	}

	public static void reset() {
		 mData = new SparseArray<Service>();
		 mCount = new SparseIntArray();
	}
	
	/**
	 * init() or reset() must have run first, since mData is read here without a null check.
	 */
	public static void change(Service item, int addCount) {		
		int id = (int) item.id;
        final int i = mData.indexOfKey(id);

		if (i > -1) {
			// Counts never go below zero: with 2 in the basket, an addCount of -5 gives 0 and the
			// item is removed.
			int cur = Math.max(0, mCount.get(id) + addCount);
            if (cur == 0) {
                mData.removeAt(i);
                // Index i from mData is also valid for mCount because both hold the same sorted
                // keys.
                mCount.removeAt(i);
            } else {
                mCount.put(id, cur);
            }
		} else if (addCount > 0) {
			mCount.put(id, addCount);
			mData.put(id, item);
        }
		
		MainActivity.context.sendBroadcast(new Intent(Config.IA_SHOP_BASKET_CHANGED));
	}
	
	/**
	 * Counts distinct services, not units.
	 */
	public static int getDeliveryItemsCount() {
        return mData != null ? mData.size() : 0;
	}

	public static List<Service> getList() {
		int size;
		if (mData != null) {
			size = mData.size();
		} else {
			size = 0;
		}
		
		List<Service> result = new ArrayList<Service>(size);
		for (int i=0; i < size; i++) {
			result.add(mData.valueAt(i));
		}
		return result;
	}
	
	public static List<Integer> getCountList() {
		int size;
		if (mCount != null) {
			size = mCount.size();
		} else {
			size = 0;
		}
		
		List<Integer> result = new ArrayList<Integer>(size);
		for (int i=0; i < size; i++) {
			result.add(mCount.valueAt(i));
		}
		return result;
	}
	
	public static int getItemCount(int id) {
		return (mCount != null
				? mCount.get(id)
				: 0);		
	}
	
	public static int getTotal() {
		int size;
		int result = 0;
		
		if (mData != null) {
			size = mData.size();
		} else {
			size = 0;
		}
		
		for (int i=0; i < size; i++) {
			// Pairs each service with its count by index; for example, a cost of 150 with a count
			// of 2 adds 300.
			result += mData.valueAt(i).cost * mCount.valueAt(i);
		}	
		
		return result;
	}

    public static long getBusinessId() {
        return mBusinessId;
    }
}
