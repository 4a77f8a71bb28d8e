/*
 * Stores FService rows and lists them for one category within a city; insertOrUpdate updates when
 * the id is already present and creates a row otherwise.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.FService;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class FServiceDAO extends BaseDaoImpl<FService, Long> {

    public FServiceDAO(ConnectionSource connectionSource, Class<FService> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<FService> getFServiceByType(int type, long cityId) throws SQLException {

        QueryBuilder<FService, Long> queryBuilder = queryBuilder();
        // The type argument is compared with category_id, and there is no enabled filter, so every
        // row of that category and city is returned, sorted by title ascending.
        queryBuilder.where().eq("category_id", type).and().eq("city_id", cityId);
        queryBuilder.orderBy("title", true);
        return queryBuilder.query();
    }

    public void insertOrUpdate(FService fservice) throws SQLException {

        List<FService> list = queryForEq("id", fservice.id);
        if (list.size() > 0){
            update(fservice);
        } else {
            create(fservice);
        }
    }

}
