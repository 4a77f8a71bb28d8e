/*
 * Holds the string names shared by the database and parsing code: general column names, keys used
 * when parsing, and ORM column names, grouped by the section comments. Every member is a public
 * static final String, so each value is inlined wherever it is used. Changing a value changes the
 * name that every user of it looks up, while a constant's name can be changed freely.
 */
package com.belnonex.android.db;

public class Field {
    //	********** GENERAL field ***********************
    public static final String COUNT = "count";
    /**
     * _ID and ID differ only by the leading underscore; they are two distinct names, not aliases
     * of one another.
     */
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String CREATED_AT="created_at";
    public static final String IMAGE_URL = "image_url";
    public static final String ORIGINAL_IMAGE_URL = "original_image_url";
    public static final String COST = "cost";
    public static final String ENABLED = "enabled";
    public static final String DELETED = "deleted";
    /**
     * LAT/LON and LATITUDE/LONGITUDE are separate pairs with different spellings, so a lookup must
     * use the spelling its source actually carries.
     */
    public static final String LAT = "lat";
    public static final String LON = "lon";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String STATUS = "status";
    public static final String URL = "url";
    /**
     * These four keys are camelCase, unlike the snake_case names around them, and
     * ORDER_DATE_TIME's value reads "ordered", not "order"; spelling and case are part of each
     * value.
     */
    public static final String ORDER_DATE_TIME = "orderedDateTime";
    public static final String ORDER_SERVICE_ID = "serviceId";
    public static final String SERVICES_IDS = "servicesIds";
    public static final String MASTER_ID = "masterId";
    public static final String COMMENT = "comment";

    //************ special field for parsing ***************
    public static final String DATA = "data";
    /**
     * SPECIALS here and SPECIALS_LIST in the ORM section are different names, "specials" and
     * "specials_list".
     */
    public static final String SPECIALS = "specials";
    public static final String ITEMS = "items";
    public static final String CITIES = "cities";
    public static final String COUNTRY = "country";
    public static final String CATEGORIES = "categories";
    public static final String SERVICES = "services";
    public static final String EMPLOYEES = "employees";
    public static final String TIMES = "times";
    public static final String DATE = "date";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";

    //********** Orm Lite fields ****************
    public static final String BUSINESS_ID = "business_id";
    public static final String ORDER_ITEMS = "order_items";
    public static final String SPECIALS_LIST = "specials_list";
    public static final String BUSINESS_TYPE = "business_type";
    public static final String BUSINESS_TYPE_ID = "business_type_id";
    public static final String CONTENT = "content";
    public static final String EMAIL = "email";
    public static final String STREET = "street";
    public static final String APARTMENT = "apartment";
    public static final String PHONE = "phone";
    public static final String CATEGORY_ID = "category_id";
    public static final String ORDER_STATUS_ID = "order_status_id";
    public static final String EMPLOYEE_ID = "employee_id";
    public static final String SERVICE_ID = "service_id";
    public static final String SQUARE_LOGO_URL = "square_logo_url";
    public static final String RATING = "rating";
    public static final String DESCRIPTION = "description";
    public static final String ORDERING_AVAILABILITY = "ordering_availability";
    public static final String CITY_ID = "city_id";
    public static final String COUNTRY_ID = "country_id";
    public static final String LOCATION_CITY_ID = "location_city_id";
    public static final String HOMEPAGE = "homepage";
    public static final String FACEBOOK = "facebook";
    public static final String VKONTAKTE = "vkontakte";
    public static final String TWITTER = "twitter";
    public static final String INSTAGRAM = "instagram";
    public static final String TEXT = "text";
    public static final String LOGO_URL = "logo_url";
    public static final String TIME = "time";
    public static final String TITLE = "title";
    public static final String ADDRESS = "address";
    public static final String ORDER_SOURCE_ID = "order_source_id";
    public static final String SORT = "sort";
    public static final String BITMAP = "bitmap";
    /**
     * The box, room and employee ids here and the service ids below follow one pattern per
     * business kind: sauna, carwash, service station and beauty salon.
     */
    public static final String SAUNA_ROOM_ID = "sauna_room_id";
    public static final String CARWASH_BOX_ID = "carwash_box_id";
    public static final String SERVICE_STATION_BOX_ID = "service_station_box_id";
    public static final String BEAUTY_SALON_EMPLOYEE_ID = "beauty_salon_employee_id";
    public static final String ITEM_ID = "item_id";
    public static final String SAUNA_SERVICE_ID = "sauna_service_id";
    public static final String CARWASH_SERVICE_ID = "carwash_service_id";
    public static final String SERVICE_STATION_SERVICE_ID = "service_station_service_id";
    public static final String BEAUTY_SALON_SERVICE_ID = "beauty_salon_service_id";
    public static final String BUILDING = "building";

}
