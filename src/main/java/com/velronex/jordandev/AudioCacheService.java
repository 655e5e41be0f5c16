package com.velronex.jordandev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that owns the current AudioCacheMap. It hands loading, saving,
 * downloading and cache updates to separate services and relays their results as local broadcasts
 * under the AudioCache.broadcast actions.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Cache file the current map belongs to. It is the default for SAVE_CACHE and LOAD_CACHE and
     * tags each download. An empty string means none.
     */
    String currentFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys with a download in progress. It is null when empty, and ArraySet collapses duplicates.
     */
    private Set<String> pendingDownloads;
    /**
     * File whose save is in progress, or "" when none. Later saves of the same file are skipped
     * until a result for it arrives.
     */
    private String pendingSaveFile;
    /**
     * File whose load is in progress, or "" when none. Results for other files are ignored.
     */
    private String loadingFile;
    /**
     * File to load once the pending save finishes, is cancelled or fails. "" means nothing is
     * queued.
     */
    private String queuedFile = "";
    private long lastSaveTime, lastChangeTime;
    LocalBroadcastManager localBroadcastManager;
    private StatusListener statusListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each startForeground call adds one. Each terminal download event counted as pending removes
     * one. It is clamped at 0, and the drop to 0 is what saves the cache and removes the
     * foreground notification.
     */
    private int activeDownloads;
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String key, String fileName, boolean success)
        {
            if (success) broadcastDeleted(key, fileName);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
        }
    };
    /**
     * Every status change in the current map sets lastChangeTime, which makes isDirty() true. The
     * next saveCurrentCache() then writes the map. The change is also relayed as a STATUS_CHANGE
     * broadcast and passed to statusListener.
     */
    private StatusListener mapStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            // Marks the cache dirty for isDirty().
            lastChangeTime = System.currentTimeMillis();

            // Send a broadcast via the LocalBroadcastManager
            Intent intent = new Intent();
            intent.setAction("com.example.audiocache.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audiocache.extra.STATUS", status.name());
            intent.putExtra("com.example.audiocache.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // Notify listener if present
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };
    /**
     * Created before onCreate. The status listener is attached there.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    /**
     * Static, so the map stays reachable by file name outside this instance. The saver intent
     * carries only the file name, so the map to write is registered here under that name first.
     * Created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    static int defaultCacheSize()
    {
        return 1024;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Instantiate the notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel on Android O or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The id "audio_cache" is also used by the notification builder. The channel is low
            // importance, hidden on the lock screen, and has no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensure that we have an AudioCacheMap instance
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY)
            currentCacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        // The map built in the field initialiser has no status listener. Without this, changes
        // would neither mark the cache dirty nor be broadcast.
        currentCacheMap.statusListener = mapStatusListener;

        // Register the file downloader receiver if needed
        if (downloaderReceiver == null)
        {
            // Instantiate the receiver
            downloaderReceiver = new FileDownloaderReceiver();

            // Register the receiver
            IntentFilter filter = new IntentFilter("com.example.audiocache.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Register the saver receiver if needed
        if (saverReceiver == null)
        {
            // Instantiate the receiver
            saverReceiver = new AudioCacheSaverReceiver();

            // Register the receiver
            IntentFilter filter = new IntentFilter("com.example.audiocache.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audiocache.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.registerReceiver(saverReceiver, filter);

            // Start with nothing saved
            pendingSaveFile = "";
        }

        // Register the loader receiver if needed
        if (loaderReceiver == null)
        {
            // Instantiate the receiver
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Register the receiver
            IntentFilter filter = new IntentFilter("com.example.audiocache.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.registerReceiver(loaderReceiver, filter);

            // Start with nothing loaded
            loadingFile = "";
        }

        // Register the updater receiver if needed
        if (updaterReceiver == null)
        {
            // Instantiate the receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Register the receiver
            IntentFilter filter = new IntentFilter("com.example.audiocache.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audiocache.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregister the downloader receiver if it is registered
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver receiver if it is registered
        if (saverReceiver != null)
        {
            // pendingSaveFile is cleared here, before the final saveCurrentCache() below. That
            // save is then not dropped as a duplicate of an earlier pending save of the same file.
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Start with nothing saved
            pendingSaveFile = "";
        }

        // Unregister the loader receiver if it is registered
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // Start with nothing loaded
            loadingFile = "";
        }

        // Unregister the updater receiver if it is registered
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save a dirty cache, if present
        saveCurrentCache();

        // Release the current cache map
        if (currentCacheMap != null)
        {
            // The map may still be held in the static cacheMaps. Detaching the listeners stops it
            // calling back into this destroyed service.
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        currentCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.example.audiocache.AudioCache.action.START"))
        {
            // Nothing to do at present
        }
        else if (action.equals("com.example.audiocache.AudioCache.action.SAVE_CACHE"))
        {
            // Save the cache
            String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // With ONLY_IF_CHANGED, a clean cache is not saved.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.audiocache.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) saveCache(fileName);
        }
        else if (action.equals("com.example.audiocache.AudioCache.action.LOAD_CACHE"))
        {
            // Load the cache from file
            String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            loadCache(fileName);
        }
        else if (action.equals("com.example.audiocache.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do at present
        }
        else if (action.equals("com.example.audiocache.AudioCache.action.DOWNLOAD"))
        {
            // Download a file
            download(intent.getStringExtra("com.example.audiocache.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.audiocache.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.audiocache.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.audiocache.AudioCache.action.DELETE"))
        {
            // Delete the downloaded file
            delete(intent.getStringExtra("com.example.audiocache.extra.FROM_URI"));
        }
        // Not restarted after the process is killed, and commands not yet handled are lost.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Ensure onRebind is called
        return true;
    }

    /**
     * Called when the last counted download ends and on destroy. A clean cache is not written.
     */
    private void saveCurrentCache()
    {
        // Save a dirty cache, if present
        if (isDirty())
        {
            startSaver(currentFile, currentCacheMap);
        }
    }

    /**
     * Skipped for an empty name, a null map, or a file whose save is still pending. A second save
     * of the same file is dropped rather than queued.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        // Save this cache item
        if (fileName != null && fileName.length() > 0 && cacheMap != null &&
                !fileName.equals(pendingSaveFile))
        {
            // Start the saver service
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Must come before the intent is sent, since the intent names the file but does not
            // carry the map.
            registerCacheMap(fileName, cacheMap);
            saveIntent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
            pendingSaveFile = fileName;
            // On Android O and later a service started this way has to call startForeground
            // shortly after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * A null map removes the registration. An empty or null name is ignored.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null) cacheMaps.put(fileName, cacheMap);
            else cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Records the file under the key "notfound_" plus its name, in preferences named after this
     * class. apply() writes to disk in the background.
     */
    private static void markNotFound(Context ctx, String fileName)
    {
        // Remember that this file could not be found

        // Only mark files with real names
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = ctx.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Names that are null or empty are skipped above, so the key always has a
                    // suffix.
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Dirty means a status change is newer than the last completed save. Both times start at 0, so
     * a fresh service is clean until its first change. A change and a save in the same millisecond
     * count as clean, e.g. 1000 > 1000 is false.
     */
    private boolean isDirty()
    {
        return lastChangeTime > lastSaveTime;
    }

    private void broadcastAlreadyInCache(String fromUri, String toFile)
    {
        // Send a broadcast via the LocalBroadcastManager
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audiocache.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toFile)
    {
        // Send a broadcast via the LocalBroadcastManager
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audiocache.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        // Send a broadcast via the LocalBroadcastManager
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toFile)
    {
        // Send a broadcast via the LocalBroadcastManager
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audiocache.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        // Send a broadcast via the LocalBroadcastManager
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String source, String error)
    {
        // Send a broadcast via the LocalBroadcastManager
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.audiocache.extra.FILE", source);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        // Send a broadcast via the LocalBroadcastManager
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Adding a key that is already present leaves a single entry.
     */
    private void addPendingDownload(String fromUri)
    {
        // Add pending download
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri)
    {
        // Is a pending download?
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Built once and reused, so progress updates change the same notification. The channel id must
     * match the one created in onCreate. setOnlyAlertOnce keeps updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Get or create the notification builder
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Uses the same id that progress updates pass to notify(), so those updates replace this
     * foreground notification rather than adding new ones.
     */
    private void startForegroundNotification(Notification notification)
    {
        // Increase active download count
        activeDownloads++;

        // Get a foreground notification going while we download
        startForeground(R.id.audio_download_notification, notification);
    }

    final void saveCache(String fileName)
    {
        // Save the cache to the specified file
        startSaver(fileName, currentCacheMap);
    }

    /**
     * With no map registered under fileName, a new empty map is made current, registered and
     * loaded. Otherwise the registered map takes over the listeners and, if copyPrevious is set,
     * receives the current map's entries. currentFile changes in both cases.
     */
    final void switchToCache(String fileName, boolean copyPrevious)
    {
        // Switch to a specific cache
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null)
        {
            // Create a new, empty cache map
            currentCacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            currentCacheMap.statusListener = mapStatusListener;

            // Register the new cache map
            registerCacheMap(fileName, currentCacheMap);

            // Load the cache map
            loadCache(fileName);
        }
        else
        {
            // Switch to existing cache
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = mapStatusListener;

            // Copy entries from the previous cache map to the specified cache map
            if (copyPrevious && currentCacheMap != null && cacheMap != currentCacheMap)
                cacheMap.copyFrom(currentCacheMap);

            // Switch to the specified cache map
            currentCacheMap = cacheMap;
        }

        // Remember the new file name
        currentFile = fileName;
    }

    @Override
    public final String getCacheDirectory()
    {
        return currentCacheMap != null ? currentCacheMap.getDirectory() : "";
    }

    @Override
    public final boolean downloadWithDefaults(String fromUri)
    {
        // Download an audio file
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending (with no second request), when a cached copy
     * still exists on disk, or when a download is started. Returns false for a null or empty key,
     * a missing map, or no network.
     */
    @Override
    public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent)
    {
        // Check if we have a download pending for the given key
        if (isPendingDownload(fromUri)) return true;

        // Check the parameters and cache map exist
        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Check the cache if needed
            if (!overwrite && currentCacheMap.isCached(fromUri))
            {
                // A cache entry alone is not enough. If its file has gone from disk, the item is
                // downloaded again.
                String existingFile = currentCacheMap.getFilePath(fromUri);
                if (new File(existingFile).exists())
                {
                    // Already in cache
                    currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, existingFile);

                    return true;
                }
            }

            // Download only if online
            if (NetworkChecker.isOnline())
            {
                // We have now queued the download, pending delivery
                currentCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Ensure the cache directory exists
                final File cacheDirectory = new File(currentCacheMap.getDirectory());
                // mkdirs() returns false when the directory already exists, so its result is not
                // checked.
                cacheDirectory.mkdirs();

                // Create the file name for the item
                final String fileName = currentCacheMap.createFileName(fromUri);

                // Store the file name
                currentCacheMap.setFileName(fromUri, fileName);

                // Start a FileDownloader to get the item in the given key
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
                // setFileName above must run first, so the path given here points at the newly
                // created file name.
                downloadIntent.putExtra("com.example.audiocache.extra.TO_PATH", currentCacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.example.audiocache.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY", autoPlay);
                // Tags the download with its cache file. FileDownloaderReceiver uses this to tell
                // results for the current map from results for another cache.
                downloadIntent.putExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.audiocache.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY_INTENT", playIntent);
                downloadIntent.putExtra("com.example.audiocache.extra.OVERWRITE", false);
                ArrayList<String> mimeTypeExclusions = new ArrayList<>();
                mimeTypeExclusions.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.audiocache.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeExclusions);
                // Display a notification while we download
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);

                // Add the item to the list of pending downloads
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        // Without a map this returns CacheItem.empty() rather than null.
        return currentCacheMap != null ? currentCacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean isItemReady(String fromUri)
    {
        return currentCacheMap != null && currentCacheMap.hasItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return currentCacheMap != null && currentCacheMap.isCached(fromUri);
    }

    @Override
    public final String getItemFilePath(String fromUri)
    {
        return currentCacheMap != null ? currentCacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final String getItemFileName(String fromUri)
    {
        return currentCacheMap != null ? currentCacheMap.getFileName(fromUri) : "";
    }

    @Override
    public final void setItemSize(String fromUri, int size)
    {
        // Set the size of a particular item
        if (currentCacheMap != null)
            currentCacheMap.setSize(fromUri, size);
    }

    @Override
    public final void setItemKeep(String fromUri, boolean keep)
    {
        // Set the keep flag of a particular item
        if (currentCacheMap != null)
            currentCacheMap.setKeep(fromUri, keep);
    }

    @Override
    public final void setItemStatusAndSize(String fromUri, int size, CacheItem.Status status)
    {
        // Update the status and size of a particular item
        if (currentCacheMap != null)
            currentCacheMap.setSizeAndStatus(fromUri, size, status);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status)
    {
        // Set the status of a particular item
        if (currentCacheMap != null)
            currentCacheMap.setStatus(fromUri, status);
    }

    /**
     * Returns true whenever the item is cached and the network is available, even when there is no
     * file or the deletion is still running. The outcome comes later as a DELETED or ERROR
     * broadcast. A missing file only clears keep and sets READY, with no broadcast.
     */
    @Override
    public final boolean delete(final String fromUri)
    {
        // Delete a downloaded file
        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Delete only if online
            if (NetworkChecker.isOnline())
            {
                // Delete the file, if it exists
                if (currentCacheMap.isCached(fromUri))
                {
                    final String fileName = currentCacheMap.getFilePath(fromUri);
                    if (fileName != null && fileName.length() > 0)
                    {
                        File file = new File(fileName);
                        if (file.exists())
                        {
                            // The callback updates whichever map is current when the result
                            // arrives.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onResult(boolean deleted)
                                {
                                    // Process the result
                                    if (deleted)
                                    {
                                        // Clear the keep flag
                                        currentCacheMap.setKeep(fromUri, false);

                                        // Update the item status
                                        currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                        // Notify any listeners
                                        broadcastDeleted(fromUri, fileName);
                                    }
                                    else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileName));
                                }
                            }).execute(fileName);
                        }
                        else
                        {
                            // No file to delete. Clear the keep flag
                            currentCacheMap.setKeep(fromUri, false);

                            // Update the item status
                            currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    // The map entry is kept. Only the file, the keep flag and the status change.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A request for the file already loading is ignored. If the file was queued, starting its load
     * removes it from the queue.
     */
    final void loadCache(String fileName)
    {
        // Load the specified cache item
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
        {
            // While a save is pending, the load waits in queuedFile until the saver's result
            if (pendingSaveFile != null && pendingSaveFile.length() > 0)
            {
                queuedFile = fileName;
                return;
            }

            // Start the loader service
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loadIntent);

            // Not queued any more
            if (fileName.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, a different cache file is merged
     * into the current one and then removed. Without it, the loaded map becomes current, but only
     * if its file is still currentFile or no file is current yet.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.audiocache.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // Get the result
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.example.audiocache.extra.MERGE_AND_DELETE", false))
                    {
                        boolean isMergeAndDelete = false;
                        // A merge of the current file into itself is ignored.
                        if (!fileName.equals(currentFile))
                        {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null)
                            {
                                isMergeAndDelete = true;

                                // Switch to the specified cache map
                                cacheMap.deleteListener = mapDeleteListener;
                                cacheMap.statusListener = mapStatusListener;

                                // Copy entries from the current cache
                                if (cacheMap != currentCacheMap && currentCacheMap != null)
                                {
                                    cacheMap.copyFrom(currentCacheMap);
                                }

                                // Switch to the cache map
                                currentCacheMap = cacheMap;

                                // Save the updated cache map for the current file
                                registerCacheMap(currentFile, currentCacheMap);

                                // Delete the old file
                                File oldFile = getFileStreamPath(fileName);
                                // The merged cache file lives in the app's private files
                                // directory. After it is deleted it is marked not found and its
                                // registration is dropped, so it cannot be loaded or merged again.
                                final String oldFilePath = oldFile.getAbsolutePath();
                                if (oldFile.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean deleted)
                                        {
                                        }
                                    }).execute(oldFilePath);
                                }

                                // Mark the file as not found
                                markNotFound(AudioCacheService.this, fileName);

                                // Forget the merged cache map
                                cacheMaps.remove(fileName);
                            }
                        }
                        // The merged map has not been saved under currentFile yet, so it is marked
                        // dirty before listeners are told.
                        if (isMergeAndDelete)
                        {
                            // Notify any listeners
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // Results for a file other than currentFile are not applied, so a load
                        // finishing after a switch to another cache does not replace it. With no
                        // current file yet, the loaded file becomes current.
                        if (fileName.equals(currentFile) || currentFile.length() == 0)
                        {
                            // Switch to and copy the loaded cache
                            switchToCache(fileName, true);

                            // Not queued any more
                            if (fileName.equals(queuedFile)) queuedFile = "";

                            // Notify any listeners
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Cleared last, after the switch, so a repeated LOAD_CACHE for the
                            // same file during the switch is still treated as in progress.
                            loadingFile = "";
                        }
                        else if (fileName.equals(loadingFile))
                        {
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.example.audiocache.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.example.audiocache.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.example.audiocache.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge only records it as not found. No error is
                // broadcast and loadingFile is left unchanged.
                if (isMergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.example.audiocache.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.example.audiocache.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported.
                if (!isMergeAndDelete && fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Only results for pendingSaveFile count. Every terminal result clears it and then starts any
     * queued load, so that load never overlaps the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.audiocache.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile))
                {
                    // The save time is taken when the result arrives. Any status change before
                    // this moment counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    // Send a broadcast via the LocalBroadcastManager
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.example.audiocache.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saveIntent);

                    // Not pending any more
                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.audiocache.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile))
                {
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.audiocache.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile))
                {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Download results apply to the current map when the download was tagged with currentFile, or
     * when the key is already in the current map. Results for other caches go to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Check whether this is the current cached file
            String cacheFileName = intent.getStringExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file name that download() attached with AUDIO_CACHE_FILENAME.
            final boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFile);

            if ("com.example.audiocache.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Forward the notification
                String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Is this file in the current cache map?
                    if (isCurrentCache || currentCacheMap.hasItem(fromUri))
                    {
                        String toFile = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");

                        // Update the cache map
                        currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Add pending download
                        addPendingDownload(fromUri);

                        // Send a broadcast via the LocalBroadcastManager
                        Intent i = new Intent();
                        i.setAction("com.example.audiocache.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
                        i.putExtra("com.example.audiocache.extra.TO_PATH", toFile);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.example.audiocache.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Forward the notification
                String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Is this file in the current cache map?
                    if (isCurrentCache || currentCacheMap.hasItem(fromUri))
                    {
                        String toFile = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");

                        // Set the keep flag and status, then handle autoplay and pending info
                        currentCacheMap.setKeep(fromUri, true);
                        currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            PendingIntent playIntent = intent.getParcelableExtra("com.example.audiocache.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Ignored
                                }
                            }
                        }
                        // Read before the key is removed below. After the removal
                        // isPendingDownload would return false.
                        boolean wasPending = isCurrentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            // The set is dropped when it becomes empty. isPendingDownload treats
                            // null as empty.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Send a broadcast via the LocalBroadcastManager
                        broadcastDownloaded(fromUri, toFile);

                        // Only downloads this service counted in activeDownloads give one back.
                        if (wasPending)
                        {
                            // Decrease active download count, removing the notification only if this was the last
                            activeDownloads--;
                            // Clamped so an extra terminal event cannot leave the count negative
                            // and delay the next stopForeground.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Save the cache, if appropriate
                                saveCurrentCache();

                                // Cancel notification by leaving foreground
                                stopForeground(true);
                            }
                        }
                    }

                    // Let the updater record the download in a cache that is not the current one
                    if (!isCurrentCache)
                    {
                        // Runs whenever the tag differs from currentFile, including when the key
                        // was also handled above because it is in the current map.
                        String toFile = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null &&
                                !fromUri.isEmpty() && toFile != null && !toFile.isEmpty())
                        {
                            // Start the updater service with downloaded set
                            Intent updateIntent = new Intent("com.example.audiocache.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies the downloader's extras, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, into the update request along with the three
                            // explicit extras.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.example.audiocache.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.audiocache.extra.PATH", toFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.example.audiocache.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Is this file in the current cache map?
                    if (isCurrentCache || currentCacheMap.hasItem(fromUri))
                    {
                        // Byte counts are narrowed to int for the progress bar. Values up to
                        // 2,147,483,647 pass unchanged.
                        long progress = intent.getLongExtra("com.example.audiocache.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.audiocache.extra.TOTAL_BYTES", 0);
                        String toFile = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");

                        // We want to show only the file name, not the full path
                        String fileName = "";
                        if (toFile != null)
                        {
                            // Keeps the part after the last separator, e.g. "/data/cache/abc.mp3"
                            // gives "abc.mp3". A backslash is only tried when there is no forward
                            // slash.
                            int slashPos = toFile.lastIndexOf('/');
                            if (slashPos < 0) slashPos = toFile.lastIndexOf('\\');
                            fileName = slashPos < 0 ? toFile : toFile.substring(slashPos + 1);
                        }

                        // Update the notification builder
                        getNotificationBuilder().setContentText(fileName)
                                .setProgress((int) total, (int) progress, false);

                        // Update the notification
                        notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().build());
                    }
                }
            }
            else if ("com.example.audiocache.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Forward the notification
                String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Is this file in the current cache map?
                    if (isCurrentCache || currentCacheMap.hasItem(fromUri))
                    {
                        currentCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Was this a pending item that we downloaded?
                        if (isCurrentCache || isPendingDownload(fromUri))
                        {
                            // Decrease active download count, removing the notification only if this was the last
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Save the cache, if appropriate
                                saveCurrentCache();

                                // Cancel notification by leaving foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.audiocache.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Forward the notification
                String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Is this file in the current cache map?
                    if (isCurrentCache || currentCacheMap.hasItem(fromUri))
                    {
                        currentCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // Get the error message
                        String errorMessage = intent.getStringExtra("com.example.audiocache.extra.ERROR_MESSAGE");

                        // Forward the error message, if any
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Was this a pending item that we downloaded?
                        if (isCurrentCache || isPendingDownload(fromUri))
                        {
                            // Decrease active download count, removing the notification only if this was the last
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Save the cache, if appropriate
                                saveCurrentCache();

                                // Cancel notification by leaving foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording a download into a cache that is not current. A DOWNLOADED
     * broadcast goes out for SAVED either way, but activeDownloads is only decremented for keys
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.audiocache.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Updater results without a key are ignored.
                String key = intent.getStringExtra("com.example.audiocache.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String fileName = intent.getStringExtra("com.example.audiocache.extra.PATH");

                    // Send the play intent, if provided
                    boolean autoPlay = intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example.audiocache.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignored
                            }
                        }
                    }

                    // Was this a pending download?
                    if (isPendingDownload(key))
                    {
                        // Not pending any more
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Send a broadcast via the LocalBroadcastManager
                        broadcastDownloaded(key, fileName);

                        // Decrease active download count, removing the notification only if this was the last
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Save the cache, if appropriate
                            saveCurrentCache();

                            // Cancel notification by leaving foreground
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, fileName);
                }
            }
            else if ("com.example.audiocache.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.audiocache.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Was this a pending download?
                    if (isPendingDownload(key))
                    {
                        // Not pending any more
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Decrease active download count, removing the notification only if this was the last
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Save the cache, if appropriate
                            saveCurrentCache();

                            // Cancel notification by leaving foreground
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.audiocache.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.audiocache.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Was this a pending download?
                    if (isPendingDownload(key))
                    {
                        // Not pending any more
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Decrease active download count, removing the notification only if this was the last
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Save the cache, if appropriate
                            saveCurrentCache();

                            // Cancel notification by leaving foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
