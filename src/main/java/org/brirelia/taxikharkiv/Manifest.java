/*
 * Holds two permission-name strings, both starting with a dot, nested under permission.
 */
package org.brirelia.taxikharkiv;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
  }
}
