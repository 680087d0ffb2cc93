/*
 * A Glide transformation that replaces each bitmap with a blurred copy from ImageUtils, wrapped in
 * a resource backed by Glide's bitmap pool. The requested output width and height are not used.
 * All instances are equal and share one hash code and disk-cache key, both built from TAG, so
 * Glide treats them as one transformation when it caches.
 */
package com.motorola.ptt.ui.glide.transformation;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.motorola.ptt.media.image.ImageUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class BlurTransformation implements Transformation<Bitmap> {

    private static final String TAG = "BlurTransformation";
    /**
     * UTF-8 bytes of TAG feed the disk-cache key, so changing TAG makes earlier cached blurred
     * images unreachable.
     */
    private static final byte[] ID_BYTES = TAG.getBytes(Charset.forName("UTF-8"));

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Glide glide = Glide.get(context);
        BitmapPool bitmapPool = glide.getBitmapPool();
        return BitmapResource.obtain(ImageUtils.getBlurredBitmap(context, resource.get()), bitmapPool);
    }

    @Override
    public boolean equals(Object object) {
        // The class has no settings, so any two instances can stand in for each other.
        if (!(object instanceof BlurTransformation)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: every instance has the same hash code.
        return TAG.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
