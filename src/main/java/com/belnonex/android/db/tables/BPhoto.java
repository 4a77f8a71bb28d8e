/*
 * Maps one row of the bphoto table through ORMLite: a photo URL linked by number to a business.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "bphoto")
public class BPhoto {


    /**
     * The primary key is taken as given rather than generated, so it must be set before a create.
     */
    @DatabaseField(columnName = "id", id = true, dataType = DataType.LONG)
    public long id;

    @DatabaseField(columnName = "business_id", dataType = DataType.LONG)
    public long businessId;

    @DatabaseField(columnName = "url", dataType = DataType.STRING)
    public String url;

}
