/*
 * Turns JSON objects from server responses into the app's table objects using the minimal-json
 * API, and most parsers store each object at once through the DAO's insertOrUpdate. Database
 * errors are logged and parsing goes on with the next item. A missing required key makes get()
 * return null, and the following as... call then throws to the caller. Nested structures are
 * written child first: services before their category and cities before their country, with
 * composite string keys linking rows.
 */
package com.belnonex.android.utils;

import com.belnonex.android.Config;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.BPhoto;
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.db.tables.Category;
import com.belnonex.android.db.tables.City;
import com.belnonex.android.db.tables.Country;
import com.belnonex.android.db.tables.Employee;
import com.belnonex.android.db.tables.Group;
import com.belnonex.android.db.tables.GroupItem;
import com.belnonex.android.db.tables.News;
import com.belnonex.android.db.tables.Order;
import com.belnonex.android.db.tables.Service;
import com.belnonex.android.holders.SearchedBusiness;
import com.belnonex.android.managers.Logger;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.sql.SQLException;
import java.util.ArrayList;

public class ParserUtils {

    /**
     * Flattens the text of a JSON array into a pipe-delimited string, with every value enclosed by
     * pipes: "[1, 2,3]" becomes "|1|2|3|".
     */
    public static String toDBString(String string) {
        return string.replace("[", "|").replace("]", "|").replace(",", "|").replace(" ", "");
    }

    /**
     * Turns the quoted text "null" anywhere in the response into a JSON null literal, so
     * {"a":"null"} becomes {"a":null} and the isNull() checks in the parsers see a real null.
     */
    public static String fixResponseString(String response) {
        return response.replaceAll("\"null\"", "null");
    }

    public static Order parseOrder(JsonObject json) {
        Order order = new Order();
        order.id = json.get("id").asLong();
        order.businessType = json.get("business_type").asInt();
        order.businessId = json.get("business_id").asLong();
        // Restaurant and store orders list items instead of a booking slot. Their cost is the sum
        // of the item costs, so items of 150 and 250 give 400. Both date and startTime hold
        // created_at, and time, endTime, employee, service, status and source are left unset.
        if (order.businessType == Config.BUSINESS_TYPE_RESTAURANT || order.businessType == Config.BUSINESS_TYPE_STORE) {
            JsonArray orderItems = json.get("order_items").asArray();
            int cost = 0;
            int len = orderItems.size();
            for (int i = 0; i < len; i++) {
                JsonObject orderItem = orderItems.get(i).asObject();
                cost += orderItem.get("cost").asInt();
            }
            order.startTime = json.get("created_at").asString();
            order.cost = cost;
            order.date = json.get("created_at").asString();
        } else {
            order.date = json.get("date").asString();
            order.startTime = json.get("start_time").asString();
            // time is the millisecond value of start_time parsed as yyyy-M-dd HH:mm:ss in the
            // device time zone.
            order.time = DateUtils.getFromString(order.startTime, DateUtils.DATE_FORMAT_ORDER_REQUEST_FULL).getTime();
            order.endTime = json.get("end_time").asString();
            // The employee and service ids sit under keys that depend on the business type, taken
            // from the two helpers below.
            order.employeeId = json.get(getEmployeeFieldName(order.businessType)).asLong();
            order.serviceId = json.get(getServiceFieldName(order.businessType)).asLong();
            order.statusId = json.get("order_status_id").asInt();
            order.sourceId = json.get("order_source_id").asInt();
            order.cost = json.get("cost").asInt();
        }
        // The order is returned even when storing it fails.
        try {
            OrmHelperFactory.getHelper().getOrderDAO().insertOrUpdate(order);
        } catch (SQLException e) {
            Logger.traceException("ParserUtils", "parseOrder()", e);
        }
        return order;
    }

    /**
     * Maps a business type to the JSON key of its employee-like id (an employee, box or room).
     * Restaurant and store give null, and any other unlisted type gives the literal text null,
     * which is then used as a key.
     */
    private static String getEmployeeFieldName(int businessType) {
        String employeeField = null;

        switch (businessType) {
            case Config.BUSINESS_TYPE_BEAUTY: {
                employeeField = "beauty_salon_employee_id";
                break;
            }
            case Config.BUSINESS_TYPE_CARWASH: {
                employeeField = "carwash_box_id";
                break;
            }
            case Config.BUSINESS_TYPE_SAUNA: {
                employeeField = "sauna_room_id";
                break;
            }
            case Config.BUSINESS_TYPE_SERVICE_STATION: {
                employeeField = "service_station_box_id";
                break;
            }
            case Config.BUSINESS_TYPE_RESTAURANT:
            case Config.BUSINESS_TYPE_STORE: {
                break;
            }
            default: {
                employeeField = "null";
            }
        }
        return employeeField;
    }

    /**
     * Same mapping as getEmployeeFieldName, but for the service id, with the same null results for
     * restaurant, store and unlisted types.
     */
    private static String getServiceFieldName(int businessType) {
        String serviceField = null;

        switch (businessType) {
            case Config.BUSINESS_TYPE_BEAUTY: {
                serviceField = "beauty_salon_service_id";
                break;
            }
            case Config.BUSINESS_TYPE_CARWASH: {
                serviceField = "carwash_service_id";
                break;
            }
            case Config.BUSINESS_TYPE_SAUNA: {
                serviceField = "sauna_service_id";
                break;
            }
            case Config.BUSINESS_TYPE_SERVICE_STATION: {
                serviceField = "service_station_service_id";
                break;
            }
            case Config.BUSINESS_TYPE_RESTAURANT:
            case Config.BUSINESS_TYPE_STORE: {
                break;
            }
            default: {
                serviceField = "null";
            }
        }
        return serviceField;
    }

    /**
     * Fields read with asString or asBoolean must be present and non-null. The nullable ones are
     * checked with isNull and default to an empty string or 0 coordinates, though their keys must
     * still be present.
     */
    public static Business parseBusiness(JsonObject json) {
        Business business = new Business();
        business.id = json.get("id").asLong();
        business.name = json.get("name").asString();
        business.description = json.get("description").asString();
        business.startTime = json.get("start_time").asString();
        business.endTime = json.get("end_time").asString();
        business.type = json.get("business_type_id").asInt();
        business.phone = json.get("phone").asString();
        // Both logo URLs are lower-cased before storage.
        business.logoUrl = json.get("logo_url").asString().toLowerCase();
        business.enabled = json.get("enabled").asBoolean();
        
        JsonValue value = json.get("address");
        business.address = value.isNull() ? "" : value.asString();

        value = json.get("latitude");
        business.latitude = value.isNull() ? 0f : value.asFloat();

        value = json.get("longitude");
        business.longitude = value.isNull() ? 0f : value.asFloat();

        value = json.get("facebook");
        business.facebook = value.isNull() ? "" : value.asString();

        value = json.get("vkontakte");
        business.vkontakte = value.isNull() ? "" : value.asString();

        value = json.get("instagram");
        business.instagram = value.isNull() ? "" : value.asString();

        value = json.get("twitter");
        business.twitter = value.isNull() ? "" : value.asString();

        value = json.get("homepage");
        business.homepage = value.isNull() ? "" : value.asString();
        
        business.orderingAvailability = json.get("ordering_availability").asBoolean();
        business.cityId = json.get("location_city_id").asLong();
        business.specials = json.get("specials").asBoolean();
        business.squareLogoUrl = json.get("square_logo_url").asString().toLowerCase();

        try {
            OrmHelperFactory.getHelper().getBusinessDAO().insertOrUpdate(business);
        } catch (SQLException e) {
            Logger.traceException("ParserUtils", "parseBusiness()", e);
        }

        return business;
    }

    public static void parseServices(JsonArray json, int businessType) {
        String services = "services";
        // Each element is a category holding its services, under "items" for restaurants and
        // stores and "services" otherwise; only those two types also read sort, image, ordering
        // availability and description.
        boolean isRest = (businessType == Config.BUSINESS_TYPE_RESTAURANT || businessType == Config.BUSINESS_TYPE_STORE);
        if (isRest) {
            services = "items";
        }

        int len = json.size();
        for (int j = 0; j < len; j++) {
            // Elements are cast straight to JsonObject, so an element that is not an object throws
            // ClassCastException.
            JsonObject categoryJson = (JsonObject) json.get(j);
            Category category = new Category();
            category.id = categoryJson.get("id").asLong();
            category.name = categoryJson.get("name").asString();
            category.bsnId = categoryJson.get("business_id").asLong();
            category.enabled = categoryJson.get("enabled").asBoolean();
            // The category key joins business id and category id, so business 7 with category 3
            // gives "7_3". Services use the same pattern with their own id and point back to the
            // category through categoryId.
            category._id = category.bsnId + "_" + category.id;
            if (isRest) {
                category.sort = categoryJson.get("sort").asLong();
            }

            JsonArray servicesJson = categoryJson.get(services).asArray();
            int serviceLen = servicesJson.size();
            for (int k = 0; k < serviceLen; k++) {
                JsonObject serviceJson = (JsonObject) servicesJson.get(k);
                Service service = new Service();
                service.id = serviceJson.get("id").asLong();
                service.name = serviceJson.get("name").asString();
                service.cost = serviceJson.get("cost").asInt();
                service.enabled = serviceJson.get("enabled").asBoolean();
                service._id = category.bsnId + "_" + service.id;
                service.categoryId = category._id;
                
                if (isRest) {
                    JsonValue urlVal = serviceJson.get("image_url");
                    service.sort = serviceJson.get("sort").asLong();
                    // imageUrl stays unset when image_url is null, while description has no null
                    // check and must be a string.
                    if (!urlVal.isNull()) {
                        service.imageUrl = urlVal.asString();
                    }
                    service.orderingAvailability = serviceJson.get("ordering_availability").asBoolean();
                    service.description = serviceJson.get("description").asString();
                }

                // Each service is stored as soon as it is parsed, before its category; a failed
                // insert is logged and the loop moves on.
                try {
                    OrmHelperFactory.getHelper().getServiceDAO().insertOrUpdate(service);
                } catch (SQLException e) {
                    Logger.traceException("ParserUtils", "parseServices()", e);
                }
            }
            try {
                OrmHelperFactory.getHelper().getCategoryDAO().insertOrUpdate(category);
            } catch (SQLException e) {
                Logger.traceException("ParserUtils", "parseServices()", e);
            }
        }
    }

    public static void parseEmployees(JsonArray json) {
        int len = json.size();
        for (int j = 0; j < len; j++) {
            JsonObject employeeJson = (JsonObject) json.get(j);
            Employee employee = new Employee();
            employee.id = employeeJson.get("id").asLong();
            employee.name = employeeJson.get("name").asString();
            employee.bsnId = employeeJson.get("business_id").asLong();
            employee.enabled = employeeJson.get("enabled").asBoolean();

            JsonArray servicesJson = employeeJson.get("servicesIds").asArray();
            // The servicesIds array is stored as pipe-delimited text through toDBString, so [4,9]
            // becomes |4|9|.
            employee.servicesIds = toDBString(servicesJson.toString());
            try {
                OrmHelperFactory.getHelper().getEmployeeDAO().insertOrUpdate(employee);
            } catch (SQLException e) {
                Logger.traceException("ParserUtils", "parseEmployees()", e);
            }
        }
    }

    /**
     * Each country is stored after all of its cities, and a city joins country.cities only when
     * its own insert succeeded, so the list holds only cities whose rows were written.
     */
    public static void parseCountryList(JsonArray countryListJson) {
        int countryLen = countryListJson.size();
        for (int i = 0; i < countryLen; i++) {
            JsonObject countryJson = countryListJson.get(i).asObject();
            Country country = new Country();
            country.id = countryJson.get("id").asLong();
            country.name = countryJson.get("name").asString();
            country.enabled = countryJson.get("enabled").asBoolean();

            JsonArray cityListJson = countryJson.get("cities").asArray();
            int cityLen = cityListJson.size();
            country.cities = new ArrayList<City>(cityLen);
            for (int j = 0; j < cityLen; j++) {
                JsonObject cityJson = cityListJson.get(j).asObject();
                City city = new City();
                city.id = cityJson.get("id").asLong();
                city.name = cityJson.get("name").asString();
                city.phone = cityJson.get("phone").asString();
                city.enabled = cityJson.get("enabled").asBoolean();
                // City coordinates come from the keys lat and lon, not latitude and longitude as
                // in businesses.
                city.latitude = cityJson.get("lat").asFloat();
                city.longitude = cityJson.get("lon").asFloat();
                city.country = country;
                try {
                    OrmHelperFactory.getHelper().getCityDAO().insertOrUpdate(city);
                    country.cities.add(city);
                } catch (SQLException e) {
                    Logger.traceException("ParserUtils", "parseCountryList()", e);
                }
            }
            try {
                OrmHelperFactory.getHelper().getCountryDAO().insertOrUpdate(country);
            } catch (SQLException e) {
                Logger.traceException("ParserUtils", "parseCountryList()", e);
            }
        }
    }

    public static void parsePhotoList(JsonArray json) {
        int len = json.size();
        for (int i = 0; i < len; i++) {
            JsonObject photoJson = (JsonObject) json.get(i);
            BPhoto photo = new BPhoto();
            photo.id = photoJson.get("id").asLong();
            // The photo URL is lower-cased like the business logos.
            photo.url = photoJson.get("original_image_url").asString().toLowerCase();
            photo.businessId = photoJson.get("business_id").asLong();

            try {
                OrmHelperFactory.getHelper().getBPhotoDAO().insertOrUpdate(photo);
            } catch (SQLException e) {
                Logger.traceException("ParserUtils", "parsePhotoList()", e);
            }
        }
    }

    /**
     * A news item flagged deleted is removed from the table by id and null is returned; otherwise
     * it is stored and returned. A database error also yields null.
     */
    public static News parseNews(JsonObject jsonObject, int bsnType) {
        News news = null;
        try {
            news = new News();
            news.id = jsonObject.get("id").asLong();
            if (jsonObject.get("deleted").asBoolean()) {
                OrmHelperFactory.getHelper().getNewsDAO().deleteById(news.id);
                news = null;
            } else {
                news.title = jsonObject.get("title").asString();
                news.content = jsonObject.get("content").asString();
                news.bsnId = jsonObject.get("business_id").asLong();
                // bsnType comes from the caller, not from the JSON.
                news.bsnType = bsnType;
                news.createdAt = jsonObject.get("created_at").asString();
                // time holds created_at parsed as yyyy-M-dd HH:mm:ss, in milliseconds.
                news.time = DateUtils.getFromString(news.createdAt, DateUtils.DATE_FORMAT_ORDER_REQUEST_FULL).getTime();
                news.enabled = jsonObject.get("enabled").asBoolean();
                news.photoUrl = jsonObject.get("image_url").asString();
                OrmHelperFactory.getHelper().getNewsDAO().insertOrUpdate(news);
            }

        } catch (SQLException e) {
            Logger.traceException("ParserUtils", "parseNews()", e);
            news = null;
        }
        return news;
    }

    /**
     * Builds a search result only: unlike parseBusiness nothing is stored, and address is read
     * without a null check.
     */
    public static SearchedBusiness parseSearchedBusiness(JsonObject json) {
        SearchedBusiness searchedBusiness = new SearchedBusiness();
        searchedBusiness.id = json.get("id").asLong();
        searchedBusiness.name = json.get("name").asString();
        searchedBusiness.type = json.get("business_type_id").asInt();
        searchedBusiness.orderingAvailability = json.get("ordering_availability").asBoolean();
        searchedBusiness.specials = json.get("specials").asBoolean();
        searchedBusiness.squareLogoUrl = json.get("square_logo_url").asString().toLowerCase();
        searchedBusiness.address = json.get("address").asString();
        return searchedBusiness;
    }
    
    /**
     * Any exception while storing is printed to standard error rather than logged through Logger,
     * and the group is returned regardless.
     */
    public static Group parseGroup(JsonObject jsonObject) {
        Group group = new Group();
        group.id = jsonObject.get("id").asLong();
        group.title = jsonObject.get("title").asString();
        try {
            OrmHelperFactory.getHelper().getGroupDao().insertOrUpdate(group);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return group;
    }
    
    /**
     * Only title, business id and business type are read from the JSON; storage errors are
     * printed, and the item is still returned.
     */
    public static GroupItem parseGroupItem(JsonObject jsonObject) {
        GroupItem groupItem = new GroupItem();
        groupItem.title = jsonObject.get("title").asString();
        groupItem.business_id  = jsonObject.get("business_id").asLong();
        groupItem.business_type_id  = jsonObject.get("business_type_id").asLong();
        try {
            OrmHelperFactory.getHelper().getGroupItemDao().insertOrUpdate(groupItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupItem;
    }
}
