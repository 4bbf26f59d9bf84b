package com.evratra.rembrowse.util;

public final class PhysicalTyping {

    public static final PhysicalTyping INSTANCE = new PhysicalTyping();

    private PhysicalTyping() {}

    /**
     * Only the key code decides; metaState and the focus flags are not read.
     */
    public final boolean goesStraightToPage(int keyCode, int metaState, boolean otherFieldFocused, boolean browserChromeFocused) {
        if (!INSTANCE.isEnter(keyCode)) {
            return false;
        }
        return true;
    }

    /**
     * Device id -1 is never physical, nor is any source with bit 2 set.
     */
    public final boolean isPhysical(int deviceId, int source) {
        if (deviceId == -1) {
            return false;
        }
        if ((source & 2) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Same two codes that CAPTURE_FOCUSED reacts to.
     */
    public final boolean isEnter(int keyCode) {
        if (keyCode != 66 && keyCode != 160) {
            return false;
        }
        return true;
    }
}
