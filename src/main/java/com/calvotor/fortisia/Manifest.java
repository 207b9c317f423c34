/*
 * Holds one custom manifest permission name as a constant for code to reference.
 */
package com.calvotor.fortisia;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.calvotor.sgn.appmodulekit.sampleapp.permission.C2D_MESSAGE";
    }

}
