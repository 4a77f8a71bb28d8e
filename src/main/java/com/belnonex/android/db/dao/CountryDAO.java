/*
 * Keeps the list of countries: getAll returns the enabled ones sorted by name, and insertOrUpdate
 * checks a country's id first, then updates the stored row or inserts a new one.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.Country;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CountryDAO extends BaseDaoImpl<Country, Long> {

    public CountryDAO(ConnectionSource connectionSource, Class<Country> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Country> getAll() throws SQLException {

        QueryBuilder<Country, Long> countryBuilder = queryBuilder();
        countryBuilder.where().eq("enabled", true);
        countryBuilder.orderBy("name", true);

        return countryBuilder.query();
    }

    public void insertOrUpdate(Country value) throws SQLException {

        // Update is chosen whenever at least one row has this id; an empty list leads to create.
        List<Country> list = queryForEq("id", value.id);

        if (list.size() > 0){
            update(value);
        } else {
            create(value);
        }
    }

}
