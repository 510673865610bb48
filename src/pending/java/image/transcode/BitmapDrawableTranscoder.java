/*
 * Wraps a decoded Bitmap handle as a BitmapDrawable handle by passing it, with the Resources given
 * at construction, to BitmapDrawableResources. The load options are not consulted. No other state
 * is kept, so one instance can serve many transcodes.
 */
package image.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import bitmap.BitmapDrawableResources;

import utils.Checks;

import options.LoadOptions;

import resource.ResourceHandle;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {

    private final Resources resources;

    public BitmapDrawableTranscoder(Resources resources) {
        this.resources = Checks.checkNotNull(resources);
    }

    @Override
    public ResourceHandle<BitmapDrawable> transcode(ResourceHandle<Bitmap> resource, LoadOptions options) {
        return BitmapDrawableResources.obtain(this.resources, resource);
    }
}
