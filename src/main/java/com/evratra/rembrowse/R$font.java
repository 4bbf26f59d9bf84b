/*
 * Holds two static int resource IDs for font resources, one per font name.
 */
package com.evratra.rembrowse;

public abstract class R$font {
    public static int fira_mono = 0x7f050000;
    public static int jetbrains_mono = 0x7f050001;
}
