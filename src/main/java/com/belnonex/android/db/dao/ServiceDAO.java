/*
 * Stores Service rows, keyed by _id for insertOrUpdate, and lists the enabled services of one
 * category in sort order. The two-argument getList either delegates to the one-argument version or
 * narrows the list further to rows whose ordering_availability is true.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.Service;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ServiceDAO extends BaseDaoImpl<Service, String> {

    public ServiceDAO(ConnectionSource connectionSource, Class<Service> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void insertOrUpdate(Service service) throws SQLException {

        List<Service> list = queryForEq("_id", service._id);

        if (list.size() > 0){
            update(service);
        } else {
            create(service);
        }
    }


    public List<Service> getList(String categoryId) throws SQLException {

        QueryBuilder<Service, String> serviceBuilder = queryBuilder();
        serviceBuilder.where().eq("category_id", categoryId).and().eq("enabled", true);
        serviceBuilder.orderBy("sort", true);

        return serviceBuilder.query();
    }

    public List<Service> getList(String categoryId, boolean isAll) throws SQLException {

        List<Service> list;

        // When isAll is true, every enabled service of the category is returned; when it is false,
        // only those with ordering_availability true remain, in the same sort order, so for the
        // same data the result is a subset of the isAll list.
        if (isAll){
            list = getList(categoryId);
        }else {
            QueryBuilder<Service, String> serviceBuilder = queryBuilder();
            serviceBuilder.where().eq("category_id", categoryId).and().eq("enabled", true).and().eq("ordering_availability", true);
            serviceBuilder.orderBy("sort", true);

            list = serviceBuilder.query();
        }

        return list;
    }
}
