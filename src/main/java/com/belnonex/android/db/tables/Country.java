/*
 * Maps one country row; its cities come from the City rows that point back to it.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "country")
public class Country {

    @DatabaseField(columnName = "id", id = true, dataType = DataType.LONG)
    public long id;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    public String name;

    @DatabaseField(columnName = "enabled", dataType = DataType.BOOLEAN)
    public boolean enabled;

    /**
     * This is not a stored column. Because it is eager, ORMLite fills it whenever a Country is
     * loaded, from the City rows whose country column holds this id.
     */
    @ForeignCollectionField(eager = true, columnName = "cities")
    public Collection<City> cities;
}
