/*
 * Turns a Drawable handle into bytes by checking the drawable's runtime type and sending it to one
 * of two injected transcoders. A BitmapDrawable's bitmap is rewrapped as a handle tied to the
 * bitmap pool and passed to the bitmap transcoder. A GifImageDrawable handle is recast and passed
 * to the GIF transcoder. Any other drawable yields null, so callers must handle a null result.
 */
package image.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import bitmap.BitmapResources;

import gif.GifImageDrawable;

import options.LoadOptions;

import pool.BitmapCache;

import resource.ResourceHandle;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    private final BitmapCache bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<GifImageDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(BitmapCache bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder, ResourceTranscoder<GifImageDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    private static ResourceHandle<GifImageDrawable> castToGif(ResourceHandle<Drawable> resource) {
        // This unchecked double cast is valid only because transcode has already checked that the
        // drawable is a GifImageDrawable.
        return (ResourceHandle<GifImageDrawable>) (ResourceHandle) resource;
    }

    @Override
    public ResourceHandle<byte[]> transcode(ResourceHandle<Drawable> resource, LoadOptions options) {
        Drawable drawable = resource.get();
        if (drawable instanceof BitmapDrawable) {
            // The options are forwarded unchanged to whichever transcoder is chosen.
            return this.bitmapTranscoder.transcode(BitmapResources.obtain(((BitmapDrawable) drawable).getBitmap(), this.bitmapPool), options);
        }
        if (drawable instanceof GifImageDrawable) {
            return this.gifTranscoder.transcode(castToGif(resource), options);
        }
        return null;
    }
}
