package com.velronex.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String PREFIX = "com.example.audiocache.";
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final PausedExecutorService deleteExecutor = new PausedExecutorService();
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private final BroadcastReceiver collector = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html/>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(deleteExecutor);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(collector, filter);
        startService();
    }

    /**
     * Starts the service and binds it, as the host does.
     */
    private void startService()
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        started.add(controller);
        service = controller.get();
        api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager outlives the test: leave no receiver registered with it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(collector);
        for (ServiceController<AudioCacheService> each : started) each.destroy();
        server.stop(0);
        AudioCacheService.registerCacheMap("main", null);
        AudioCacheService.registerCacheMap("other", null);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Intent command(String action)
    {
        return new Intent(PREFIX + "AudioCache.action." + action);
    }

    /**
     * Runs the service that the intent names on it, as the host would, and delivers the local
     * broadcasts.
     */
    private void handle(Intent intent) throws Exception
    {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service started = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
        java.lang.reflect.Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handler.setAccessible(true);
        handler.invoke(started, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service started so far on the intent it was started with, until nothing more is
     * started.
     */
    private void runStarted() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) handle(next);
    }

    private File download(String uri) throws Exception
    {
        api.downloadWithDefaults(uri);
        runStarted();
        return new File(api.getItemFilePath(uri));
    }

    private void runDeletes()
    {
        deleteExecutor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (!intent.getAction().endsWith("STATUS_CHANGE")) actions.add(intent.getAction().substring(PREFIX.length() + 21));
        return actions;
    }

    private Intent last(String action)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("." + action)) found = intent;
        return found;
    }

    private String privateFile(String name) throws Exception
    {
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startMakesTheChannelAndListensToEveryHelper() throws Exception
    {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(command("START"), 0, 1));

        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        for (String helper : new String[] {"FileDownloader.broadcast.DOWNLOADING", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheUpdater.broadcast.SAVED"})
        {
            local.sendBroadcast(new Intent(PREFIX + helper).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "extra.FILENAME", "").putExtra(PREFIX + "extra.KEY", "k")
                    .putExtra(PREFIX + "extra.FROM_URI", "k").putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", ""));
        }
        runStarted();
        assertEquals(List.of("DOWNLOADING", "SAVED", "ERROR", "DOWNLOADED"), actions());
    }

    @Test
    public void downloadFetchesIntoTheCacheAutoplaysAndSavesTheCache() throws Exception
    {
        service.switchToCache("main", false);
        runStarted();
        broadcasts.clear();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String uri = url("song.mp3");

        service.onStartCommand(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play), 0, 1);
        runStarted();

        File file = new File(api.getItemFilePath(uri));
        assertEquals(api.getCacheDirectory(), file.getParent());
        assertEquals(AUDIO.length, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);
        assertTrue(api.getItem(uri).keep);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(privateFile("main").contains(api.getItemFileName(uri)));

        assertTrue(api.downloadWithDefaults(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        // A cache hit starts no download, so the next download's end leaves the foreground and saves
        broadcasts.clear();
        download(url("other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
    }

    @Test
    public void failedDownloadsReportTheirMessageAndLeaveNoFile() throws Exception
    {
        String missing = url("missing.mp3");
        assertTrue(api.downloadWithDefaults(missing));
        runStarted();
        Intent error = last("ERROR");
        assertEquals(missing, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, api.getItem(missing).status);
        assertFalse(new File(api.getItemFilePath(missing)).exists());

        String page = url("page.html");
        assertTrue(api.download(page, true, false, null));
        runStarted();
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, api.getItem(page).status);
        assertFalse(new File(api.getItemFilePath(page)).exists());

        assertFalse(api.downloadWithDefaults(""));
    }

    @Test
    public void stoppingTheDownloaderCancelsItsDownload() throws Exception
    {
        CountDownLatch sent = new CountDownLatch(1), stopped = new CountDownLatch(1);
        server.createContext("/held", exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO, 0, 100);
            exchange.getResponseBody().flush();
            sent.countDown();
            try
            {
                stopped.await();
                exchange.getResponseBody().write(AUDIO, 100, AUDIO.length - 100);
            }
            catch (InterruptedException | java.io.IOException e)
            {
                // The downloader has gone
            }
            exchange.close();
        });
        String uri = url("held.mp3");
        api.downloadWithDefaults(uri);
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        Thread running = new Thread(() -> downloader.get().onHandleIntent(request));
        running.start();
        assertTrue(sent.await(10, TimeUnit.SECONDS));

        // The host's stopService for the downloader
        downloader.destroy();
        stopped.countDown();
        running.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.Status.CANCELLED, api.getItem(uri).status);
        assertFalse(new File(api.getItemFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheItem() throws Exception
    {
        String uri = url("song.mp3");
        File file = download(uri);
        assertTrue(file.exists());

        service.onStartCommand(command("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 1);
        runDeletes();

        assertFalse(file.exists());
        assertFalse(api.getItem(uri).keep);
        assertEquals(CacheItem.Status.READY, api.getItem(uri).status);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void saveCacheWritesTheFileOnlyWhenAsked() throws Exception
    {
        api.setItemStatus("k", CacheItem.Status.QUEUED);
        service.onStartCommand(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "other"), 0, 1);
        runStarted();
        assertEquals("other", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(privateFile("other").contains("QUEUED"));

        // The cache is clean since that save
        service.onStartCommand(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "main")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchToCacheLoadsTheSavedItems() throws Exception
    {
        service.switchToCache("main", false);
        runStarted();
        api.setItemStatusAndSize("k", 7, CacheItem.Status.DOWNLOADED);
        service.onStartCommand(command("SAVE_CACHE"), 0, 1);
        runStarted();
        controller.destroy();

        AudioCacheService.registerCacheMap("main", null);
        startService();
        broadcasts.clear();
        service.switchToCache("main", false);
        runStarted();
        assertEquals("main", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(7, service.getItem("k").size);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("k").status);

        AudioCacheMap switched = service.currentCacheMap;
        service.onStartCommand(command("LOAD_CACHE"), 0, 1);
        runStarted();
        assertEquals(List.of("LOADED", "LOADED"), actions());
        assertTrue(service.currentCacheMap != switched);
        assertEquals(7, service.getItem("k").size);

        // A load of a file that is not current does not block the next load of that file
        service.saveCache("other");
        runStarted();
        for (int i = 0; i < 2; i++)
        {
            service.onStartCommand(command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other"), 0, 1);
            Intent load = shadowOf(app).getNextStartedService();
            assertNotNull(load);
            handle(load);
        }

        // A fresh service, with no current file yet, takes the file that LOAD_CACHE names
        controller.destroy();
        AudioCacheService.registerCacheMap("main", null);
        startService();
        service.onStartCommand(command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "main"), 0, 1);
        runStarted();
        assertEquals(7, service.getItem("k").size);
    }

    @Test
    public void loadFailuresAreReported() throws Exception
    {
        service.onStartCommand(command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "none"), 0, 1);
        runStarted();
        assertEquals(List.of("ERROR"), actions());

        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("main")))
        {
            out.write("not a cache".getBytes(StandardCharsets.UTF_8));
        }
        service.switchToCache("main", false);
        runStarted();
        assertEquals(List.of("ERROR", "ERROR"), actions());
    }

    @Test
    public void loadWaitsForAPendingSave() throws Exception
    {
        api.setItemStatus("k", CacheItem.Status.QUEUED);
        service.saveCache("main");
        service.loadCache("main");
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        handle(save);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mergeJoinsTheOtherCacheAndDeletesItsFile() throws Exception
    {
        api.setItemStatus("theirs", CacheItem.Status.DOWNLOADED);
        service.saveCache("other");
        runStarted();
        service.switchToCache("main", false);
        runStarted();
        api.setItemStatus("ours", CacheItem.Status.QUEUED);
        broadcasts.clear();

        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "other")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        handle(merge);
        runDeletes();

        assertEquals(List.of("LOADED"), actions());
        assertTrue(api.isItemReady("theirs"));
        assertTrue(api.isItemReady("ours"));
        assertFalse(app.getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCacheMap("other"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception
    {
        service.switchToCache("other", false);
        runStarted();
        String uri = url("song.mp3");
        api.downloadWithDefaults(uri);
        service.switchToCache("main", false);
        broadcasts.clear();

        runStarted();

        assertEquals(uri, last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(privateFile("other").contains("DOWNLOADED"));
        assertFalse(api.isItemReady(uri));
    }

    @Test
    public void updaterAddsToAnUnregisteredCacheFile() throws Exception
    {
        api.setItemStatus("old", CacheItem.Status.QUEUED);
        service.saveCache("other");
        runStarted();
        AudioCacheService.registerCacheMap("other", null);

        Intent update = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other").putExtra(PREFIX + "extra.KEY", "new")
                .putExtra(PREFIX + "extra.PATH", "/cache/abc.mp3");
        handle(update);

        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "other");
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("old").status);
        assertEquals("abc.mp3", saved.getFileName("new"));
        assertTrue(saved.getItem("new").keep);
        assertEquals("new", last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void itemCallsReadBackAndBroadcastStatusChanges() throws Exception
    {
        api.setItemSize("a", 3);
        api.setItemKeep("a", true);
        api.setItemStatus("a", CacheItem.Status.QUEUED);
        api.setItemStatus("a", CacheItem.Status.QUEUED);
        api.setItemStatusAndSize("b", 9, CacheItem.Status.ERROR);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(api.isItemReady("a"));
        assertFalse(api.isItemReady("c"));
        assertFalse(api.isCached("a"));
        assertEquals("", api.getItemFilePath("a"));
        assertEquals("", api.getItemFileName("a"));
        assertEquals(3, api.getItem("a").size);
        assertTrue(api.getItem("a").keep);
        assertEquals(9, api.getItem("b").size);
        assertEquals(2, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals("b", broadcasts.get(1).getStringExtra(PREFIX + "extra.FILE"));
    }

    @Test
    public void leastRecentlyUsedItemsPastCapacityLoseTheirFiles() throws Exception
    {
        String uri = url("song.mp3");
        File file = download(uri);
        api.setItemStatus("second", CacheItem.Status.QUEUED);
        assertTrue(api.isCached(uri));

        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++)
            api.setItemStatus("key" + i, CacheItem.Status.QUEUED);
        api.setItemStatus("last", CacheItem.Status.QUEUED);
        assertFalse(api.isItemReady("second"));
        assertTrue(file.exists());

        api.setItemStatus("past", CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(api.isItemReady(uri));
        assertEquals(uri, last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void destroySavesADirtyCache() throws Exception
    {
        service.switchToCache("main", false);
        runStarted();
        api.setItemStatus("k", CacheItem.Status.CANCELLED);
        controller.destroy();
        runStarted();
        assertTrue(privateFile("main").contains("CANCELLED"));
    }
}
