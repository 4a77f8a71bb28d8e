/*
 * Maps one category row in which the string _id is the primary key. The numeric id beside it is a
 * plain column that nothing here keeps unique.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "category")
public class Category {

    @DatabaseField(columnName = "_id", id = true, dataType = DataType.STRING)
    public String _id;

    @DatabaseField(columnName = "id", dataType = DataType.LONG)
    public long id;

    /**
     * Links the category to a business by that business's id.
     */
    @DatabaseField(columnName = "business_id", dataType = DataType.LONG)
    public long bsnId;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    public String name;

    @DatabaseField(columnName = "enabled", dataType = DataType.BOOLEAN)
    public boolean enabled;

    @DatabaseField(columnName = "sort", dataType = DataType.LONG)
    public long sort;
}
