package com.AllaVex;

/**
 * What AudioCacheService offers for updating the items of its active map.
 */
public interface CacheRefreshTask
{
    /**
     * The key is the track's URI, as in AudioCacheMap.
     */
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState state);

    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
