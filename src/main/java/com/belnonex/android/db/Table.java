/*
 * Table-name strings, one named after each of the thirteen entity classes OrmHelper creates, in
 * lowercase with underscores between words.
 */
package com.belnonex.android.db;

public class Table {
    public static final String BUSINESS = "business";
    public static final String CATEGORY = "category";
    public static final String SERVICE = "service";
    public static final String FSERVICE = "fservice";
    public static final String EMPLOYEE = "employee";
    public static final String NEWS = "news";
    public static final String LOGO = "logo";
    public static final String COUNTRY = "country";
    public static final String CITY = "city";
    /**
     * order and group are also SQL keywords, so raw SQL that uses these names needs them quoted.
     */
    public static final String ORDER = "order";
    public static final String BPHOTO = "bphoto";
    public static final String GROUP = "group";
    public static final String GROUP_ITEM = "group_item";
}
