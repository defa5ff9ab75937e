/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package br.com.zalvevik;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "br.com.zalvevik.permission.C2D_MESSAGE";
    }
}
