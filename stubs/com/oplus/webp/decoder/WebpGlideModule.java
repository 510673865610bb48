// Stand-in for the maker's animated WebP decoder SDK (com.oplus.webp.decoder): the Glide module that its manifest
// entry registers, so that Glide decodes an animated WebP into a WebpDrawable before its own decoders try.
package com.oplus.webp.decoder;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

@SuppressWarnings("deprecation")
public class WebpGlideModule implements GlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(InputStream.class, WebpDrawable.class, new StreamWebpDecoder());
    }
}
