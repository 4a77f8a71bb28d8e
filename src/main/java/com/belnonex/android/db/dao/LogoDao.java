/*
 * Saves Logo rows, treating a logo as already stored when a row with the same url exists; a match
 * leads to update, and otherwise a new row is created.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.Logo;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class LogoDao extends BaseDaoImpl<Logo, String> {

    public LogoDao(ConnectionSource connectionSource, Class<Logo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void insertOrUpdate(Logo logo) throws SQLException {

        List<Logo> list = queryForEq("url", logo.url);

        if (list.size() > 0){
            update(logo);
        } else {
            create(logo);
        }
    }

}
