/*
 * Maps one order row, which ties a business, an employee and a service to a date, start and end
 * times, a status, a source and a cost.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "order")
public class Order {

    @DatabaseField(columnName = "id", id = true, dataType = DataType.LONG)
    public long id;

    /**
     * The numeric time column is separate from the text date and times, and this class does not
     * derive one from the others.
     */
    @DatabaseField(columnName = "time", dataType = DataType.LONG)
    public long time;

    @DatabaseField(columnName = "date", dataType = DataType.STRING)
    public String date;

    @DatabaseField(columnName = "start_time", dataType = DataType.STRING)
    public String startTime;

    @DatabaseField(columnName = "end_time", dataType = DataType.STRING)
    public String endTime;

    /**
     * Status and source are stored as bare integer ids, with no mapping to names here.
     */
    @DatabaseField(columnName = "order_status_id", dataType = DataType.INTEGER)
    public int statusId;

    @DatabaseField(columnName = "order_source_id", dataType = DataType.INTEGER)
    public int sourceId;

    @DatabaseField(columnName = "business_id", dataType = DataType.LONG)
    public long businessId;

    @DatabaseField(columnName = "business_type", dataType = DataType.INTEGER)
    public int businessType;

    @DatabaseField(columnName = "employee_id", dataType = DataType.LONG)
    public long employeeId;

    @DatabaseField(columnName = "service_id", dataType = DataType.LONG)
    public long serviceId;

    /**
     * The cost is held as a whole number, so a fractional amount cannot be stored.
     */
    @DatabaseField(columnName = "cost", dataType = DataType.INTEGER)
    public int cost;
}
