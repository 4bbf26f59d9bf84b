// Stands in for GeckoView's ContentBlocking (GeckoView is not served here): the settings holder
// the app sets tracking protection on.
package org.mozilla.geckoview;

public class ContentBlocking {
    public static class Settings {
        private int antiTracking;
        private int enhancedTrackingProtectionLevel;
        private boolean strictSocialTrackingProtection;

        public Settings setAntiTracking(int categories) { antiTracking = categories; return this; }
        public int getAntiTrackingCategories() { return antiTracking; }

        public Settings setEnhancedTrackingProtectionLevel(int level) { enhancedTrackingProtectionLevel = level; return this; }
        public int getEnhancedTrackingProtectionLevel() { return enhancedTrackingProtectionLevel; }

        public Settings setStrictSocialTrackingProtection(boolean on) { strictSocialTrackingProtection = on; return this; }
        public boolean getStrictSocialTrackingProtection() { return strictSocialTrackingProtection; }
    }
}
