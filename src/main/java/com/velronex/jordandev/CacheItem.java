package com.velronex.jordandev;

/**
 * One entry of an AudioCacheMap: the state of the file downloaded for a key.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    /**
     * Name of the file in the cache directory, or "" when there is none.
     */
    public String fileName = "";
    public int size;
    public boolean keep;

    /**
     * A new READY item with no file.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
