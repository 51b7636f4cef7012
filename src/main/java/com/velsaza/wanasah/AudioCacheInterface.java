/*
 * Declares what a bound client can do with the audio cache, with every call keyed by the file's
 * URI, and a listener that is told when an item's status changes.
 */
package com.velsaza.wanasah;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheInterface {
  boolean deleteItem(String file_uri);

  boolean startDownload(String file_uri, boolean overwrite_existing, boolean autoplay, PendingIntent autoplay_intent);

  boolean queueDownload(String file_uri);

  CacheItem getItem(String file_uri);

  boolean hasItem(String file_uri);

  boolean isCached(String file_uri);

  String getCachedPath(String file_uri);

  String getPartialPath(String file_uri);

  interface AudioCacheStatusListener {
    void onStatusChanged(String file_uri, CacheItem.Status status);
  }
}
