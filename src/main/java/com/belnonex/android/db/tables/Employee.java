/*
 * Maps one employee row, tied to a business through business_id.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "employee")
public class Employee {

    @DatabaseField(columnName = "id", id = true, dataType = DataType.LONG)
    public long id;

    @DatabaseField(columnName = "business_id", dataType = DataType.LONG)
    public long bsnId;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    public String name;

    @DatabaseField(columnName = "enabled", dataType = DataType.BOOLEAN)
    public boolean enabled;

    /**
     * Several service ids share one text column under a camel-case name; this class neither splits
     * nor checks the string.
     */
    @DatabaseField(columnName = "servicesIds", dataType = DataType.STRING)
    public String servicesIds;
}
