/*
 * Reads and writes OrderHistory rows through the ORMLite DAO taken from DatabaseHelper via
 * OpenHelperManager, and builds a map of past building values that match a prefix. Each method
 * fetches the helper again; the class keeps no state. Every method catches SQLException: list
 * queries then return an empty list, the single lookup returns null, insert returns -1, and delete
 * and update do nothing. A failure therefore looks the same as an empty result to callers.
 */
package org.brirelia.taxikharkiv.manager;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.brirelia.taxikharkiv.Utils;
import org.brirelia.taxikharkiv.db.DatabaseHelper;
import org.brirelia.taxikharkiv.entity.OrderHistory;

public class OrderManager {

    public static List<OrderHistory> getOrdersFromHistory(Context context) {
        List<OrderHistory> orderHistoryList;
        try {
            Dao<OrderHistory, Integer> orderHistoryDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getOrderHistoryDao();
            // No orderBy is set, so rows come back in whatever order the database yields.
            orderHistoryList = orderHistoryDao.queryBuilder().query();
        } catch (SQLException e) {
            orderHistoryList = new ArrayList<OrderHistory>();
        }
        return orderHistoryList;
    }


    public static List<OrderHistory> getActiveOrders(Context context) {
        List<OrderHistory> orderHistoryList;
        try {
            Dao<OrderHistory, Integer> orderHistoryDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getOrderHistoryDao();
            // Active means isOrderComplete is false; completed rows are left out.
            orderHistoryList = orderHistoryDao.queryBuilder()
                    .where().eq(OrderHistory.ORDER_isOrderComplete, false)
                    .query();
        } catch (SQLException e) {
            orderHistoryList = new ArrayList<OrderHistory>();
        }
        return orderHistoryList;
    }

    public static OrderHistory getOrderByID(Context context, String orderHistoryColumnID, int orderID) {
        OrderHistory orderHistory = null;
        try {
            Dao<OrderHistory, Integer> orderHistoryDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getOrderHistoryDao();
            // The caller names the column to match, for example OrderHistory.ORDER_id or
            // ORDER_order_id. The first matching row is returned, or null when nothing matches or
            // the query fails.
            orderHistory = orderHistoryDao.queryBuilder()
                    .where().eq(orderHistoryColumnID, orderID)
                    .queryForFirst();
        } catch (SQLException e) {
        }
        return orderHistory;
    }

    /**
     * Returns the id that create generated for the new row. Returns -1 on SQLException.
     */
    public static int addOrderToHistory(Context context, OrderHistory orderHistory) {
        int result = -1;
        try {
            Dao<OrderHistory, Integer> orderHistoryDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getOrderHistoryDao();
            // create stores the generated key in the passed object, so its id is read back from
            // that object afterwards.
            orderHistoryDao.create(orderHistory);
            result = orderHistory.getID();
        } catch (SQLException e) {
        }
        return result;
    }

    public static void removeFromHistory(Context context, String id_order) {
        try {
            DeleteBuilder<OrderHistory, Integer> deleteBuilder;
            Dao<OrderHistory, Integer> orderHistoryDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getOrderHistoryDao();
            deleteBuilder = orderHistoryDao.deleteBuilder();
            // id_order is compared with the order_id column, not the generated id, and every row
            // holding that value is deleted.
            deleteBuilder.where().eq(OrderHistory.ORDER_order_id, id_order);
            deleteBuilder.delete();
        } catch (SQLException e) {
        }
    }

    public static void updateOrderHistory(Context context, OrderHistory orderHistory) {
        try {
            Dao<OrderHistory, Integer> orderHistoryDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getOrderHistoryDao();
            // update finds the row by the generated id, so the object must have come from the
            // table or have its id set. With an unknown id no row changes.
            orderHistoryDao.update(orderHistory);
        } catch (SQLException e) {
        }
    }

    /**
     * Keys are order_id values as strings, and values are building texts passed through
     * Utils.makeBoldText. The pickup building is tested first; the destination is tested only when
     * the pickup does not match. A building is added only when Utils.isContain reports it absent
     * from the map. Orders sharing an order_id overwrite one key, and an empty prefix matches
     * every row. Example: prefix "1" with pickup "12" and destination "15" adds only "12".
     */
    public static HashMap<String, CharSequence> getBuildingsFromHistory(Context context, String buildingPrefix) {
        HashMap<String, CharSequence> resultHashMap = new HashMap<String, CharSequence>();
        List<OrderHistory> orderHistoryList = getOrdersFromHistory(context);
        for (OrderHistory oh : orderHistoryList) {
            if (oh.getBuilding_from().startsWith(buildingPrefix)) {
                if (!Utils.isContain(resultHashMap, oh.getBuilding_from())) {
                    resultHashMap.put(oh.getOrder_id() + "", Utils.makeBoldText(context, oh.getBuilding_from()));
                }
            } else if (oh.getBuilding_to().startsWith(buildingPrefix)) {
                if (!Utils.isContain(resultHashMap, oh.getBuilding_to())) {
                    resultHashMap.put(oh.getOrder_id() + "", Utils.makeBoldText(context, oh.getBuilding_to()));
                }
            }
        }
        return resultHashMap;
    }
}
