/*
 * Saves news items and lists the enabled ones newest first, either across all businesses or for a
 * single business; insertOrUpdate looks up the id to choose between update and create.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.News;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class NewsDAO extends BaseDaoImpl<News, Long> {

    public NewsDAO(ConnectionSource connectionSource, Class<News> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void insertOrUpdate(News news) throws SQLException{

        List<News> list = queryForEq("id", news.id);

        if (list.size() > 0){
            update(news);
        } else {
            create(news);
        }
    }

    public List<News> getList() throws SQLException {

        QueryBuilder<News, Long> newsBuilder = queryBuilder();
        newsBuilder.where().eq("enabled", true);
        // Sorting descending on time puts the most recent item at the top of the list.
        newsBuilder.orderBy("time", false);

        return newsBuilder.query();
    }
    public List<News> getList(long bnsId) throws SQLException {

        QueryBuilder<News, Long> newsBuilder = queryBuilder();
        // Same as getList() but narrowed to one business; a business with no enabled news gives an
        // empty list.
        newsBuilder.where().eq("business_id", bnsId).and().eq("enabled", true);
        newsBuilder.orderBy("time", false);

        return newsBuilder.query();
    }
}
