package com.velronex.jordandev;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService. Items are keyed by their source URI.
 */
public interface AudioCacheApi
{
    String getCacheDirectory();

    boolean downloadWithDefaults(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

    CacheItem getItem(String fromUri);

    boolean isItemReady(String fromUri);

    boolean isCached(String fromUri);

    String getItemFilePath(String fromUri);

    String getItemFileName(String fromUri);

    void setItemSize(String fromUri, int size);

    void setItemKeep(String fromUri, boolean keep);

    void setItemStatusAndSize(String fromUri, int size, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    boolean delete(String fromUri);
}
