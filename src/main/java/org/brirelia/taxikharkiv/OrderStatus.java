/*
 * Holds three string fields for one order status (history id, status id and message), set and read
 * through plain accessors. Nothing is checked.
 */
package org.brirelia.taxikharkiv;

public class OrderStatus {

    private String orderHistoryID;
    private String statusID;
    private String message;

    public void setOrderHistoryID(String orderHistoryID) {
        this.orderHistoryID = orderHistoryID;
    }

    public void setStatusID(String statusID) {
        this.statusID = statusID;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOrderHistoryID() {
        return orderHistoryID;
    }

    public String getStatusID() {
        return statusID;
    }

    public String getMessage() {
        return message;
    }
}
