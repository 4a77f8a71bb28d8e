/*
 * Central constants shared across the app: key names for stored settings and for values passed
 * between screens, patterns that validate email, phone and PIN input, numeric codes for screen,
 * business and service types, country data, status strings and time periods.
 */
package com.belnonex.android;

public class Config {
	public static final String	APP_PATH								= "com.belnonex.android.shiraz";
	/**
	 * Each SK_ key's string equals its constant name, so keys stay distinct as long as the names
	 * do; giving two keys the same string would make them overwrite each other.
	 */
	public static final String	SK_UUID									= "SK_UUID";
	public static final String	SK_APP_VERSION							= "SK_APP_VERSION";
	public static final String	SK_AUTORIZED							= "SK_AUTORIZED";
	public static final String	SK_PHONE								= "SK_PHONE";
	public static final String	SK_SHOWED_AGREEMENT						= "SK_SHOWED_AGREEMENT";
	public static final String	SK_CITY_ID								= "SK_CITY_ID";
	public static final String	SK_USER_NAME							= "SK_USER_NAME";
	public static final String	SK_PIN									= "SK_PIN";
	public static final String	SK_EMAIL								= "SK_EMAIL";
	public static final String	SK_ORDER_COUNT							= "SK_ORDER_COUNT";
	public static final String	SK_PUSH_REG_ID							= "SK_PUSH_REG_ID";
	public static final String	SK_INSTALL_DATE							= "SK_INSTALL_DATE";
	public static final String	SK_LAST_OPENED_DATE						= "SK_LAST_OPENED_DATE";
	public static final String	SK_SHOWED_BL_HELP						= "SK_SHOWED_BL_HELP";
	public static final String	SK_WAS_CONCIERGE_CALL					= "SK_WAS_CONCIERGE_CALL";
	public static final String	SK_DAYS_USED							= "SK_DAYS_USED";
	/**
	 * Russia and Kazakhstan share the prefix "+7", so the dialing code alone cannot tell those two
	 * countries apart; the country ids below can.
	 */
	public static final String	RUSSIA_PHONE_CODE						= "+7";
	public static final String	GEORGIA_PHONE_CODE						= "+995";
	public static final String	KAZAKHSTAN_PHONE_CODE					= "+7";

	public static final String	EMAIL_REGEXP							= "^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$";
	/**
	 * Requires "+", then one of 79, 73, 74, 78, 77 or 995, then at least eight digits:
	 * "+79123456789" passes, but "+7512345678" fails because 75 is not listed. With no end anchor,
	 * trailing text is rejected only under a whole-string match such as String.matches.
	 */
	public static final String	PHONE_REGEXP							= "^\\+(?:79|73|74|78|77|995)[0-9]{8,}";
	/**
	 * Six digits from the start: "123456" passes and "12345" fails, and as with the phone pattern,
	 * extra text is refused only under a whole-string match.
	 */
	public static final String	PIN_REGEXP								= "^\\d{6}";
	public static final String	GA_TRACKING_ID							= "YOUR_GA_TRACKING_ID";
	public static final String	TAPSTREAM_ACCOUNT_NAME					= "concierge";
	public static final String	TAPSTREAM_SDK_SECRET					= "YOUR_TAPSTREAM_SDK_SECRET";
	public static final String	SENDER_ID								= "YOUR_SENDER_ID";

	public static final String	BUNDLE_MESSAGE							= "BUNDLE_MESSAGE";
	public static final String	BUNDLE_POSITION							= "BUNDLE_POSITION";
	public static final String	BUNDLE_TAB								= "BUNDLE_TAB";
	public static final String	BUNDLE_BUSINESS_ID						= "BUNDLE_BUSINESS_ID";
	public static final String	BUNDLE_BUSINESS_NAME					= "BUNDLE_BUSINESS_NAME";
	public static final String	BUNDLE_BUSINESS_TYPE					= "BUNDLE_BUSINESS_TYPE";
	public static final String	BUNDLE_CATEGORY_ID						= "BUNDLE_CATEGORY_ID";
	public static final String	BUNDLE_CATEGORY_NAME					= "BUNDLE_CATEGORY_NAME";
	public static final String	BUNDLE_NEWS_ID							= "BUNDLE_NEWS_ID";

	public static final String	BUNDLE_VALUE							= "BUNDLE_VALUE";
	public static final String	BUNDLE_TYPE								= "BUNDLE_TYPE";
	public static final String	BUNDLE_ZOOM								= "BUNDLE_ZOOM";
	public static final String	BUNDLE_LATITUDE							= "BUNDLE_LATITUDE";
	public static final String	BUNDLE_LONGITUDE						= "BUNDLE_LONGITUDE";
	public static final String	BUNDLE_ORDER_ID							= "BUNDLE_ORDER_ID";
	public static final String	BUNDLE_FROM_ORDER_LIST					= "BUNDLE_FROM_ORDER_LIST";
	public static final String	BUNDLE_ORDERING_AVAILABILITY			= "BUNDLE_ORDERING_AVAILABILITY";

	public static final String	BUNDLE								= "BUNDLE";

	public static final String	BUNDLE_ACTION							= "BUNDLE_ACTION";

	public static final String	IA_PUSH_MESSAGE							= "IA_PUSH_MESSAGE";
	public static final String	IA_SHOP_BASKET_CHANGED					= "IA_SHOP_BASKET_CHANGED";

	/**
	 * The value 100 lies outside the screen types below (1 to 17, plus -5 for exit), so it never
	 * equals a single screen type.
	 */
	public static final int		FTYPE_GROUP								= 100;

	public static final int		FTYPE_MAIN								= 1;
	public static final int		FTYPE_ORDER_LIST						= 2;
	public static final int		FTYPE_SETTINGS							= 3;
	public static final int		FTYPE_BSN_LIST							= 4;
	public static final int		FTYPE_BSN								= 5;
	public static final int		FTYPE_ORDER								= 6;
	public static final int		FTYPE_FSERVICE							= 7;
	public static final int		FTYPE_ORDER_DETAILS						= 8;
	public static final int		FTYPE_FEEDBACK							= 9;
	public static final int		FTYPE_LOCATION							= 10;
	public static final int		FTYPE_GALLERY							= 11;
	public static final int		FTYPE_MAP								= 12;
	public static final int		FTYPE_MENU								= 13;
	public static final int		FTYPE_DELIVERY							= 14;
	public static final int		FTYPE_SPECIALS							= 15;
	public static final int		FTYPE_SEARCH							= 16;
	public static final int		FTYPE_STORE								= 17;
	public static final int		FTYPE_EXIT								= -5;

	/**
	 * These are negative, so they never equal a positive screen or business type.
	 */
	public static final int		FAST_SERVICE_TYPE_TAXI					= -1;
	public static final int		FAST_SERVICE_TYPE_EMERGENCY				= -2;
	public static final int		FAST_SERVICE_TYPE_INFO					= -3;

	/**
	 * 15 * 60 * 1000 = 900000 milliseconds, that is 15 minutes.
	 */
	public static final long	SCHEDULE_START_FACTOR					= 15 * 60 * 1000;

	public static final int		BUSINESS_TYPE_BEAUTY					= 2;
	public static final int		BUSINESS_TYPE_CARWASH					= 3;
	public static final int		BUSINESS_TYPE_SAUNA						= 4;
	public static final int		BUSINESS_TYPE_RESTAURANT				= 5;
	public static final int		BUSINESS_TYPE_SERVICE_STATION			= 6;
	public static final int		BUSINESS_TYPE_STORE						= 7;
	/**
	 * This shares the value 100 with FTYPE_GROUP, so the two code sets can be told apart only by
	 * where a value is used.
	 */
	public static final int		BUSINESS_TYPE_RESTAURANT_DELIVERY		= 100;

	public static final int		ACTION_OPEN_BUSINESS					= 1;
	public static final int		ACTION_OPEN_NEWS						= 2;

	public static final int		GALLERY_SLIDE_DELAY						= 4000;
	public static final int		GALLERY_SLIDE_DELAY_USER_VIEW			= 8000;

	/**
	 * These are ids for the same three countries as the dialing codes above; unlike those codes,
	 * all three ids differ.
	 */
	public static final int		RUSSIA_ID								= 1;
	public static final int		GEORGIA_ID								= 22;
	public static final int		KAZAKHSTAN_ID							= 31;

	public static final int		PS_RESOLUTION_REQUEST					= 9000;

	/**
	 * Lowercase literals; a status in any other case will not equal them under String.equals.
	 */
	public static final String	STATUS_DONE								= "done";
	public static final String	STATUS_BUSY								= "busy";
	public static final String	STATUS_CREATED							= "created";
	public static final String	STATUS_UPDATED							= "updated";
	public static final String	STATUS_VERIFIED							= "verified";
	public static final String	STATUS_EXISTED							= "existed";



	/**
	 * 60 * 60 * 1000 = 3600000 milliseconds, one hour, which is four times SCHEDULE_START_FACTOR.
	 */
	public static final long	REQUEST_PERIOD							= 60 * 60 * 1000;
}
