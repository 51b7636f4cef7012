/*
 * On the IntentService worker thread, looks up the map that AudioCacheService has registered under
 * the FILENAME extra and writes it to the private file of that name. It then broadcasts SAVED or
 * ERROR along with the filename. It also provides the foreground notification that both it and
 * AudioCacheUpdater post in onCreate.
 */
package com.velsaza.wanasah;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** Services started with startForegroundService call this at once, as Android requires. */
  static void showCacheNotification(Service service) {
    // Both services use the audio_cache channel and the same fixed id, so they share one
    // notification.
    service.startForeground(R.id.audio_cache_notification,
                            new NotificationCompat.Builder(service, "audio_cache")
                              .setSmallIcon(android.R.drawable.stat_notify_sync)
                              .setCategory(NotificationCompat.CATEGORY_SERVICE)
                              .build());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    showCacheNotification(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
    AudioCacheMap cache_map = AudioCacheService.getCacheMap(filename);
    // The action starts as ERROR and becomes SAVED only after writeTo succeeds, so a missing map
    // and a failed write are reported the same way.
    Intent broadcast = new Intent("com.jdoe.wanasah.AudioCacheSaver.broadcast.ERROR");
    if (cache_map != null) {
      try {
        cache_map.writeTo(getFileStreamPath(filename));
        broadcast.setAction("com.jdoe.wanasah.AudioCacheSaver.broadcast.SAVED");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.jdoe.wanasah.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
