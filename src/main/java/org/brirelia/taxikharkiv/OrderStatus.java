package org.brirelia.taxikharkiv;

/**
 * Holder for one status message. All three strings stay null until their setters run.
 */
public class OrderStatus {

    /**
     * The "Ordre" spelling is part of the accessor names.
     */
    private String ordreHistoryID;
    private String statusID;
    private String message;

    public void setOrdreHistoryID(String ordreHistoryID) {
        this.ordreHistoryID = ordreHistoryID;
    }

    public void setStatusID(String statusID) {
        this.statusID = statusID;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOrdreHistoryID() {
        return ordreHistoryID;
    }

    public String getStatusID() {
        return statusID;
    }

    public String getMessage() {
        return message;
    }
}
