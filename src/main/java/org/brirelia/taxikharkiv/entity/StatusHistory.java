/*
 * ORMLite maps this class to the status_history table, one row per status an order reached. Each
 * row has a generated key, a link to its order through orderHistoryID, a status code, a message
 * and a time. StatusManager stores and reads these rows; DatabaseTest shows that only one row is
 * kept per status code per order.
 */
package org.brirelia.taxikharkiv.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One status that an order went through. orderHistoryID holds the order's order_id, as
 * StatusManager, StatusActivity and GCMService use it.
 */
@DatabaseTable(tableName = "status_history")
public class StatusHistory {

    /**
     * ORMLite fills this in when the row is inserted, so it stays 0 on rows built in code until
     * they are stored.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int orderHistoryID;

    @DatabaseField
    private int statusID;

    @DatabaseField
    private String message;

    @DatabaseField
    private long time;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads.
     */
    public StatusHistory() {
    }

    public int getOrderHistoryID() {
        return orderHistoryID;
    }

    public void setOrderHistoryID(int orderHistoryID) {
        this.orderHistoryID = orderHistoryID;
    }

    public int getStatusID() {
        return statusID;
    }

    public void setStatusID(int statusID) {
        this.statusID = statusID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
