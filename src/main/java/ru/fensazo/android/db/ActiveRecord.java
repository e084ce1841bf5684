/*
 * Gives the app one shared ORMLite database helper, created lazily on the app context. The helper
 * creates the category table on the first open and rebuilds it when DATABASE_VERSION rises.
 * Callers reach the rows through getCategoryDao.
 */
package ru.fensazo.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.api.object.CategoryObject;

/**
 * Base of the objects kept in the app's SQLite database. getDb() opens the database (ORMLite) on
 * the app context the first time it is needed.
 */
public abstract class ActiveRecord {
    private static Db db;

    /**
     * synchronized covers the null check, so two threads calling first cannot build two helpers.
     */
    public static synchronized Db getDb() {
        if (db == null)
            db = new Db(FensazoApp.getAppContext());
        return db;
    }

    /**
     * The database with its tables: "category" (CategoryObject).
     */
    public static class Db extends OrmLiteSqliteOpenHelper {
        private static final String DATABASE_NAME = "app.db";
        /**
         * Raising this makes the next open run onUpgrade, which drops the table and loses its
         * rows.
         */
        private static final int DATABASE_VERSION = 1;

        Db(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, CategoryObject.class);
            } catch (SQLException e) {
                // Rethrown unchecked because onCreate cannot declare SQLException.
                throw new RuntimeException(e);
            }
        }

        /**
         * The table holds only a copy of the server's categories, so it is simply made anew.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            try {
                // true ignores drop errors, so a missing table does not stop the rebuild.
                TableUtils.dropTable(connectionSource, CategoryObject.class, true);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // Recreates the table through the same path as a first install.
            onCreate(database, connectionSource);
        }

        public Dao<CategoryObject, Integer> getCategoryDao() throws SQLException {
            return getDao(CategoryObject.class);
        }
    }
}
