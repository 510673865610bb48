// Stand-in for the maker's animated WebP decoder (com.oplus.webp.decoder.WebpDrawableTransformation): applies a
// Glide bitmap transformation to every frame of a WebpDrawable.
package com.oplus.webp.decoder;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.drawable.DrawableResource;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class WebpDrawableTransformation implements Transformation<WebpDrawable> {
    private final Transformation<Bitmap> wrapped;

    public WebpDrawableTransformation(Transformation<Bitmap> wrapped) {
        this.wrapped = wrapped;
    }

    @NonNull
    @Override
    public Resource<WebpDrawable> transform(@NonNull Context context, @NonNull Resource<WebpDrawable> resource,
            int outWidth, int outHeight) {
        WebpDrawable drawable = resource.get();
        List<Bitmap> frames = new ArrayList<>();
        for (Bitmap frame : drawable.getFrames()) {
            Resource<Bitmap> in = new BitmapResource(frame, Glide.get(context).getBitmapPool());
            frames.add(wrapped.transform(context, in, outWidth, outHeight).get());
        }
        return resourceOf(new WebpDrawable(frames, drawable.getFrameDelay()));
    }

    static Resource<WebpDrawable> resourceOf(WebpDrawable drawable) {
        return new DrawableResource<WebpDrawable>(drawable) {
            @NonNull
            @Override
            public Class<WebpDrawable> getResourceClass() {
                return WebpDrawable.class;
            }

            @Override
            public int getSize() {
                return 0;
            }

            @Override
            public void recycle() {
                drawable.recycle();
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WebpDrawableTransformation && wrapped.equals(((WebpDrawableTransformation) o).wrapped);
    }

    @Override
    public int hashCode() {
        return wrapped.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        wrapped.updateDiskCacheKey(messageDigest);
    }
}
