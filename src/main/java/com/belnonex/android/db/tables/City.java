/*
 * Maps one city row and ties it to its Country through ORMLite's foreign-object support.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "city")
public class City {

    @DatabaseField(columnName = "id", id = true, dataType = DataType.LONG)
    public long id;

    @DatabaseField(columnName = "phone", dataType = DataType.STRING)
    public String phone;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    public String name;

    @DatabaseField(columnName = "enabled", dataType = DataType.BOOLEAN)
    public boolean enabled;

    @DatabaseField(columnName = "latitude", dataType = DataType.FLOAT)
    public float latitude;

    @DatabaseField(columnName = "longitude", dataType = DataType.FLOAT)
    public float longitude;

    /**
     * Only the country's id is stored in this column. With foreignAutoRefresh set, loading a City
     * runs a further query to fill in the rest of the Country object.
     */
    @DatabaseField(columnName = "country", foreign = true, foreignAutoRefresh = true)
    public Country country;

}
