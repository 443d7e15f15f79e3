/*
 * Outcomes a database update reports back to its owner.
 */
package org.brirelia.taxikharkiv.db;

public interface UpdaterInterface {
    public void complete();
    public void failed();
    public void chooseCity();
}
