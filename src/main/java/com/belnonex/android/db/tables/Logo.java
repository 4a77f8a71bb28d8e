/*
 * Stores image bytes keyed by their URL, one row per distinct URL.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "logo")
public class Logo {

    @DatabaseField(columnName = "url", id = true, dataType = DataType.STRING)
    public String url;

    /**
     * The raw bytes are kept in a byte-array column, and nothing here decodes them.
     */
    @DatabaseField(columnName = "bitmap", dataType = DataType.BYTE_ARRAY)
    public byte[] bitmap;

}
