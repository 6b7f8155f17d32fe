package com.pelnovel.screenshot;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Gives an immutable copy of a whole mutable source, as the platform documents (the source itself
 * only when that is immutable); Robolectric's legacy Bitmap returns any whole source, so a copied
 * drawing cache was recycled along with the cache.
 */
@Implements(Bitmap.class)
public class ShadowCopyingBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        if (src.isMutable() && x == 0 && y == 0 && width == src.getWidth() && height == src.getHeight()
                && (matrix == null || matrix.isIdentity())) {
            return src.copy(src.getConfig(), false);
        }
        return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
    }
}
