/*
 * Maps one news row posted for a business. The business type is copied onto the row next to the
 * business id.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "news")
public class News {

    @DatabaseField(columnName = "id", id = true, dataType = DataType.LONG)
    public long id;

    /**
     * The numeric time and the text created_at are separate columns, and nothing here keeps them
     * in step.
     */
    @DatabaseField(columnName = "time", dataType = DataType.LONG)
    public long time;

    @DatabaseField(columnName = "business_id", dataType = DataType.LONG)
    public long bsnId;

    @DatabaseField(columnName = "business_type", dataType = DataType.INTEGER)
    public int bsnType;

    @DatabaseField(columnName = "title", dataType = DataType.STRING)
    public String title;

    @DatabaseField(columnName = "content", dataType = DataType.STRING)
    public String content;

    /**
     * The field photoUrl is stored in a column named url.
     */
    @DatabaseField(columnName = "url", dataType = DataType.STRING)
    public String photoUrl;

    @DatabaseField(columnName = "enabled", dataType = DataType.BOOLEAN)
    public boolean enabled;

    @DatabaseField(columnName = "created_at", dataType = DataType.STRING)
    public String createdAt;

}
