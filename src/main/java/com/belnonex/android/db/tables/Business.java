/*
 * Maps one row of the business table through ORMLite, holding a business's location, contact
 * links, opening times and flags as plain public fields with no logic of their own. Rows in other
 * tables point to a business through the number in their business_id column.
 */
package com.belnonex.android.db.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "business")
public class Business {

    /**
     * The primary key is taken as given rather than generated. An unset long stays 0, so two new
     * objects left unset would clash on that key.
     */
    @DatabaseField(columnName = "id", id = true, dataType = DataType.LONG)
    public long id;

    @DatabaseField(columnName = "city_id", dataType = DataType.LONG)
    public long cityId;

    /**
     * The Java name differs from the column, so queries built by column name must use
     * business_type_id, not type.
     */
    @DatabaseField(columnName = "business_type_id", dataType = DataType.INTEGER)
    public int type;

    @DatabaseField(columnName = "ordering_availability", dataType = DataType.BOOLEAN)
    public boolean orderingAvailability;

    @DatabaseField(columnName = "enabled", dataType = DataType.BOOLEAN)
    public boolean enabled;

    @DatabaseField(columnName = "specials", dataType = DataType.BOOLEAN)
    public boolean specials;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    public String name;

    @DatabaseField(columnName = "description", dataType = DataType.STRING)
    public String description;

    /**
     * A FLOAT column keeps about seven significant digits, so a coordinate like 53.902512 may lose
     * its last digit.
     */
    @DatabaseField(columnName = "latitude", dataType = DataType.FLOAT)
    public float latitude;

    @DatabaseField(columnName = "longitude", dataType = DataType.FLOAT)
    public float longitude;

    @DatabaseField(columnName = "address", dataType = DataType.STRING)
    public String address;

    @DatabaseField(columnName = "logo_url", dataType = DataType.STRING)
    public String logoUrl;

    @DatabaseField(columnName = "square_logo_url", dataType = DataType.STRING)
    public String squareLogoUrl;

    /**
     * Opening and closing times are kept as text; this class neither parses nor checks their
     * format.
     */
    @DatabaseField(columnName = "start_time", dataType = DataType.STRING)
    public String startTime;

    @DatabaseField(columnName = "end_time", dataType = DataType.STRING)
    public String endTime;

    @DatabaseField(columnName = "phone", dataType = DataType.STRING)
    public String phone;

    @DatabaseField(columnName = "homepage", dataType = DataType.STRING)
    public String homepage;

    @DatabaseField(columnName = "facebook", dataType = DataType.STRING)
    public String facebook;

    @DatabaseField(columnName = "twitter", dataType = DataType.STRING)
    public String twitter;

    @DatabaseField(columnName = "instagram", dataType = DataType.STRING)
    public String instagram;

    @DatabaseField(columnName = "vkontakte", dataType = DataType.STRING)
    public String vkontakte;

    @DatabaseField(columnName = "rating", dataType = DataType.FLOAT)
    public float rating;
}
