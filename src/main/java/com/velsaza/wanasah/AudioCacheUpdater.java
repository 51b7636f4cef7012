/*
 * Acts only on the SET_DOWNLOADED action and ignores any other without sending a broadcast. It
 * edits the registered map for the named file if one exists and otherwise reads the file, then
 * writes the result back. The reply, SAVED or ERROR, carries all of the request's extras.
 */
package com.velsaza.wanasah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item KEY gets PATH,
 * available and DOWNLOADED in the map of AUDIO_CACHE_FILENAME, and that file is written.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.showCacheNotification(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.jdoe.wanasah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.jdoe.wanasah.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.jdoe.wanasah.extra.KEY");
    Intent broadcast = new Intent("com.jdoe.wanasah.AudioCacheUpdater.broadcast.SAVED");
    try {
      File file = getFileStreamPath(filename);
      AudioCacheMap cache_map = AudioCacheService.getCacheMap(filename);
      // When no map is registered, the map read from the file is edited and written back but is
      // not registered.
      if (cache_map == null) {
        cache_map = AudioCacheMap.readFrom(file);
      }
      cache_map.setPath(key, intent.getStringExtra("com.jdoe.wanasah.extra.PATH"));
      cache_map.setAvailable(key, true);
      // The status is set last, so a status listener on a registered map sees the path and
      // availability already set.
      cache_map.setStatus(key, CacheItem.Status.DOWNLOADED);
      cache_map.writeTo(file);
    } catch (IOException e) {
      e.printStackTrace();
      broadcast.setAction("com.jdoe.wanasah.AudioCacheUpdater.broadcast.ERROR");
    }
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
