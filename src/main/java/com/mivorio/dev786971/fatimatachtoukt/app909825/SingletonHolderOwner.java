package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * The private constructor leaves InstanceHolder.INSTANCE as the only instance.
 */
public final class SingletonHolderOwner {
  private SingletonHolderOwner() {
    // prevent initialisation outside of here
  }

  // Holds the single instance, created when this holder is first used
  static final class InstanceHolder {
    public static final SingletonHolderOwner INSTANCE = new SingletonHolderOwner();
  }
}
