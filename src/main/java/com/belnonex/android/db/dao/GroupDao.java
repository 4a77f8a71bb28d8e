/*
 * Saves Group rows and reads them back, either all of them or a single one; insertOrUpdate checks
 * the id column to choose between update and create.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.Group;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class GroupDao extends BaseDaoImpl<Group, String> {

    public GroupDao(ConnectionSource connectionSource, Class<Group> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void insertOrUpdate(Group group) throws SQLException {

        List<Group> list = queryForEq("id", group.id);
        if (list.size() > 0) {
            update(group);
        } else {
            create(group);
        }
    }


    public List<Group> getList() throws SQLException {

        return queryForAll();
    }

    public Group getGroup() throws SQLException {

        QueryBuilder<Group, String> builder = queryBuilder();
        // Unfiltered and unordered, so the result is whichever row the database returns first, or
        // null when no group is stored.
        return queryForFirst(builder.prepare());
    }

}
