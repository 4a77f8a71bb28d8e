/*
 * Maps one row of the fservice table: a titled phone contact tied to a city and a numeric
 * category.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "fservice")
public class FService {

    @DatabaseField(columnName = "id", dataType = DataType.LONG, id = true)
    public long id;

    @DatabaseField(columnName = "city_id", dataType = DataType.LONG)
    public long cityId;

    /**
     * The field name type hides the column category_id, and queries built by column name must use
     * category_id.
     */
    @DatabaseField(columnName = "category_id", dataType = DataType.INTEGER)
    public int type;

    @DatabaseField(columnName = "title", dataType = DataType.STRING)
    public String title;

    @DatabaseField(columnName = "phone", dataType = DataType.STRING)
    public String phone;

}
