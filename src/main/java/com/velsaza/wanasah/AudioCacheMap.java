/*
 * Keeps the cache's items in an access-ordered LinkedHashMap, so iteration runs from least to most
 * recently used. The setters create a missing item through obtain. Each insertion trims the map to
 * its size limit and deletes the evicted items' files in the background, and deleteListener hears
 * of each deletion on the main thread. Status changes reach the volatile statusListener outside
 * the lock. writeTo and readFrom turn the map into its tab-separated file and back.
 */
package com.velsaza.wanasah;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items keyed by URI, least recently used first. Its file, written by AudioCacheSaver
 * and AudioCacheUpdater and read by AudioCacheLoader, holds one line per item in that order:
 * uri TAB path TAB size TAB status TAB available.
 */
public class AudioCacheMap {
  /**
   * With a size of zero, any item put into this map is evicted at once, so it stays empty.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
  // Appended to an item's path while its download is written.
  static final String PARTIAL_SUFFIX = ".part";

  public interface CacheDeleteListener {
    void onFileDeleted(String file_uri, String filename_path, boolean success);
  }

  volatile AudioCacheInterface.AudioCacheStatusListener statusListener;
  volatile CacheDeleteListener deleteListener;
  private final int size;
  /**
   * Access order (the third argument, true) means every get also moves an entry, which is why the
   * read methods are synchronized too.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
    this.size = size;
    this.deleteListener = deleteListener;
  }

  public synchronized CacheItem getItem(String file_uri) {
    CacheItem item = items.get(file_uri);
    // A missing URI yields a fresh blank item (empty path, unavailable, READY) instead of null,
    // and that item is not stored.
    return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean hasItem(String file_uri) {
    return items.containsKey(file_uri);
  }

  public synchronized boolean isCached(String file_uri) {
    return getItem(file_uri).available;
  }

  public synchronized String getCachedPath(String file_uri) {
    return getItem(file_uri).path;
  }

  public synchronized String getPartialPath(String file_uri) {
    String path = getCachedPath(file_uri);
    // An empty path means there is no item, so there is no partial path either: a path ending in
    // one.mp3 gives one ending in one.mp3.part, and no path gives an empty string.
    return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
  }

  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "wanasah/audio_cache").getPath();
  }

  /** A path in the cache folder, named after the URI's last segment, that no file or item holds. */
  public synchronized String createPath(String file_uri) {
    String name = Uri.parse(file_uri).getLastPathSegment();
    // Any character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
    // and a URI with no path segment is named audio.
    name = name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    String path = new File(getDirectory(), name).getPath();
    // The counter rises until a name is free both on disk and among the stored items: if one.mp3
    // is taken, one-1.mp3 is tried next, then one-2.mp3.
    for (int n = 1; new File(path).exists() || isPathHeld(path); n++) {
      path = new File(getDirectory(), base + "-" + n + extension).getPath();
    }
    return path;
  }

  private boolean isPathHeld(String path) {
    for (CacheItem item : items.values()) {
      if (path.equals(item.path)) {
        return true;
      }
    }
    return false;
  }

  public void setStatus(String file_uri, CacheItem.Status status) {
    boolean changed;
    synchronized (this) {
      CacheItem item = items.get(file_uri);
      // changed is decided before obtain creates the item, so a new URI always counts as a change,
      // even when it is given READY.
      changed = item == null || item.status != status;
      obtain(file_uri).status = status;
    }
    AudioCacheInterface.AudioCacheStatusListener listener = statusListener;
    if (changed && listener != null) {
      listener.onStatusChanged(file_uri, status);
    }
  }

  public synchronized void setPath(String file_uri, String path) {
    obtain(file_uri).path = path;
  }

  public synchronized void setAvailable(String file_uri, boolean available) {
    obtain(file_uri).available = available;
  }

  public synchronized void setSize(String file_uri, int size) {
    obtain(file_uri).size = size;
  }

  public void setSizeAndStatus(String file_uri, int size, CacheItem.Status status) {
    setSize(file_uri, size);
    setStatus(file_uri, status);
  }

  /** Copies the other map's items in; the other's replace those of the same URI. */
  public void merge(AudioCacheMap other) {
    List<Map.Entry<String, CacheItem>> entries;
    // The entries are copied under the other map's lock, and that lock is released before this one
    // is taken, so the two locks are never held together.
    synchronized (other) {
      entries = new ArrayList<>(other.items.entrySet());
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : entries) {
        // Each merged item goes through put, so it becomes the most recently used and may evict
        // older items; the item object is shared with the other map, not copied.
        put(entry.getKey(), entry.getValue());
      }
    }
  }

  private CacheItem obtain(String file_uri) {
    CacheItem item = items.get(file_uri);
    if (item == null) {
      item = new CacheItem();
      put(file_uri, item);
    }
    return item;
  }

  // Beyond the map's size the least recently used items go, and their files are deleted.
  private void put(String file_uri, CacheItem item) {
    items.put(file_uri, item);
    Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
    // Iteration starts at the least recently used entry and the new one is last, so the new one is
    // removed only when the size is zero.
    while (items.size() > size && iterator.hasNext()) {
      Map.Entry<String, CacheItem> eldest = iterator.next();
      iterator.remove();
      final String eldest_uri = eldest.getKey();
      final String eldest_path = eldest.getValue().path;
      // Items with no path, or whose file is already gone, are dropped without a delete task or a
      // listener call.
      if (eldest_path.length() > 0 && new File(eldest_path).exists()) {
        (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
          @Override
          public final void onDeleteFinished(boolean success) {
            CacheDeleteListener listener = deleteListener;
            if (listener != null) {
              listener.onFileDeleted(eldest_uri, eldest_path, success);
            }
          }
        })).execute(new String[]{eldest_path});
      }
    }
  }

  synchronized void writeTo(File file) throws IOException {
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
      // Lines are written least recently used first, so reading them back in order through put
      // restores the same recency order.
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.status.name() + "\t" + item.available + "\n");
      }
    }
  }

  static AudioCacheMap readFrom(File file) throws IOException {
    // The map that is read back gets the service's default size and no delete listener, so any
    // items beyond that size are evicted as the file is read.
    AudioCacheMap cache_map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // The -1 limit keeps trailing empty fields, so the count is checked against all five
        // fields as written.
        String[] fields = line.split("\t", -1);
        if (fields.length != 5) {
          throw new IOException("Not an audio cache file: " + file);
        }
        CacheItem item = new CacheItem();
        item.path = fields[1];
        item.size = Integer.parseInt(fields[2]);
        item.status = CacheItem.Status.valueOf(fields[3]);
        item.available = Boolean.parseBoolean(fields[4]);
        cache_map.put(fields[0], item);
      }
    } catch (IllegalArgumentException e) {
      throw new IOException("Not an audio cache file: " + file, e);
    }
    return cache_map;
  }
}
