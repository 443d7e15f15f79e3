package org.brirelia.taxikharkiv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
