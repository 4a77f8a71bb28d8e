/*
 * Plain data holder pairing an id with icon and name resource ids.
 */
package com.belnonex.android.holders;

public class MainItem {
    public int id;
    public int iconId;
    public int nameId;

}
