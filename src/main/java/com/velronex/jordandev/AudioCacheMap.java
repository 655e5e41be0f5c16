package com.velronex.jordandev;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the source URI), least recently used first. Past its capacity the least
 * recently used item is dropped and its file deleted. The saver, loader and updater store a map in
 * a private file as a JSON array of its items.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String fileName, boolean success);
    }

    /**
     * Stands for no map at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if (size() <= capacity) return false;

            // Delete the dropped item's file, if it has one on disk
            String path = pathOf(eldest.getValue());
            File file = new File(path);
            if (path.length() > 0 && file.exists())
            {
                boolean deleted = file.delete();
                if (deleteListener != null) deleteListener.onDeleted(eldest.getKey(), path, deleted);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder. The map is made before any Context exists, and Android sets java.io.tmpdir
     * to the app's cache directory.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The same name for the same key: the unsigned hex of its hash and the URI's extension.
     */
    public String createFileName(String key)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = Integer.toHexString(key.hashCode());
        return extension.length() > 0 ? name + "." + extension : name;
    }

    private String pathOf(CacheItem item)
    {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * The item for the key, made READY when missing.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        return getFileName(key).length() > 0;
    }

    public synchronized String getFileName(String key)
    {
        return getItem(key).fileName;
    }

    public synchronized String getFilePath(String key)
    {
        return pathOf(getItem(key));
    }

    public synchronized void setFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    public synchronized void setSize(String key, int size)
    {
        item(key).size = size;
    }

    public synchronized void setKeep(String key, boolean keep)
    {
        item(key).keep = keep;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        // Told outside the lock, since the listener may call back into the map
        if (changed && statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status)
    {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Other's items join this map, replacing those with the same key.
     */
    public void copyFrom(AudioCacheMap other)
    {
        JSONArray copied;
        synchronized (other)
        {
            copied = other.toJson();
        }
        synchronized (this)
        {
            putAll(copied);
        }
    }

    private JSONArray toJson()
    {
        JSONArray array = new JSONArray();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                        .put("fileName", item.fileName).put("size", item.size).put("keep", item.keep));
            }
        }
        catch (JSONException e)
        {
            // Only a non-finite number fails, and there are none
            throw new IllegalStateException(e);
        }
        return array;
    }

    private void putAll(JSONArray array)
    {
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.optJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.status = CacheItem.Status.valueOf(object.optString("status", item.status.name()));
            item.fileName = object.optString("fileName");
            item.size = object.optInt("size");
            item.keep = object.optBoolean("keep");
            items.put(object.optString("key"), item);
        }
    }

    /**
     * Writes the items to the app's private file.
     */
    public synchronized void save(Context context, String fileName) throws IOException
    {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items that save() stored in the app's private file. A missing file throws
     * FileNotFoundException.
     */
    public synchronized void load(Context context, String fileName) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        try
        {
            putAll(new JSONArray(bytes.toString("UTF-8")));
        }
        catch (JSONException | RuntimeException e)
        {
            throw new IOException("Not a cache file", e);
        }
    }
}
