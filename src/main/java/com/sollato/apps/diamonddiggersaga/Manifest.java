/*
 * Holds the name of the package's custom C2D_MESSAGE permission as a constant.
 */
package com.sollato.apps.diamonddiggersaga;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sollato.apps.diamonddiggersaga.permission.C2D_MESSAGE";
    }
}
