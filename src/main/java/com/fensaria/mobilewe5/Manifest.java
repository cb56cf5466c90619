/*
 * Declares one custom permission name as a string constant.
 */
package com.fensaria.mobilewe5;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fensaria.mobilewe5.permission.C2D_MESSAGE";
    }
}
