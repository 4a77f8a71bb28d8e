/*
 * Reads and writes BPhoto rows through ORMLite, keyed by a Long id: getAll filters photos by
 * business, and insertOrUpdate turns a photo into an UPDATE or an INSERT depending on whether its
 * id is already stored.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.BPhoto;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class BPhotoDAO extends BaseDaoImpl<BPhoto, Long> {

    public BPhotoDAO(ConnectionSource connectionSource, Class<BPhoto> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<BPhoto> getAll(long businessId) throws SQLException {

        QueryBuilder<BPhoto, Long> photoQuery = queryBuilder();
        // Only photos of the given business match, and no order is applied, so rows come back in
        // whatever order the database returns them.
        photoQuery.where().eq("business_id", businessId);
        return photoQuery.query();
    }

    /**
     * Existence is decided by the id, the key that update() matches the row by.
     */
    public void insertOrUpdate(BPhoto photo) throws SQLException {

        List<BPhoto> list = queryForEq("id", photo.id);

        if (list.size() > 0){
            update(photo);
        } else {
            create(photo);
        }
    }

}
