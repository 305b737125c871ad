package com.Soldeno.DangdutNewPalapa;

/**
 * The download side of the audio cache, as the activities hold it. AudioCacheService implements
 * it; the activities keep a reference while the cache service is bound.
 */
public interface CacheDownloadTask {
}
