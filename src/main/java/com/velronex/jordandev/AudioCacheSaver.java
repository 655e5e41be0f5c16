package com.velronex.jordandev;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name, then broadcasts SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService call this on creation, with a notification on
     * the channel AudioCacheService creates. Each service passes an id of its own, apart from
     * AudioCacheService's R.id.audio_download_notification.
     */
    static void startForeground(Service service, int id)
    {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap != null)
        {
            try
            {
                cacheMap.save(this, fileName);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // Reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.example.audiocache.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audiocache.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
