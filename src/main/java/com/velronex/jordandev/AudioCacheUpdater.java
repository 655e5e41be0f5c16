package com.velronex.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED), then
 * broadcasts SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cacheFile = intent.getStringExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audiocache.extra.KEY");
        String path = intent.getStringExtra("com.example.audiocache.extra.PATH");
        String result = "ERROR";
        try
        {
            // The map registered for the file, else the file itself, else a new map
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFile);
            if (cacheMap == null)
            {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try
                {
                    cacheMap.load(this, cacheFile);
                }
                catch (FileNotFoundException e)
                {
                    // Starts a new cache file
                }
            }
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setKeep(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, cacheFile);
            result = "SAVED";
        }
        catch (IOException e)
        {
            // Reported as ERROR
        }
        Intent broadcast = new Intent("com.example.audiocache.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
