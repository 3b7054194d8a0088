package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad shown inside the screen's own layout (banner, native, overlay); each network has one.
 */
public abstract class BannerHelperBase {
  protected abstract boolean showInView(@Nullable Activity activity, @Nullable View adLayout);

  protected abstract int getAdType();

  protected abstract boolean isEnabled();

  /**
   * Shows the ad in adLayout; false when nothing was shown.
   */
  public abstract boolean showInGroup(@Nullable Activity act,
                                      @Nullable ViewGroup adLayout,
                                      @IdRes int bannerLayoutId);
}
