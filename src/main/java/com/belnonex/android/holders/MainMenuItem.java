/*
 * Plain data holder for a menu entry: icon, name and type values.
 */
package com.belnonex.android.holders;

public class MainMenuItem {
    public int iconId;
    public int nameId;
    public int type;
}
