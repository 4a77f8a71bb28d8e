/*
 * Maps one row of the group table, which holds only a numbered title.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "group")
public class Group {

    /**
     * The primary key is assigned by the caller.
     */
    @DatabaseField(columnName = "id", id = true, dataType = DataType.LONG)
    public long id;

    @DatabaseField(columnName = "title", dataType = DataType.STRING)
    public String title;
}
