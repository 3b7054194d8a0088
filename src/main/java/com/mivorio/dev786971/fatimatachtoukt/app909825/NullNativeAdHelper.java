/*
 * Native ad helper used when native ads are off. It is disabled, of type NONE, and both show
 * methods return false, leaving layouts as they are.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

public final class NullNativeAdHelper extends BannerHelperBase {
  @Override
  protected boolean showInView(@Nullable Activity activity, @Nullable View adLayout) {
    return false;
  }

  @Override
  protected int getAdType() {
    return AdType.NONE;
  }

  @Override
  protected boolean isEnabled() {
    return false;
  }

  /**
   * Returns false whatever group or layout id is passed, including null values.
   */
  @Override
  public boolean showInGroup(@Nullable Activity act,
                             @Nullable ViewGroup adLayout,
                             @IdRes int bannerLayoutId) {
    return false;
  }
}
