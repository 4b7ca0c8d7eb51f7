package com.pelverel.mp3suaraayamhutan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Images decode as ARGB_8888, with full color and alpha at more memory per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
