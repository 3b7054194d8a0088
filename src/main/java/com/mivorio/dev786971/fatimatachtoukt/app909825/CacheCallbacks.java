/*
 * Declares a callback that reports the cache status for an item id.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

public interface CacheCallbacks {
    interface ResultCallback {
        void onResult(String id, CacheItem.CacheStatus result);
    }
}
