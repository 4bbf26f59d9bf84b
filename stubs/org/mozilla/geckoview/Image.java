// Stands in for GeckoView's Image (GeckoView is not served here): an extension icon's bytes,
// decoded to a bitmap of the asked size.
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Image {
    private final byte[] bytes;

    public Image(byte[] bytes) { this.bytes = bytes; }

    public GeckoResult<Bitmap> getBitmap(int size) {
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (decoded == null) return GeckoResult.fromException(new IllegalArgumentException("Not an image"));
        return GeckoResult.fromValue(Bitmap.createScaledBitmap(decoded, size, size, true));
    }
}
