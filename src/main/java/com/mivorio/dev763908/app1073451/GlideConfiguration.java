package com.mivorio.dev763908.app1073451;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Specifies Glide configuration for the app.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {

        // Prefer decoding images as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
