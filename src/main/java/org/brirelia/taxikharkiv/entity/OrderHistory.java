/*
 * Maps one row of the order_history table through ORMLite, with one column per annotated field.
 * The ORDER_ constants repeat some of those column names so OrderManager can build where-clauses
 * on them. OrderManager creates, queries, updates and deletes these objects, and the
 * isOrderComplete flag separates active orders from finished ones.
 */
package org.brirelia.taxikharkiv.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "order_history")
public class OrderHistory {

    public static final String ORDER_id = "id";
    public static final String ORDER_order_id = "order_id";
    public static final String ORDER_order_ext = "order_ext";
    public static final String ORDER_distance = "distance";
    public static final String ORDER_isOrderComplete = "isOrderComplete";
    public static final String ORDER_price = "price";

    /**
     * The database assigns this on create, and ORMLite writes the new key back into the object;
     * OrderManager.addOrderToHistory relies on that to return it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Kept apart from the generated id: removeFromHistory deletes by this column, and
     * getBuildingsFromHistory uses it, as text, for its map keys.
     */
    @DatabaseField
    private int order_id;

    @DatabaseField
    private String order_ext;

    @DatabaseField
    private String date;

    @DatabaseField
    private String street_from;

    @DatabaseField
    private String building_from;

    @DatabaseField
    private String entrance_from;

    @DatabaseField
    private String comment_from;

    @DatabaseField
    private String street_to;

    @DatabaseField
    private String building_to;

    @DatabaseField
    private String entrance_to;

    @DatabaseField
    private String comment_to;

    /**
     * Price and distance are stored as text, so this layer does no numeric parsing or checks on
     * them.
     */
    @DatabaseField
    private String price;

    @DatabaseField
    private String distance;

    /**
     * getActiveOrders selects rows where this is false.
     */
    @DatabaseField
    private boolean isOrderComplete;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows it reads.
     */
    public OrderHistory() {
    }

    /**
     * Sets only the date, addresses and completion flag. id stays 0 until create assigns it,
     * order_id stays 0, and order_ext, price and distance stay null until their setters run.
     */
    public OrderHistory(String date, String street_from, String building_from, String entrance_from, String comment_from, String street_to, String building_to, String entrance_to, String comment_to, boolean isOrderComplete) {
        this.date = date;
        this.street_from = street_from;
        this.building_from = building_from;
        this.entrance_from = entrance_from;
        this.comment_from = comment_from;
        this.street_to = street_to;
        this.building_to = building_to;
        this.entrance_to = entrance_to;
        this.comment_to = comment_to;
        this.isOrderComplete = isOrderComplete;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStreet_from() {
        return street_from;
    }

    public void setStreet_from(String street_from) {
        this.street_from = street_from;
    }

    /**
     * getBuildingsFromHistory calls startsWith on the stored from and to buildings of every row,
     * so saved orders are expected to carry non-null values for both.
     */
    public String getBuilding_from() {
        return building_from;
    }

    public void setBuilding_from(String building_from) {
        this.building_from = building_from;
    }

    public void setEntrance_from(String entrance_from) {
        this.entrance_from = entrance_from;
    }

    public String getEntrance_from() {
        return entrance_from;
    }

    public String getComment_from() {
        return comment_from;
    }

    public void setComment_from(String comment_from) {
        this.comment_from = comment_from;
    }

    public String getStreet_to() {
        return street_to;
    }

    public void setStreet_to(String street_to) {
        this.street_to = street_to;
    }

    public String getBuilding_to() {
        return building_to;
    }

    public void setBuilding_to(String building_to) {
        this.building_to = building_to;
    }

    public void setEntrance_to(String entrance_to) {
        this.entrance_to = entrance_to;
    }

    public String getEntrance_to() {
        return entrance_to;
    }

    public String getComment_to() {
        return comment_to;
    }

    public void setComment_to(String comment_to) {
        this.comment_to = comment_to;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public String getOrder_ext() {
        return order_ext;
    }

    public void setOrder_ext(String order_ext) {
        this.order_ext = order_ext;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }


    public boolean getIsOrderComplete() {
        return isOrderComplete;
    }

    public void setIsOrderComplete(boolean isOrderComplete) {
        this.isOrderComplete = isOrderComplete;
    }
}
