/*
 * Maps one service row. Like Category, it uses a string _id as the primary key beside a numeric id
 * that is not constrained to be unique.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "service")
public class Service {

    @DatabaseField(columnName = "_id", id = true, dataType = DataType.STRING)
    public String _id;

    @DatabaseField(columnName = "id", dataType = DataType.LONG)
    public long id;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    public String name;

    @DatabaseField(columnName = "description", dataType = DataType.STRING)
    public String description;

    @DatabaseField(columnName = "cost", dataType = DataType.INTEGER)
    public int cost;

    @DatabaseField(columnName = "image_url", dataType = DataType.STRING)
    public String imageUrl;

    @DatabaseField(columnName = "enabled", dataType = DataType.BOOLEAN)
    public boolean enabled;

    @DatabaseField(columnName = "sort", dataType = DataType.LONG)
    public long sort;

    /**
     * Stored as text, unlike Category's numeric id column, which is a long.
     */
    @DatabaseField(columnName = "category_id", dataType = DataType.STRING)
    public String categoryId;

    /**
     * The column gets a default of false when the table is created. A new Java object already
     * starts at false, so this default matters mainly for rows inserted without the column.
     */
    @DatabaseField(columnName = "ordering_availability", dataType = DataType.BOOLEAN, defaultValue = "false")
    public boolean orderingAvailability;
}
