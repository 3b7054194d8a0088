/*
 * Overlay helper that shows nothing: it is disabled and has ad type NONE, and showInView and
 * showInGroup each return false for any input.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

public final class NullOverlayHelper extends BannerHelperBase {
  @Override
  protected boolean isEnabled() {
    return false;
  }

  /**
   * Ignores the activity and view, null or not, and reports nothing shown.
   */
  @Override
  protected boolean showInView(@Nullable Activity activity, @Nullable View adLayout) {
    return false;
  }

  @Override
  public boolean showInGroup(@Nullable Activity act,
                             @Nullable ViewGroup adLayout,
                             @IdRes int bannerLayoutId) {
    return false;
  }

  @Override
  protected int getAdType() {
    return AdType.NONE;
  }
}
