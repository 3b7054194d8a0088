package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * A track-info lookup running in the background. AsyncTask's own cancel(boolean) satisfies it,
 * so the screen can stop any kind of lookup through one field.
 */
public interface Loadable {
    boolean cancel(boolean mayInterruptIfRunning);
}
