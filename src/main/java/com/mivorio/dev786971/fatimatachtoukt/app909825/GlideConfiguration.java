package com.mivorio.dev786971.fatimatachtoukt.app909825;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  /**
   * ARGB_8888 uses four bytes per pixel, twice the memory of RGB_565.
   */
  @Override
  public final void a(f_2 builder) {
    // Make Glide produce as good quality pictures as possible (16777216 colours instead of 65536)... :)
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
