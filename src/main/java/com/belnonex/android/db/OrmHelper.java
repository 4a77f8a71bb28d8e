/*
 * Opens the local SQLite database through ORMLite. On first open it creates thirteen entity
 * tables, and when an older version is found it drops and recreates all of them. Each table's DAO
 * is built lazily by its getter from the helper's connection source and cached in a field. The
 * field is reset to null by close, onDrop or a clear method, and the next getter call then builds
 * a fresh DAO. The clear methods empty a table's rows but keep its structure. The adapters reach
 * this helper through OrmHelperFactory.
 */
package com.belnonex.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belnonex.android.db.dao.BPhotoDAO;
import com.belnonex.android.db.dao.BusinessDAO;
import com.belnonex.android.db.dao.CategoryDAO;
import com.belnonex.android.db.dao.CityDAO;
import com.belnonex.android.db.dao.CountryDAO;
import com.belnonex.android.db.dao.EmployeeDAO;
import com.belnonex.android.db.dao.FServiceDAO;
import com.belnonex.android.db.dao.GroupDao;
import com.belnonex.android.db.dao.GroupItemDao;
import com.belnonex.android.db.dao.LogoDao;
import com.belnonex.android.db.dao.NewsDAO;
import com.belnonex.android.db.dao.OrderDAO;
import com.belnonex.android.db.dao.ServiceDAO;
import com.belnonex.android.db.tables.BPhoto;
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.db.tables.Category;
import com.belnonex.android.db.tables.City;
import com.belnonex.android.db.tables.Country;
import com.belnonex.android.db.tables.Employee;
import com.belnonex.android.db.tables.FService;
import com.belnonex.android.db.tables.Group;
import com.belnonex.android.db.tables.GroupItem;
import com.belnonex.android.db.tables.Logo;
import com.belnonex.android.db.tables.News;
import com.belnonex.android.db.tables.Order;
import com.belnonex.android.db.tables.Service;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class OrmHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Passed to the open helper; an installed database with a lower stored version triggers
     * onUpgrade with that version as oldVersion.
     */
    public static final int DATABASE_VERSION = 20150520;
    /**
     * Threshold for the destructive upgrade: any old version below it loses all tables and data.
     * It equals DATABASE_VERSION, so raising only DATABASE_VERSION upgrades a 20150520 database
     * without dropping anything.
     */
    private static final int DATABASE_VERSION_RATING2 = 20150520;

    private static final String DATABASE_NAME = "concierge.db";

    /**
     * DAO cache, one field per table; null means the next getter call creates the DAO.
     */
    private BusinessDAO businessDAO = null;
    private CategoryDAO categoryDAO = null;
    private ServiceDAO serviceDAO = null;
    private NewsDAO newsDAO = null;
    private EmployeeDAO employeeDAO = null;
    private OrderDAO orderDAO = null;
    private FServiceDAO fserviceDAO = null;
    private LogoDao logoDAO = null;
    private CountryDAO countryDAO = null;
    private CityDAO cityDAO = null;
    private BPhotoDAO bphotoDAO = null;
    private GroupDao groupDao = null;
    private GroupItemDao groupItemDao = null;


    /**
     * The null argument is the cursor factory, so SQLite's default cursors are used.
     */
    public OrmHelper(Context context) {
        super(context, DATABASE_NAME , null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTable issues a plain CREATE TABLE, so running this on a database that still
            // has these tables fails; that is why onUpgrade drops them first.
            TableUtils.createTable(connectionSource, Business.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Service.class);
            TableUtils.createTable(connectionSource, News.class);
            TableUtils.createTable(connectionSource, Employee.class);
            TableUtils.createTable(connectionSource, Order.class);
            TableUtils.createTable(connectionSource, FService.class);
            TableUtils.createTable(connectionSource, Logo.class);
            TableUtils.createTable(connectionSource, Country.class);
            TableUtils.createTable(connectionSource, City.class);
            TableUtils.createTable(connectionSource, BPhoto.class);
            TableUtils.createTable(connectionSource, Group.class);
            TableUtils.createTable(connectionSource, GroupItem.class);
        } catch (SQLException e) {
            // Any failure aborts the open with an unchecked exception, since this callback can't
            // declare SQLException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Cached DAOs are cleared first so the getters build new ones against the recreated tables.
     * Errors are ignored, so a table that an older schema lacked doesn't stop the upgrade.
     */
    private void onDrop(SQLiteDatabase database, ConnectionSource connectionSource) {
        businessDAO= null;
        categoryDAO = null;
        serviceDAO = null;
        newsDAO = null;
        employeeDAO = null;
        orderDAO = null;
        fserviceDAO = null;
        logoDAO=null;
        countryDAO = null;
        cityDAO=null;
        bphotoDAO=null;
        groupDao = null;
        groupItemDao = null;
        try {
            TableUtils.dropTable(connectionSource, Business.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, Service.class, true);
            TableUtils.dropTable(connectionSource, News.class, true);
            TableUtils.dropTable(connectionSource, Employee.class, true);
            TableUtils.dropTable(connectionSource, Order.class, true);
            TableUtils.dropTable(connectionSource, FService.class, true);
            TableUtils.dropTable(connectionSource, Logo.class, true);
            TableUtils.dropTable(connectionSource, Country.class, true);
            TableUtils.dropTable(connectionSource, City.class, true);
            TableUtils.dropTable(connectionSource, BPhoto.class, true);
            TableUtils.dropTable(connectionSource, Group.class, true);
            TableUtils.dropTable(connectionSource, GroupItem.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resets the cached Order DAO, then deletes every row of the order table while keeping the
     * table itself; getOrderDAO builds a fresh DAO on its next call.
     */
    public void clearOrderTable() throws SQLException
    {
        orderDAO=null;
        TableUtils.clearTable(getConnectionSource(), Order.class);
    }

    /**
     * Same as clearOrderTable, for the category table and its DAO.
     */
    public void clearCategoryTable() throws SQLException
    {
        categoryDAO=null;
        TableUtils.clearTable(getConnectionSource(), Category.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Example: a stored version of 1 is below 20150520, so every table is dropped and
        // recreated empty; a stored version equal to the threshold leaves the database unchanged.
        if (oldVersion < DATABASE_VERSION_RATING2) {
            // Older schemas are dropped and recreated instead of altered
            try {
                // Dropping must come before creating, because createTable fails on a table that
                // still exists.
                onDrop(database, connectionSource);
                onCreate(database, connectionSource);
            } catch (Exception e) {
                // A RuntimeException thrown by onCreate is caught here too and wrapped a second
                // time.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void close() {
        // The parent closes first; the DAO fields are then cleared so the getters build new DAOs
        // instead of returning ones made before the close.
        super.close();
        businessDAO= null;
        categoryDAO = null;
        serviceDAO = null;
        newsDAO = null;
        employeeDAO = null;
        orderDAO = null;
        fserviceDAO = null;
        logoDAO=null;
        countryDAO = null;
        cityDAO=null;
        bphotoDAO=null;
        groupDao = null;
        groupItemDao = null;
    }

    /**
     * Built once from the current connection source and reused; every getter below follows the
     * same lazy pattern.
     */
    public BusinessDAO getBusinessDAO() throws SQLException {
        if (businessDAO == null) {
            businessDAO = new BusinessDAO(getConnectionSource(), Business.class);
        }
        return businessDAO;
    }

    /**
     * Also reset by clearCategoryTable.
     */
    public CategoryDAO getCategoryDAO() throws SQLException {
        if (categoryDAO == null) {
            categoryDAO = new CategoryDAO(getConnectionSource(), Category.class);
        }
        return categoryDAO;
    }

    public ServiceDAO getServiceDAO() throws SQLException {
        if (serviceDAO == null) {
            serviceDAO = new ServiceDAO(getConnectionSource(), Service.class);
        }
        return serviceDAO;
    }

    public NewsDAO getNewsDAO() throws SQLException {
        if (newsDAO == null) {
            newsDAO = new NewsDAO(getConnectionSource(), News.class);
        }
        return newsDAO;
    }

    public EmployeeDAO getEmployeeDAO() throws SQLException {
        if (employeeDAO == null) {
            employeeDAO = new EmployeeDAO(getConnectionSource(), Employee.class);
        }
        return employeeDAO;
    }

    /**
     * Also reset by clearOrderTable.
     */
    public OrderDAO getOrderDAO() throws SQLException {
        if (orderDAO == null) {
            orderDAO = new OrderDAO(getConnectionSource(), Order.class);
        }
        return orderDAO;
    }

    public FServiceDAO getFServiceDAO() throws SQLException {
        if (fserviceDAO == null) {
            fserviceDAO  =  new FServiceDAO(getConnectionSource(), FService.class);
        }
        return fserviceDAO;
    }

    public LogoDao getLogoDAO() throws SQLException {
        if (logoDAO == null) {
            logoDAO = new LogoDao(getConnectionSource(), Logo.class);
        }
        return logoDAO;
    }

    public CountryDAO getCountryDAO() throws SQLException {
        if (countryDAO == null) {
            countryDAO = new CountryDAO(getConnectionSource(), Country.class);
        }
        return countryDAO;
    }

    public CityDAO getCityDAO() throws SQLException {
        if (cityDAO == null) {
            cityDAO = new CityDAO(getConnectionSource(), City.class);
        }
        return cityDAO;
    }

    public BPhotoDAO getBPhotoDAO() throws SQLException {
        if (bphotoDAO == null) {
            bphotoDAO = new BPhotoDAO(getConnectionSource(), BPhoto.class);
        }
        return bphotoDAO;
    }

    public GroupDao getGroupDao() throws SQLException {
        if (groupDao == null) {
            groupDao = new GroupDao(getConnectionSource(), Group.class);
        }
        return groupDao;
    }

    public GroupItemDao getGroupItemDao() throws SQLException {
        if (groupItemDao == null) {
            groupItemDao = new GroupItemDao(getConnectionSource(), GroupItem.class);
        }
        return groupItemDao;
    }
}
