/*
 * Stores Category rows, whose ORMLite id type is String, and reads them per business. Listing
 * keeps only enabled categories, sorted by sort ascending; getById matches the id column together
 * with the business id, while insertOrUpdate decides existence by the _id column.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.Category;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CategoryDAO extends BaseDaoImpl<Category, String> {

    public CategoryDAO(ConnectionSource connectionSource, Class<Category> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Category> getListByBsnId(long bsnId) throws SQLException {

        QueryBuilder<Category, String> categoryBuilder = queryBuilder();
        categoryBuilder.where().eq("business_id", bsnId).and().eq("enabled", true);
        categoryBuilder.orderBy("sort", true);

        return categoryBuilder.query();
    }

    public void insertOrUpdate(Category category) throws SQLException {

        List<Category> list = queryForEq("_id", category._id);

        if (list.size() > 0){
            update(category);
        } else {
            create(category);
        }
    }

    public Category getById(long categoryId, long businessId) throws SQLException {

        QueryBuilder<Category, String> categoryBuilder = queryBuilder();
        categoryBuilder.where().eq("id", categoryId).and().eq("business_id", businessId);

        // Returns null when no category matches both values; if several match, only the first one
        // returned is used.
        return queryForFirst(categoryBuilder.prepare());
    }

}
