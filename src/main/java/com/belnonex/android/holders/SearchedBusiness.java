/*
 * Plain data holder for one business result from a search, with logo and flags.
 */
package com.belnonex.android.holders;

public class SearchedBusiness {
    public long id;
    public String name;
    public String squareLogoUrl;
    public String address;
    public boolean specials;
    public int type;
    public boolean orderingAvailability;
}
