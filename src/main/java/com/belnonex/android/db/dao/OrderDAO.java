/*
 * Saves orders and returns all of them; insertOrUpdate looks up the id to choose between update
 * and create.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.Order;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class OrderDAO extends BaseDaoImpl<Order, Long> {

    public OrderDAO(ConnectionSource connectionSource, Class<Order> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void insertOrUpdate(Order order) throws SQLException {

        List<Order> orders = queryForEq("id", order.id);

        if (orders.size() > 0){
            update(order);
        } else {
            create(order);
        }

    }

    public List<Order> getAll() throws SQLException {

        // Oldest first: time ascending with no filter, so every stored order is returned.
        return  queryBuilder().orderBy("time", true).query();
    }
}
