/*
 * Handles each request on the IntentService worker thread. It broadcasts DOWNLOADING, then
 * PROGRESS after every buffer, then one of DOWNLOADED, CANCELLED or ERROR. The bytes go to the
 * .part file first, and TO_PATH changes only once the whole body has arrived. The cancelled flag,
 * set when the service is destroyed, is the only state shared between threads.
 */
package com.velsaza.wanasah;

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
 * Downloads FROM_URI over HTTP into the partial path of TO_PATH, then moves it to TO_PATH. Every
 * broadcast carries the extras that it was started with.
 */
public class FileDownloader extends IntentService {
  /**
   * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
   * worker thread.
   */
  private volatile boolean cancelled;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onDestroy() {
    // A download in progress stops at its next read and reports CANCELLED.
    cancelled = true;
    super.onDestroy();
  }

  private Intent createBroadcast(Intent intent, String action) {
    Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    return broadcast;
  }

  private void broadcastError(Intent intent, String error_message) {
    Intent broadcast = createBroadcast(intent, "com.jdoe.wanasah.FileDownloader.broadcast.ERROR");
    broadcast.putExtra("com.jdoe.wanasah.extra.ERROR_MESSAGE", error_message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    LocalBroadcastManager broadcast_manager = LocalBroadcastManager.getInstance(this);
    String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.FROM_URI");
    String to_path = intent.getStringExtra("com.jdoe.wanasah.extra.TO_PATH");
    File to_file = new File(to_path);
    File partial_file = new File(to_path + AudioCacheMap.PARTIAL_SUFFIX);
    // An existing target is refused unless OVERWRITE is set, and this check comes before the
    // DOWNLOADING broadcast.
    if (to_file.exists() && !intent.getBooleanExtra("com.jdoe.wanasah.extra.OVERWRITE", false)) {
      broadcastError(intent, "File exists: " + to_path);
      return;
    }
    broadcast_manager.sendBroadcast(createBroadcast(intent, "com.jdoe.wanasah.FileDownloader.broadcast.DOWNLOADING"));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(from_uri).openConnection();
      connection.setRequestProperty("Accept", intent.getStringExtra("com.jdoe.wanasah.extra.ACCEPT_HEADER"));
      int response_code = connection.getResponseCode();
      // Any status outside 200 to 299 is an error; a 404, for example, is reported as 404 followed
      // by the server's message.
      if (response_code < 200 || response_code >= 300) {
        broadcastError(intent, response_code + " " + connection.getResponseMessage());
        return;
      }
      String content_type = connection.getContentType();
      ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra("com.jdoe.wanasah.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type before any semicolon is compared, lowercased, so text/html;
      // charset=utf-8 becomes text/html. A missing header or a missing list lets the download go
      // on.
      if (content_type != null && unacceptable_mime_types != null
          && unacceptable_mime_types.contains(content_type.split(";")[0].trim().toLowerCase())) {
        broadcastError(intent, "Unacceptable content type: " + content_type);
        return;
      }
      // getContentLength returns -1 when the length is unknown, and that value is passed on as
      // TOTAL_BYTES.
      long total_bytes = connection.getContentLength();
      long progress_bytes = 0;
      try (InputStream input = connection.getInputStream();
           OutputStream output = new FileOutputStream(partial_file)) {
        byte[] buffer = new byte[8192];
        int count;
        // The flag is checked before each read, so cancellation takes effect between buffers, not
        // during a read that is blocked.
        while (!cancelled && (count = input.read(buffer)) >= 0) {
          output.write(buffer, 0, count);
          progress_bytes += count;
          Intent progress = createBroadcast(intent, "com.jdoe.wanasah.FileDownloader.broadcast.PROGRESS");
          progress.putExtra("com.jdoe.wanasah.extra.PROGRESS_BYTES", progress_bytes);
          progress.putExtra("com.jdoe.wanasah.extra.TOTAL_BYTES", total_bytes);
          broadcast_manager.sendBroadcast(progress);
        }
      }
      if (cancelled) {
        partial_file.delete();
        broadcast_manager.sendBroadcast(createBroadcast(intent, "com.jdoe.wanasah.FileDownloader.broadcast.CANCELLED"));
        return;
      }
      // The old target is removed first so that nothing stands in the rename's way; with
      // OVERWRITE, this replaces the cached copy.
      to_file.delete();
      if (!partial_file.renameTo(to_file)) {
        throw new IOException("Unable to move " + partial_file + " to " + to_path);
      }
      broadcast_manager.sendBroadcast(createBroadcast(intent, "com.jdoe.wanasah.FileDownloader.broadcast.DOWNLOADED"));
    } catch (IOException e) {
      // Any I/O failure, including a failed rename, deletes the partial file before the error is
      // reported.
      partial_file.delete();
      broadcastError(intent, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
