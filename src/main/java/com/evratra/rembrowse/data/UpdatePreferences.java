package com.evratra.rembrowse.data;

public interface UpdatePreferences {
    boolean getCheckAutomatically();

    int getDismissedVersionCode();

    /**
     * Boxed so that a missing value can be held as null.
     */
    Long getLastCheckedMillis();

    void setCheckAutomatically(boolean checkAutomatically);

    void setDismissedVersionCode(int versionCode);

    void setLastCheckedMillis(Long millis);
}
