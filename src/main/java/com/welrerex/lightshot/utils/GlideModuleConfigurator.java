/*
 * Sets Glide options once when Glide starts: a disk cache in the external cache directory under
 * "lightshot_screenshots", a bitmap pool three times Glide's computed default, and ARGB_8888
 * decoding. registerComponents adds nothing, so Glide's default loaders stay in place.
 */
package com.welrerex.lightshot.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class GlideModuleConfigurator implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 1024 * 1024 * 150 = 157,286,400 bytes, which is 150 MiB.
        int diskCacheSize = 1024 * 1024 * 150;
        builder.setDiskCache(new ExternalCacheDiskCacheFactory(context, "lightshot_screenshots", diskCacheSize));

        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
        // Example: if the calculator suggests 8 MiB for this device, the pool gets 24 MiB.
        builder.setBitmapPool(new LruBitmapPool(3 * defaultBitmapPoolSize));
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
