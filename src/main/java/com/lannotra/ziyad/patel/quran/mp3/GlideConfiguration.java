package com.lannotra.ziyad.patel.quran.mp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes bitmaps with 8 bits per channel, including alpha, so each pixel takes 4 bytes.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
