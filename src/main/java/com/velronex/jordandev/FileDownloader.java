package com.velronex.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH. Broadcasts DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR with
 * ERROR_MESSAGE, or CANCELLED when stopped mid-download, each carrying the request's extras.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set when the service is stopped. The copy loop checks it at each block.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    private Intent broadcast(Intent request, String result)
    {
        Intent broadcast = new Intent("com.example.audiocache.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADING"));
        File file = new File(intent.getStringExtra("com.example.audiocache.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.audiocache.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.audiocache.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audiocache.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException("Unacceptable MIME type " + mimeType);

            long total = connection.getContentLengthLong();
            long progress = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !(stopped = cancelled); )
                {
                    out.write(buffer, 0, n);
                    progress += n;
                    Intent progressIntent = broadcast(intent, "PROGRESS");
                    progressIntent.putExtra("com.example.audiocache.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.example.audiocache.extra.TOTAL_BYTES", total);
                    broadcaster.sendBroadcast(progressIntent);
                }
            }
            // A stopped download leaves no partial file behind
            if (stopped) file.delete();
            broadcaster.sendBroadcast(broadcast(intent, stopped ? "CANCELLED" : "DOWNLOADED"));
        }
        catch (IOException e)
        {
            // Leaves no file behind
            file.delete();
            Intent error = broadcast(intent, "ERROR");
            error.putExtra("com.example.audiocache.extra.ERROR_MESSAGE", e.getMessage());
            broadcaster.sendBroadcast(error);
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }
}
