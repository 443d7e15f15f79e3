/*
 * A plain data holder for one taxi order. It keeps a pickup and a destination address, each split
 * into street, building, entrance and comment, together with an int id and four more string
 * fields. Every value is reached through a getter and setter pair, with no checks or conversions.
 */
package org.brirelia.taxikharkiv;

public class Order {
    /**
     * Left at 0 by both constructors, so callers give it a value through setId.
     */
    private int id;
    private String date;
    private String orderId;
    private String orderExt;
    /**
     * Kept as a String, not a boolean; the class itself sets no format.
     */
    private String complete;
    /**
     * Read and written through getAddressFrom and setAddressFrom, not through street-named
     * accessors.
     */
    private String streetFrom;
    private String buildingFrom;
    private String entranceFrom;
    private String commentFrom;
    /**
     * Read and written through getAddressTo and setAddressTo.
     */
    private String streetTo;
    private String buildingTo;
    private String entranceTo;
    private String commentTo;

    public Order() {
    }

    /**
     * Fills in only the date and the eight address parts. id stays 0, and orderId, orderExt and
     * complete stay null until their setters are called.
     */
    public Order(
                 String date,
                 String streetFrom,
                 String buildingFrom,
                 String entranceFrom,
                 String commentFrom,
                 String streetTo,
                 String buildingTo,
                 String entranceTo,
                 String commentTo) {
        this.date = date;
        this.streetFrom = streetFrom;
        this.buildingFrom = buildingFrom;
        this.entranceFrom = entranceFrom;
        this.commentFrom = commentFrom;
        this.streetTo = streetTo;
        this.buildingTo = buildingTo;
        this.entranceTo = entranceTo;
        this.commentTo = commentTo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderExt() {
        return orderExt;
    }

    public void setOrderExt(String orderExt) {
        this.orderExt = orderExt;
    }

    public String getComplete() {
        return complete;
    }

    public void setComplete(String complete) {
        this.complete = complete;
    }

    /**
     * The "address" returned here is only the street part. The building, entrance and comment come
     * from their own getters.
     */
    public String getAddressFrom() {
        return streetFrom;
    }

    /**
     * Replaces only the street, leaving the building, entrance and comment unchanged.
     */
    public void setAddressFrom(String streetFrom) {
        this.streetFrom = streetFrom;
    }

    public String getBuildingFrom() {
        return buildingFrom;
    }

    public void setBuildingFrom(String buildingFrom) {
        this.buildingFrom = buildingFrom;
    }

    public String getEntranceFrom() {
        return entranceFrom;
    }

    public void setEntranceFrom(String entranceFrom) {
        this.entranceFrom = entranceFrom;
    }

    public String getCommentFrom() {
        return commentFrom;
    }

    public void setCommentFrom(String commentFrom) {
        this.commentFrom = commentFrom;
    }

    /**
     * Like getAddressFrom, this returns the street part of the destination only.
     */
    public String getAddressTo() {
        return streetTo;
    }

    /**
     * Replaces only the destination street.
     */
    public void setAddressTo(String streetTo) {
        this.streetTo = streetTo;
    }

    public String getBuildingTo() {
        return buildingTo;
    }

    public void setBuildingTo(String buildingTo) {
        this.buildingTo = buildingTo;
    }

    public String getEntranceTo() {
        return entranceTo;
    }

    public void setEntranceTo(String entranceTo) {
        this.entranceTo = entranceTo;
    }

    public String getCommentTo() {
        return commentTo;
    }

    public void setCommentTo(String commentTo) {
        this.commentTo = commentTo;
    }
}
