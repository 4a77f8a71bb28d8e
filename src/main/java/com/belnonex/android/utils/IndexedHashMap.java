/*
 * A HashMap that also records its keys in first-insertion order in a list, so entries can be read
 * by position through keyAt and valueAt.
 */
package com.belnonex.android.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class IndexedHashMap<K, V> extends HashMap<K, V> {

    private ArrayList<K> array = new ArrayList<K>();

    public V valueAt(int index) {
        return get(array.get(index));
    }

    @Override
    public V put(K key, V value) {
        V result = super.put(key, value);
        int oldIndex = indexOf(key);
        // Re-putting an existing key keeps it at its original position.
        if (oldIndex > -1) {
            array.remove(oldIndex);
            array.add(oldIndex, key);
        } else {
            array.add(key);
        }
        return result;
    }

    public int indexOf(K key) {
        return array.indexOf(key);
    }

    public K keyAt(int index) {
        return array.get(index);
    }

}
