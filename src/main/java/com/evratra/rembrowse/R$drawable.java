/*
 * Holds two static int resource IDs for drawables, looked up elsewhere by these names.
 */
package com.evratra.rembrowse;

public abstract class R$drawable {
    public static int ic_stat_rembrowse = 0x7f04001d;
    public static int rembrowse_mark = 0x7f04002b;
}
