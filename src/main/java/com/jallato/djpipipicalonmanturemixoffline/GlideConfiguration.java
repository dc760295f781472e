package com.jallato.djpipipicalonmanturemixoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * Four bytes per pixel, so decoded images keep full colour and alpha.
     */
    @Override
    public final void a(GlideBuilder bindBuilder) {
        // Prefer decoding images in ARGB_8888 format.
        bindBuilder.g = DecodeFormat.PREFER_ARGB_8888;

    }

}
