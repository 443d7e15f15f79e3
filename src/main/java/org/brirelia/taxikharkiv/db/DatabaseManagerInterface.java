/*
 * Callbacks DatabaseManager sends its caller when an update check ends.
 */
package org.brirelia.taxikharkiv.db;

public interface DatabaseManagerInterface {
    public void onError();
    public void onReady();
    void chooseCity();
}
