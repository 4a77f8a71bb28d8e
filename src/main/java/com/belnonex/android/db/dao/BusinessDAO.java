/*
 * Queries and maintains Business rows with ORMLite. The list queries keep only enabled businesses
 * in one city, optionally filtered by type and by ordering_availability, and sort them for
 * display; getBusinessListByType(int, long) hands the delivery type off to
 * getDeliveryBusinessList. disableBusinesses switches a whole type off in one UPDATE, and the
 * enabled filter in each list query then hides those rows until insertOrUpdate writes them again
 * with the object's own enabled value.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.Config;
import com.belnonex.android.db.tables.Business;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class BusinessDAO extends BaseDaoImpl<Business, Long> {

    public BusinessDAO(ConnectionSource connectionSource, Class<Business> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Business> getBusinessList(long cityId) throws SQLException {

        QueryBuilder<Business, Long>  queryBuilder = queryBuilder();
        queryBuilder.where().eq("city_id", cityId).and().eq("enabled", true);
        // Sorting descending on ordering_availability groups businesses by that flag first, and
        // name ascending then orders each group.
        queryBuilder.orderBy("ordering_availability", false);
        queryBuilder.orderBy("name", true);

        return queryBuilder.query();
    }

    public Business getFirstBusiness() throws SQLException {

        QueryBuilder<Business, Long>  queryBuilder = queryBuilder();
        // With no filter or order, this returns whichever row the database yields first, disabled
        // ones included, or null when the table is empty.
        return queryForFirst(queryBuilder.prepare());
    }

    public List<Business> getBusinessListByType(int type, long cityId) throws SQLException {

        List<Business> res;

        // type 100 stands for delivery: businesses of type 5 with online ordering
        if (type == Config.BUSINESS_TYPE_RESTAURANT_DELIVERY) {

            res = getDeliveryBusinessList(cityId);

        } else {

            QueryBuilder<Business, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("business_type_id", type).and().eq("city_id", cityId).and().eq("enabled", true);
            res = queryBuilder.query();
        }

        return res;
    }

    public List<Business> getBusinessListByType(int type, long cityId, boolean withOnline) throws SQLException {

        QueryBuilder<Business, Long> queryBuilder = queryBuilder();
        // Unlike the two-argument overload, ordering_availability must equal withOnline exactly,
        // so passing false returns only businesses without it rather than all of them.
        queryBuilder.where().eq("business_type_id", type).and().eq("city_id", cityId).and().eq("enabled", true).and().eq("ordering_availability", withOnline);
        queryBuilder.orderBy("specials", false);
        queryBuilder.orderBy("name", true);
        return queryBuilder.query();
    }


    public List<Business> getDeliveryBusinessList(long cityId) throws SQLException {

        QueryBuilder<Business, Long> queryBuilder = queryBuilder();
        // Delivery businesses are restaurants, as the note in getBusinessListByType says.
        queryBuilder.where().eq("business_type_id", Config.BUSINESS_TYPE_RESTAURANT).and().eq("city_id", cityId).and().eq("enabled", true).and().eq("ordering_availability", true);
        queryBuilder.orderBy("specials", false);
        queryBuilder.orderBy("name", true);
        return queryBuilder.query();
    }

    public void disableBusinesses(int type) throws SQLException {

        UpdateBuilder<Business, Long> updateBuilder = updateBuilder();
        // Only the type is matched, so businesses of this type in every city are disabled; rows
        // are kept and only the enabled column changes.
        updateBuilder.where().eq("business_type_id", type);
        updateBuilder.updateColumnValue("enabled", false);
        updateBuilder.update();
    }

    /**
     * queryForId returns null when no row has this id, which selects create; otherwise update
     * rewrites every column of the stored row from this object.
     */
    public void insertOrUpdate(Business business) throws SQLException {

        Business existing = queryForId(business.id);

        if (existing != null){
            update(business);
        } else {
            create(business);
        }
    }
}
