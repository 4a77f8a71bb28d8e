/*
 * ORMLite data access for City rows keyed by a Long id, adding one write that picks update or
 * insert after querying the id column.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.City;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CityDAO extends BaseDaoImpl<City, Long> {

    public CityDAO(ConnectionSource connectionSource, Class<City> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Keyed on the id column: updates when a row exists, otherwise inserts.
     */
    public void insertOrUpdate(City city) throws SQLException {

        // Any match, duplicates included, takes the update branch.
        List<City> list = queryForEq("id", city.id);

        if (list.size() > 0){
            update(city);
        } else {
            create(city);
        }
    }

}
