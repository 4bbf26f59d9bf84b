/*
 * Models a screenshot outcome as two implementations: Copied carries the thumbnail with its pixel
 * width and height, while Failed is one shared instance with no data, so callers branch on the
 * runtime type.
 */
package com.evratra.rembrowse.ui.components;

import androidx.compose.ui.graphics.ImageBitmap;

/**
 * Outcome of a screenshot: copied with a thumbnail and size, or failed.
 */
public interface ScreenshotResult {
    /**
     * Overrides neither equals nor hashCode, so two Copied values compare by identity, not by
     * their fields.
     */
    final class Copied implements ScreenshotResult {
        private final ImageBitmap thumbnail;
        private final int width;
        private final int height;

        public Copied(ImageBitmap thumbnail, int width, int height) {
            this.thumbnail = thumbnail;
            this.width = width;
            this.height = height;
        }

        public final int getHeight() {
            return height;
        }

        public final ImageBitmap getThumbnail() {
            return thumbnail;
        }

        public final int getWidth() {
            return width;
        }
    }

    final class Failed implements ScreenshotResult {
        /**
         * With the constructor private, this is the only instance, so == and equals agree.
         */
        public static final Failed INSTANCE = new Failed();

        private Failed() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Any Failed counts as equal, which with a single instance matches identity.
            if (!(o instanceof Failed)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Constant, since every Failed is equal to every other.
            return 1429429069;
        }

        @Override
        public String toString() {
            return "Failed";
        }
    }
}
