package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  /**
   * ARGB_8888 uses four bytes per pixel, twice the memory of RGB_565.
   */
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // Make Glide produce as good quality pictures as possible (16777216 colours instead of 65536)... :)
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
