package com.Soldeno.DangdutNewPalapa;

/**
 * Told about every status change of a cache entry, keyed by the entry's source URI.
 */
public interface StatusListener {

    void onStatusChanged(String fromUri, CacheItem.CacheState newState);
}
