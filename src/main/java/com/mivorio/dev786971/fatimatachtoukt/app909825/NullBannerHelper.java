/*
 * Banner helper for when banners are off. It reports no ad type and is disabled, and both show
 * methods return false without touching the view.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelper extends BannerHelperBase {
  @Override
  protected boolean showInView(@Nullable Activity activity, @Nullable View view) {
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
   * Returns false for any activity, group or layout id, including nulls, so callers add nothing.
   */
  @Override
  public boolean showInGroup(@Nullable Activity act,
                             @Nullable ViewGroup adLayout,
                             @IdRes int bannerLayoutId) {
    return false;
  }
}
