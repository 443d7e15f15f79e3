/*
 * Stores and reads StatusHistory rows through the ORMLite DAO from DatabaseHelper, keyed by the
 * orderHistoryID and statusID columns. GCMService adds a row on each status push, and the add
 * method inserts only when no row exists for that order and status code. Reads return an order's
 * statuses sorted by code, a single status, or the next higher status after a given one. Database
 * errors are swallowed and give an empty list or null.
 */
package org.brirelia.taxikharkiv.manager;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.brirelia.taxikharkiv.db.DatabaseHelper;
import org.brirelia.taxikharkiv.entity.StatusHistory;

public class StatusManager {
    public static void addStatusToHistory(Context context, StatusHistory orderStatus) {
        try {
            Dao<StatusHistory, Integer> statusHistoryDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getStatusHistoryDao();
            // A repeated push for a status already stored is dropped, leaving the first row and
            // its time unchanged.
            long countExist = statusHistoryDao.queryBuilder()
                    .where()
                    .eq("orderHistoryID", orderStatus.getOrderHistoryID())
                    .and().eq("statusID", orderStatus.getStatusID())
                    .countOf();
            if (countExist <= 0) {
                // A time of 0 counts as unset and is replaced by the current epoch milliseconds; a
                // caller-supplied time is kept.
                if (orderStatus.getTime() == 0) {
                    orderStatus.setTime(System.currentTimeMillis());
                }
                statusHistoryDao.create(orderStatus);
            }

        } catch (SQLException e) {
        }
    }

    public static List<StatusHistory> getStatusListFromHistory(Context context, int orderHistoryID) {
        List<StatusHistory> statusHistoryList;
        try {
            Dao<StatusHistory, Integer> statusHistoryDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getStatusHistoryDao();
            // Sorted ascending by status code rather than by time, so the list follows numeric
            // status order even if pushes arrived out of order.
            final QueryBuilder<StatusHistory, Integer> queryBuilder = statusHistoryDao.queryBuilder().orderBy("statusID", true);
            statusHistoryList = queryBuilder
                    .where().eq("orderHistoryID", orderHistoryID)
                    .query();
        } catch (SQLException e) {
            statusHistoryList = new ArrayList<StatusHistory>();
        }
        return statusHistoryList;
    }

    public static StatusHistory getStatusFromHistory(Context context, int orderHistoryID, String statusID) {
        StatusHistory statusHistory = null;
        try {
            Dao<StatusHistory, Integer> statusHistoryDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getStatusHistoryDao();
            // statusID is passed as a String and compared with the column as given. Unlike the
            // other lookups, this one catches every Exception and returns null on any failure.
            statusHistory = statusHistoryDao.queryBuilder()
                    .where().eq("orderHistoryID", orderHistoryID)
                    .and().eq("statusID", statusID)
                    .queryForFirst();
        } catch (Exception e) {
        }
        return statusHistory;
    }

    public static StatusHistory getNextStatusFromHistoryIfExist(Context context, StatusHistory statusHistory) {
        // Relies on the ascending sort, so the first entry with a higher code is the smallest code
        // above the given one. Example: stored codes 0, 2 and 5 with a given status 2 return the
        // row with 5, and a given 5 returns null. It also returns null when the list could not be
        // read.
        List<StatusHistory> statusHistoryList = getStatusListFromHistory(context, statusHistory.getOrderHistoryID());
        for (StatusHistory status : statusHistoryList) {
            if (status.getStatusID() > statusHistory.getStatusID())
                return status;
        }
        return null;
    }
}
