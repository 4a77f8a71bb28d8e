/*
 * Maps one group_item row that gives a business's type and title.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "group_item")
public class GroupItem {

    /**
     * Because business_id is the primary key, the table holds at most one row per business.
     */
    @DatabaseField(columnName = "business_id", id = true, dataType = DataType.LONG)
    public long business_id;

    @DatabaseField(columnName = "business_type_id", dataType = DataType.LONG)
    public long business_type_id;

    @DatabaseField(columnName = "title", dataType = DataType.STRING)
    public String title;
}
