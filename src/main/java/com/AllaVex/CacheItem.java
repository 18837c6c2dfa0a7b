package com.AllaVex;

/**
 * The cache record of one track, keyed by its URI in an {@link AudioCacheMap}.
 */
public class CacheItem
{
    public enum CacheState
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        NONE,
        PAUSED,
        PLAYING,
        STOPPED,
        STREAMING,
        CANCELLED,
        ERROR
    }

    /** {@code pinned} is true while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** {@code filePath} is the absolute path of the cached file, or "". */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /** {@code progress} is the value set through setProgress (the playback position). */
    public int progress;

    /** Returns a new item for a key the map does not hold. */
    public static CacheItem empty()
    {
        // Each call returns a fresh instance: unpinned, path "", state NONE, progress 0.
        return new CacheItem();
    }
}
