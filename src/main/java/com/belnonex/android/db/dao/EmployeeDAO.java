/*
 * Saves employees and answers two questions about a stored employee looked up by id: its name, and
 * whether it offers a given service.
 */
package com.belnonex.android.db.dao;

import com.belnonex.android.db.tables.Employee;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class EmployeeDAO extends BaseDaoImpl<Employee, Long> {

    public EmployeeDAO(ConnectionSource connectionSource, Class<Employee> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    public void insertOrUpdate(Employee employee) throws SQLException{

       // Existence is tested by id; a match updates the stored row, and no match inserts a new
       // one.
       List<Employee> list = queryForEq("id", employee.id);

        if (list.size() > 0){
            update(employee);
        } else {
            create(employee);
        }

    }

    public String getNameById(long id) throws SQLException {

        Employee employee = queryForId(id);
        return employee.name;
    }

    public boolean hasService(long employeeId, long serviceId) throws SQLException {

        boolean result = false;

        Employee emp = queryForId(employeeId);

        // service ids are stored as a "|"-delimited string
        if (emp.enabled && emp.servicesIds.contains("|" + serviceId + "|")){
            result = true;
        }

        return result;
    }
}
