/*
 * Saves GroupItem rows and reads them back as a full list or as a single row.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.GroupItem;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class GroupItemDao extends BaseDaoImpl<GroupItem, String> {

    public GroupItemDao(ConnectionSource connectionSource, Class<GroupItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void insertOrUpdate(GroupItem groupItem) throws SQLException {

        // Existence is decided by business_id: any stored item with the same business_id sends
        // this one to update, and no match sends it to create.
        List<GroupItem> list = queryForEq("business_id", groupItem.business_id);

        if (list.size() > 0) {
            update(groupItem);
        } else {
            create(groupItem);
        }
    }


    public List<GroupItem> getList() throws SQLException {

        return queryForAll();
    }

    public GroupItem getGroupItem() throws SQLException {

        QueryBuilder<GroupItem, String> builder = queryBuilder();
        // Returns the first row the database yields, with no filter or order, or null for an empty
        // table.
        return queryForFirst(builder.prepare());
    }

}
