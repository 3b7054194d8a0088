package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * The ad networks a helper reports through getAdType().
 */
public final class AdType {
  public static final int NONE = 0;
  public static final int ADMOB = 1;

  private AdType() {
  }
}
