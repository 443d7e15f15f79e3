/*
 * ORMLite helper for the local history.db, which stores StatusHistory and OrderHistory records.
 * Creation enables foreign keys and creates both tables. A version change drops both tables and
 * recreates them, so stored history is lost on upgrade. The DAOs are created lazily and cached
 * until close.
 */
package org.brirelia.taxikharkiv.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.entity.StatusHistory;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_NAME = "history.db";
	public static final int DATABASE_VERSION = 1;
	private static String DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/taxi/";

	private Dao<StatusHistory, Integer> statusHistoryDao = null;
	private Dao<OrderHistory, Integer> orderHistoryDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		initDataBase(db);
	}

	private void initDataBase(SQLiteDatabase theDb) {

		theDb.execSQL("PRAGMA foreign_keys=ON;");

		try {
			TableUtils.createTableIfNotExists(connectionSource, StatusHistory.class);
			TableUtils.createTableIfNotExists(connectionSource, OrderHistory.class);

		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			// A creation failure is rethrown unchecked, so opening the database fails instead of
			// continuing with missing tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		dropDB(db);
		initDataBase(db);

	}

	private void dropDB(SQLiteDatabase theDb) {
		try {
			// The true flag ignores errors, so a table that does not exist still lets initDataBase
			// run afterwards.
			TableUtils.dropTable(connectionSource, StatusHistory.class, true);
			TableUtils.dropTable(connectionSource, OrderHistory.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created on the first call and reused after that; getOrderHistoryDao works the same way.
	 */
	public Dao<StatusHistory, Integer> getStatusHistoryDao() throws SQLException {
		if (statusHistoryDao == null) {
			statusHistoryDao = getDao(StatusHistory.class);
		}
		return statusHistoryDao;
	}

	public Dao<OrderHistory, Integer> getOrderHistoryDao() throws SQLException {
		if (orderHistoryDao == null) {
			orderHistoryDao = getDao(OrderHistory.class);
		}
		return orderHistoryDao;
	}
	
	/**
	 * Clearing the cached DAOs makes the next getter call fetch them again through getDao after
	 * the helper is reopened.
	 */
	@Override
	public void close() {
		super.close();
		statusHistoryDao = null;
		orderHistoryDao = null;
	}
}
