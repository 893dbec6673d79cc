package com.mivorio.dev683406.app1001962;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Replaces any value already in builder.g; nothing else is changed.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // prefer ARGB_8888 as the default decode format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
