/*
 * Holds one permission name as a string constant for code to reference.
 */
package com.zennorel.tech.chilat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zennorel.tech.jcplayer.permission.C2D_MESSAGE";
    }
}
