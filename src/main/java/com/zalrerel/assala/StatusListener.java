/*
 * Callback that receives a cache item's url together with its new CacheItem.CacheState.
 */
package com.zalrerel.assala;

/** Told of each change of a cache item's state. */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
