/*
 * Keeps an in-memory map of audio items keyed by URI for one selected cache file and runs
 * downloads, deletions, saves and loads for it as an Android service. Requests arrive through the
 * AudioCacheInterface methods or through onStartCommand actions. The work is handed to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by intent.
 * Their results come back as local broadcasts to four inner receivers that onCreate registers, so
 * onCreate must run before any broadcast is sent or received. The receivers update item status,
 * the pending-download set, the active-download counter and the saving/loading guards, then
 * broadcast events of their own. Maps are shared by filename through a static registry, and
 * lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.velsaza.wanasah;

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
 * Implements AudioCacheInterface by delegating to cacheMap; when no map is held, as after
 * onDestroy, lookups return false, "" or an empty item.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
  // Static members:
  private static Map<String, AudioCacheMap> cacheMaps;  // Map containing references to all AudioCacheMap instances, keyed by filename

  // Members:
  private AudioCacheInterface.AudioCacheStatusListener callback;
  /**
   * Obtained in onCreate and used to update the shared download notification in place as progress
   * arrives.
   */
  private NotificationManager notificationManager;
  /**
   * Built lazily once and then reused, so setContentText and setProgress calls stay on it between
   * notifications.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs of downloads this service is tracking, whether started here or reported as downloading;
   * set back to null when it empties, so every reader checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Assigned in onCreate; every broadcast helper and receiver registration dereferences it.
   */
  LocalBroadcastManager broadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Filename of the save in flight, or "" when there is none; saver results for any other name are
   * ignored.
   */
  private String savingFile;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Filename of the load in flight, or "" when there is none; loader results are matched against
   * it.
   */
  private String loadingFile;
  /**
   * A load to start once the running save ends; cleared when that load is started.
   */
  private String pendingLoad = "";
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Stamped on each status change and each accepted load; compared with lastSaveTime to decide
   * whether the map is dirty.
   */
  private long lastChangeTime;
  /**
   * Set only from savingStartTime when a save is confirmed, never from the confirmation time, so
   * changes made during a save still count as unsaved.
   */
  private long lastSaveTime;
  /**
   * Example: a change at 100, a save started at 200 and a change at 250; on SAVED lastSaveTime
   * becomes 200, and 250 > 200 keeps the map dirty.
   */
  private long savingStartTime;
  /**
   * Name of the selected cache file, "" until selectCache runs; downloads are tagged with it so
   * receivers can tell which map a result belongs to.
   */
  String currentFile = "";
  AudioCacheMap cacheMap; // Reference to the current AudioCacheMap instance
  /**
   * Incremented once per foreground notification shown by startDownload, decremented as tracked
   * downloads end; reaching 0 triggers a save and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * Relays deletion results reported by a map to DELETED or ERROR broadcasts; each map the service
   * adopts gets this listener.
   */
  private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
    @Override
    public final void onFileDeleted(String file_uri, String filename_path, boolean success) {
      if (success) {
        broadcastDeleted(file_uri, filename_path);
      }
      else {
        // The message is built from a string resource with the failing path filled in.
        broadcastErrorForFile(file_uri, getString(R.string.unable_to_delete_file, filename_path));
      }
    }
  };
  /**
   * Attached to every map the service adopts, so any status change marks the map dirty, is
   * broadcast, and reaches the optional callback.
   */
  private AudioCacheInterface.AudioCacheStatusListener statusListener = new AudioCacheInterface.AudioCacheStatusListener() {
    @Override
    public final void onStatusChanged(String file_uri, CacheItem.Status status) {
      // This timestamp is what makes hasUnsavedChanges true; without it, status changes would
      // never trigger a save.
      lastChangeTime = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction("com.jdoe.wanasah.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status is sent as its enum name, so receivers can turn it back with Status.valueOf.
      intent.putExtra("com.jdoe.wanasah.extra.STATUS", status.name());
      intent.putExtra("com.jdoe.wanasah.extra.FILE", file_uri);
      broadcastManager.sendBroadcast(intent);

      if (callback != null) {
        callback.onStatusChanged(file_uri, status);
      }
    }
  };

  /**
   * Creates a default map before onCreate so interface calls never see null; its status listener
   * is attached later, in onCreate.
   */
  public AudioCacheService() {
    cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
  }

  /**
   * Capacity passed to each new AudioCacheMap the service creates.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Static registry shared by name: an empty name is ignored, a map stores or replaces the entry,
   * and a null map removes it.
   */
  public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    // Created on the first registration; until then getCacheMap returns null for every name.
    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (cacheMaps == null) {
      return;
    }
    if (cacheMap != null) {
      cacheMaps.put(filename, cacheMap);
    } else {
      cacheMaps.remove(filename);
    }
  }

  /**
   * Sets the private preference "notfound_" plus the filename to true; nothing here clears it
   * again.
   */
  private static void markFileNotFound(Context context, String filename) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    if (sharedPreferences == null) {
      return;
    }
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor == null) {
      return;
    }
    editor.putBoolean("notfound_" + filename, true);
    // apply() writes the preference asynchronously, so the call does not wait for the disk.
    editor.apply();
  }

  /**
   * Each call counts one more active download; startForeground reuses one id, so all downloads
   * share a single notification that each call replaces.
   */
  private void showForegroundNotification(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Returns true once the item is cached and storage is available, even before the asynchronous
   * delete finishes; the outcome arrives later as a DELETED or ERROR broadcast.
   */
  @Override // AudioCacheInterface
  public final boolean deleteItem(String file_uri) {
    if (cacheMap == null || file_uri == null || file_uri.length() <= 0) {
      return false;
    }
    if (!StorageCheck.isAvailable()) {
      return false;
    }
    if (!cacheMap.isCached(file_uri)) {
      return false;
    }
    // An empty stored path changes nothing, yet the method still returns true.
    final String path = cacheMap.getCachedPath(file_uri);
    if (path != null && path.length() > 0) {
      File file = new File(path);
      if (file.exists()) {
        (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
          @Override
          public final void onDeleteFinished(boolean success_delete) {
            if (success_delete) {
              // The entry is kept but marked unavailable with status READY, so later isCached
              // checks and downloads treat it as absent.
              cacheMap.setAvailable(file_uri, false);
              cacheMap.setStatus(file_uri, CacheItem.Status.READY);
              broadcastDeleted(file_uri, path);
            } else {
              broadcastErrorForFile(file_uri, getString(R.string.unable_to_delete_file, path));
            }
          }
        })).execute(new String[]{path});
      } else {
        // A file already missing from disk is dropped from the map silently, with no DELETED
        // broadcast.
        cacheMap.setAvailable(file_uri, false);
        cacheMap.setStatus(file_uri, CacheItem.Status.READY);
      }
    }
    return true;
  }

  /**
   * Ignores empty names, a null map and a repeat request for the file already being saved. A save
   * for another name replaces savingFile, so the earlier save's results are then ignored.
   */
  private void startSaving(String filename, AudioCacheMap cacheMap) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (cacheMap == null) {
      return;
    }
    if (filename.equals(savingFile)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The intent carries only the filename, so the map is registered under that name first so it
    // can be found by it.
    registerCacheMap(filename, cacheMap);
    intent.putExtra("com.jdoe.wanasah.extra.FILENAME", filename);
    savingFile = filename;
    // Captured before the saver starts so that changes made while saving still count as unsaved
    // afterwards.
    savingStartTime = System.currentTimeMillis();
    // Started as a foreground service so it can launch while the app is in the background on
    // Android O and later.
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Returns null for an empty name, or when nothing has been registered yet.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename == null || filename.length() <= 0 || cacheMaps == null) {
      return null;
    }
    return cacheMaps.get(filename);
  }

  /**
   * Skips clean maps; with currentFile still "", startSaving returns without doing anything.
   */
  private void saveCurrentCache() {
    if (!hasUnsavedChanges()) {
      return;
    }
    startSaving(currentFile, cacheMap);
  }

  private void broadcastAlreadyInCache(String from_uri, String to_path) {
    Intent intent = new Intent();
    intent.setAction("com.jdoe.wanasah.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jdoe.wanasah.extra.FROM_URI", from_uri);
    intent.putExtra("com.jdoe.wanasah.extra.TO_PATH", to_path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * True only when a status change or load is newer than the start of the last confirmed save;
   * both start at 0, so a fresh service has nothing to save.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * A URI already pending returns true with no new work. A cached item whose file exists returns
   * true as READY, with an ALREADY_IN_CACHE broadcast. A cached entry whose file is gone is
   * downloaded again. Otherwise the item is queued, a new path is assigned, the downloader is
   * started and the foreground notification is shown.
   */
  @Override // AudioCacheInterface
  public final boolean startDownload(String file_uri, boolean overwrite_existing, boolean autoplay, PendingIntent autoplay_intent) {
    if (isPendingDownload(file_uri)) {
      return true;
    }
    if (cacheMap == null) {
      return false;
    }
    if (file_uri == null || file_uri.length() <= 0) {
      return false;
    }
    if (!overwrite_existing && cacheMap.isCached(file_uri)) {
      String path = cacheMap.getCachedPath(file_uri);
      File file = new File(path);

      if (file.exists()) {
        cacheMap.setStatus(file_uri, CacheItem.Status.READY);
        broadcastAlreadyInCache(file_uri, path);
        return true;
      }
    }
    if (!StorageCheck.isAvailable()) {
      return false;
    }
    // Setting QUEUED fires statusListener, so the map becomes dirty before the download even
    // starts.
    cacheMap.setStatus(file_uri, CacheItem.Status.QUEUED);
    File path_obj = new File(cacheMap.getDirectory());
    // The result of mkdirs is ignored; a directory that already exists is fine.
    path_obj.mkdirs();
    // A fresh path is created and stored even when an existing entry is being overwritten.
    String new_path = cacheMap.createPath(file_uri);
    cacheMap.setPath(file_uri, new_path);
    Intent download_intent = new Intent(this, FileDownloader.class);
    download_intent.putExtra("com.jdoe.wanasah.extra.FROM_URI", file_uri);
    // The target path is read back from the map so the downloader writes exactly where the map
    // points.
    download_intent.putExtra("com.jdoe.wanasah.extra.TO_PATH", cacheMap.getCachedPath(file_uri));
    download_intent.putExtra("com.jdoe.wanasah.extra.ACCEPT_HEADER", "audio/*");
    download_intent.putExtra("com.jdoe.wanasah.extra.AUTOPLAY", autoplay);
    // Tags the download with the cache file selected now; FileDownloaderReceiver compares the tag
    // with currentFile when results arrive.
    download_intent.putExtra("com.jdoe.wanasah.extra.AUDIO_CACHE_FILENAME", currentFile);
    download_intent.putExtra("com.jdoe.wanasah.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplay_intent != null) {
      download_intent.putExtra("com.jdoe.wanasah.extra.AUTOPLAY_INTENT", autoplay_intent);
    }
    // The downloader is always told not to overwrite; overwrite_existing only affects the cache
    // check above.
    download_intent.putExtra("com.jdoe.wanasah.extra.OVERWRITE", false);
    ArrayList<String> mime_types = new ArrayList<>();
    mime_types.add("text/html");
    download_intent.putStringArrayListExtra("com.jdoe.wanasah.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
    startService(download_intent);
    // Starts with empty text; the first PROGRESS broadcast fills in the file name.
    Notification notification = getDownloadNotificationBuilder().setContentText("")
                                                                .build();
    showForegroundNotification(notification);
    // The DOWNLOADING receiver adds the same URI again; ArraySet keeps only one copy.
    addPendingDownload(file_uri);

    return true;
  }

  /**
   * Uses the "audio_cache" channel that onCreate creates on O and later; the builder is shared, so
   * progress set earlier stays on it until it is set again.
   */
  private NotificationCompat.Builder getDownloadNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void addPendingDownload(String from_uri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(from_uri);
  }

  /**
   * Always saves the selected map, under whatever name is given; the name is not checked against
   * currentFile.
   */
  final void saveCache(String filename) {
    startSaving(filename, cacheMap);
  }

  /**
   * Downloads without overwrite or autoplay, so an item whose cached file exists is only reported
   * as already cached.
   */
  @Override // AudioCacheInterface
  public final boolean queueDownload(String file_uri) {
    return startDownload(file_uri, false, false, null);
  }

  /**
   * Setters like this one do nothing when no map is held; changes go through the map, which may
   * fire statusListener.
   */
  public final void setItemSize(String file_uri, int size) {
    if (cacheMap != null) {
      cacheMap.setSize(file_uri, size);
    }
  }

  public final void setItemSizeAndStatus(String file_uri, int size, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setSizeAndStatus(file_uri, size, status);
    }
  }

  public final void setItemStatus(String file_uri, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(file_uri, status);
    }
  }

  public final void setItemAvailable(String file_uri, boolean available) {
    if (cacheMap != null) {
      cacheMap.setAvailable(file_uri, available);
    }
  }

  /**
   * Generic error with an empty FILE extra and no message, used when no per-file error text
   * exists.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.jdoe.wanasah.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jdoe.wanasah.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorForFile(String file_uri, String error) {
    Intent intent = new Intent();
    intent.setAction("com.jdoe.wanasah.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jdoe.wanasah.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.jdoe.wanasah.extra.FILE", file_uri);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * With no map registered for the name, a new empty map is registered and an asynchronous load
   * starts. With one registered, it is adopted with this service's listeners. With force_reload,
   * the map currently held is first merged into it when the two differ.
   */
  final void selectCache(String filename, boolean force_reload) {
    AudioCacheMap cache_map = getCacheMap(filename);
    if (cache_map == null) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      cacheMap.statusListener = statusListener;
      registerCacheMap(filename, cacheMap);
      // The load result is accepted later because currentFile is set to this name below before the
      // broadcast can arrive.
      loadCache(filename);
    }
    else {
      cache_map.deleteListener = deleteListener;
      cache_map.statusListener = statusListener;
      if (force_reload && cacheMap != null && cache_map != cacheMap) {
        cache_map.merge(cacheMap);
      }
      cacheMap = cache_map;
    }
    // Set in both branches, even for a null or empty name.
    currentFile = filename;
  }

  /**
   * Ignores empty names and a repeat request for the file already loading; the result comes back
   * to AudioCacheLoaderReceiver.
   */
  final void loadCache(String filename) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (filename.equals(loadingFile)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.jdoe.wanasah.extra.FILENAME", filename);
    loadingFile = filename;
    startService(intent);
    // Starting the load here satisfies any deferred request for the same file.
    if (filename.equals(pendingLoad)) {
      pendingLoad = "";
    }
  }

  @Override // AudioCacheInterface
  public final CacheItem getItem(String file_uri) {
    // CacheItem.empty() rather than null when no map is held.
    return cacheMap != null ? cacheMap.getItem(file_uri) : CacheItem.empty();
  }

  @Override // AudioCacheInterface
  public final boolean hasItem(String file_uri) {
    return cacheMap != null && cacheMap.hasItem(file_uri);
  }

  @Override // AudioCacheInterface
  public final boolean isCached(String file_uri) {
    return cacheMap != null && cacheMap.isCached(file_uri);
  }

  @Override // AudioCacheInterface
  public final String getCachedPath(String file_uri) {
    // "" when no map is held, the same for both path getters and the directory getter below.
    return cacheMap != null ? cacheMap.getCachedPath(file_uri)
                               : "";
  }

  @Override // AudioCacheInterface
  public final String getPartialPath(String file_uri) {
    return cacheMap != null ? cacheMap.getPartialPath(file_uri)
                                   : "";
  }

  public final String getCacheDirectory() {
    return cacheMap != null ? cacheMap.getDirectory()
                                   : "";
  }

  /**
   * Announces that the named file's map is now the selected one, or that another file has been
   * merged into it.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.jdoe.wanasah.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jdoe.wanasah.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Shared by the saver and loader receivers for their cancellations.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.jdoe.wanasah.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jdoe.wanasah.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String file_uri, String filename_path) {
    Intent intent = new Intent();
    intent.setAction("com.jdoe.wanasah.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jdoe.wanasah.extra.FROM_URI", file_uri);
    intent.putExtra("com.jdoe.wanasah.extra.TO_PATH", filename_path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String from_uri, String to_path) {
    Intent intent = new Intent();
    intent.setAction("com.jdoe.wanasah.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jdoe.wanasah.extra.FROM_URI", from_uri);
    intent.putExtra("com.jdoe.wanasah.extra.TO_PATH", to_path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Null-safe against both a null set and a null URI.
   */
  final boolean isPendingDownload(String from_uri) {
    return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder holding this service.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    IntentFilter intent_filter;
    // Set first because the receivers registered below and every broadcast helper use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Required on O and later for the builder's channel id; low importance, hidden on the lock
      // screen, no badge, lights or vibration.
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }

    // The constructor already made a map; this replaces it only if it is missing or is the EMPTY
    // instance, then attaches the status listener.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    cacheMap.statusListener = statusListener;

    // Each receiver is registered at most once, guarded by its field being null; onDestroy
    // unregisters it and sets it back to null.
    if (downloaderReceiver == null) {
      intent_filter = new IntentFilter("com.jdoe.wanasah.FileDownloader.broadcast.DOWNLOADED");
      intent_filter.addAction("com.jdoe.wanasah.FileDownloader.broadcast.DOWNLOADING");
      intent_filter.addAction("com.jdoe.wanasah.FileDownloader.broadcast.PROGRESS");
      intent_filter.addAction("com.jdoe.wanasah.FileDownloader.broadcast.CANCELLED");
      intent_filter.addAction("com.jdoe.wanasah.FileDownloader.broadcast.ERROR");
      intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, intent_filter);
      }
    }

    if (saverReceiver == null) {
      intent_filter = new IntentFilter("com.jdoe.wanasah.AudioCacheSaver.broadcast.SAVED");
      intent_filter.addAction("com.jdoe.wanasah.AudioCacheSaver.broadcast.CANCELLED");
      intent_filter.addAction("com.jdoe.wanasah.AudioCacheSaver.broadcast.ERROR");
      intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intent_filter);
        // Clears the save guard so the first startSaving is not refused.
        this.savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      intent_filter = new IntentFilter("com.jdoe.wanasah.AudioCacheLoader.broadcast.LOADED");
      intent_filter.addAction("com.jdoe.wanasah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intent_filter.addAction("com.jdoe.wanasah.AudioCacheLoader.broadcast.CANCELLED");
      intent_filter.addAction("com.jdoe.wanasah.AudioCacheLoader.broadcast.ERROR");
      intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intent_filter);
        // Clears the load guard so the first loadCache is not refused.
        this.loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      intent_filter = new IntentFilter("com.jdoe.wanasah.AudioCacheUpdater.broadcast.SAVED");
      intent_filter.addAction("com.jdoe.wanasah.AudioCacheUpdater.broadcast.CANCELLED");
      intent_filter.addAction("com.jdoe.wanasah.AudioCacheUpdater.broadcast.ERROR");
      intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intent_filter);
      }
    }
  }

  /**
   * Receivers are unregistered before the final save, so that save's result is never handled here.
   * The map stays in the static registry while its listeners are detached, and cacheMap becomes
   * null so later interface calls return false or empty values.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Saves the selected map only if it has unsaved changes.
    saveCurrentCache();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    // No extra work; the map is kept in memory.
    super.onLowMemory();
  }

  /**
   * Dispatches on the action string. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
   * name is given, and SET_ITEM does nothing. START_NOT_STICKY means the system does not recreate
   * the service with a null intent after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    if (action.equals("com.jdoe.wanasah.AudioCache.action.START")) {
      // Nothing to do
    }
    else if (action.equals("com.jdoe.wanasah.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }
      }
      boolean only_if_changed = intent.getBooleanExtra("com.jdoe.wanasah.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set on a fresh service, both times are 0, so 0 > 0 is false and no
      // save starts.
      if (!only_if_changed || hasUnsavedChanges()) {
        // A name still null or empty here is dropped inside startSaving.
        saveCache(filename);
      }
    }
    else if (action.equals("com.jdoe.wanasah.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }
      }
      loadCache(filename);
    }
    else if (action.equals("com.jdoe.wanasah.AudioCache.action.SET_ITEM")) {
    }
    else if (action.equals("com.jdoe.wanasah.AudioCache.action.DOWNLOAD")) {
      String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.jdoe.wanasah.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.jdoe.wanasah.extra.AUTOPLAY", false);
      PendingIntent autoplay_intent = intent.getParcelableExtra("com.jdoe.wanasah.extra.AUTOPLAY_INTENT");
      startDownload(from_uri, overwrite, autoplay, autoplay_intent);
    }
    else if (action.equals("com.jdoe.wanasah.AudioCache.action.DELETE")) {
      String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.FROM_URI");
      deleteItem(from_uri);
    }

    // Returned for every action, including ones not handled above.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks for onRebind when clients bind again later.
    return true;
  }

  /**
   * Handles results from AudioCacheSaver, ignoring any whose filename is not savingFile. Each
   * handled result clears the guard and starts a deferred load; only SAVED moves lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Work to be done look at action used
      if ("com.jdoe.wanasah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        // Saved
        String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // Cancelled or failed saves skip this line, so the map stays dirty and a later save
          // retries it.
          lastSaveTime = savingStartTime;

          Intent broadcast = new Intent();
          broadcast.setAction("com.jdoe.wanasah.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.jdoe.wanasah.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
          savingFile = "";

          // A load queued while saving starts only now, after the save has ended.
          if (pendingLoad != null && pendingLoad.length() > 0) {
            loadCache(pendingLoad);
            pendingLoad = "";
          }
        }
      }
      else if ("com.jdoe.wanasah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // Cancelled
        String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (pendingLoad != null && pendingLoad.length() > 0) {
            loadCache(pendingLoad);
            pendingLoad = "";
          }
        }
      }
      else if ("com.jdoe.wanasah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // Error
        String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (pendingLoad != null && pendingLoad.length() > 0) {
            loadCache(pendingLoad);
            pendingLoad = "";
          }
        }
      }
    }
  }

  /**
   * Handles results from AudioCacheUpdater, which records downloads made for cache files other
   * than the selected one. SAVED always rebroadcasts as DOWNLOADED; only URIs tracked as pending
   * change the active-download counter.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Work to be done look at action used
      if ("com.jdoe.wanasah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // Saved
        String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.KEY");
        if (from_uri != null && from_uri.length() > 0) {
          String to_path = intent.getStringExtra("com.jdoe.wanasah.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.jdoe.wanasah.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.jdoe.wanasah.extra.AUTOPLAY_INTENT");
            if (autoplay_intent != null) {
              try {
                // A cancelled autoplay intent throws, and that is ignored; playback is simply
                // skipped.
                autoplay_intent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          if (isPendingDownload(from_uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(from_uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(from_uri, to_path);

            // Example: with 2 active, 2 becomes 1 and the notification stays; 1 becomes 0, which
            // saves and calls stopForeground(true), removing the notification. Clamping to 0
            // absorbs extra end events.
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(from_uri, to_path);
          }
        }
      }
      else if ("com.jdoe.wanasah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancelled
        String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.KEY");
        if (from_uri != null && from_uri.length() > 0) {
          if (isPendingDownload(from_uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(from_uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.jdoe.wanasah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // Error
        String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.KEY");
        if (from_uri != null && from_uri.length() > 0) {
          if (isPendingDownload(from_uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(from_uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results. LOADED either merges another file into the selected map or,
   * in normal mode, adopts the loaded map. Cancel, error and not-found results clear loadingFile
   * when they match it.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Work to be done look at action used
      if ("com.jdoe.wanasah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // Loaded

        boolean merge_and_delete = false;
        boolean success_load;
        File file;
        String path;
        String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
        boolean has_filename = filename != null && filename.length() > 0;

        if (intent.getBooleanExtra("com.jdoe.wanasah.extra.MERGE_AND_DELETE", false)) {
          merge_and_delete = true;
        }

        // Merge mode applies only to a different file with a map registered under its name. Its
        // map absorbs the current one, becomes selected under currentFile, and its file is
        // deleted, marked as not found and unregistered.
        if (merge_and_delete) {

          success_load = false;

          // Merge the current cache into the loaded one, then delete the loaded file
          if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap cache_map = getCacheMap(filename);
            if (cache_map != null) {

              cache_map.deleteListener = deleteListener;
              cache_map.statusListener = statusListener;
              if (cache_map != cacheMap) {
                if (cacheMap != null) {
                  cache_map.merge(cacheMap);
                }
              }
              cacheMap = cache_map;

              // Registered under the selected name, so the next save writes the merged contents to
              // the selected file.
              registerCacheMap(currentFile, cacheMap);

              // getFileStreamPath resolves the name inside the app's private files directory.
              file = getFileStreamPath(filename);
              path = file.getAbsolutePath();
              if (file.exists()) {
                (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                  @Override
                  public final void onDeleteFinished(boolean success_delete) {
                    // Result is ignored
                  }
                })).execute(new String[]{path});
              }
              markFileNotFound(AudioCacheService.this, filename);
              success_load = true;
              if (filename != null && filename.length() > 0) {
                if (cacheMaps != null) {
                  cacheMaps.remove(filename);
                }
              }
            }
          }

          if (success_load) {

            // Marks the merged map dirty so the next save persists it.
            lastChangeTime = System.currentTimeMillis();

            broadcastLoaded(filename);

          }
        }
        else {
          if (has_filename) {
            // A normal load is applied only if its file is still the selected one; a load of a
            // file that was switched away from is ignored, and only ends its loadingFile.
            if (filename.equals(currentFile)) {
              // force_reload merges the map held until now into the one registered for this name
              // when they are different instances.
              selectCache(filename, true);
              if (filename.equals(pendingLoad)) {
                pendingLoad = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFile = "";
            }
            else if (filename.equals(loadingFile)) {
              loadingFile = "";
            }
          }
        }
      }
      else if ("com.jdoe.wanasah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // Cancelled
        String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      }
      else if ("com.jdoe.wanasah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // Error
        String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
        // Errors during a merge are not reported, and loadingFile is left unchanged.
        if (intent.getBooleanExtra("com.jdoe.wanasah.extra.MERGE_AND_DELETE", false)) {
          // Nothing
        }
        else {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
      else if ("com.jdoe.wanasah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
        // In merge mode a missing file is only recorded in preferences; in normal mode it is
        // reported as a generic error.
        if (intent.getBooleanExtra("com.jdoe.wanasah.extra.MERGE_AND_DELETE", false)) {
          markFileNotFound(AudioCacheService.this, filename);
        }
        else {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader events. Each event applies to the selected map when its tag equals
   * currentFile or the map already holds the URI, and changes the counter only for the selected
   * file or pending URIs.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      final String audio_cache_filename = intent.getStringExtra("com.jdoe.wanasah.extra.AUDIO_CACHE_FILENAME");
      boolean is_current_cache = false;
      if (audio_cache_filename != null && audio_cache_filename.equals(currentFile)) {
        is_current_cache = true;
      }

      // Work to be done look at action used
      if ("com.jdoe.wanasah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // Downloading
        String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0) {
          // Adding the URI here also tracks downloads that were not started by startDownload.
          if (is_current_cache || cacheMap.hasItem(from_uri)) {
            String to_path = intent.getStringExtra("com.jdoe.wanasah.extra.TO_PATH");
            cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);

            addPendingDownload(from_uri);

            Intent broadcast = new Intent();
            broadcast.setAction("com.jdoe.wanasah.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.jdoe.wanasah.extra.FROM_URI", from_uri);
            broadcast.putExtra("com.jdoe.wanasah.extra.TO_PATH", to_path);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }

      // Both blocks below can run for one event: the selected map is updated when it holds the
      // URI, and the result is forwarded to the updater when the tag names another file.
      if ("com.jdoe.wanasah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        // Downloaded
        String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0) {
          boolean autoplay = false;
          if (is_current_cache || cacheMap.hasItem(from_uri)) {
            String to_path = intent.getStringExtra("com.jdoe.wanasah.extra.TO_PATH");
            // Set available before DOWNLOADED, so listeners reacting to the status already see the
            // item as available.
            cacheMap.setAvailable(from_uri, true);
            cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
            autoplay = intent.getBooleanExtra("com.jdoe.wanasah.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplay_intent = intent.getParcelableExtra("com.jdoe.wanasah.extra.AUTOPLAY_INTENT");
              if (autoplay_intent != null) {
                try {
                  autoplay_intent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            boolean adjust_active_dls = false;
            // Decided before the URI is removed from the pending set, because removal would make
            // isPendingDownload false.
            if (is_current_cache || isPendingDownload(from_uri)) {
              adjust_active_dls = true;
            }
            if (pendingDownloads != null) {
              pendingDownloads.remove(from_uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(from_uri, to_path);

            if (adjust_active_dls) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          if (!is_current_cache) {
            // The download belongs to another cache file: let the updater record it there
            String to_path = intent.getStringExtra("com.jdoe.wanasah.extra.TO_PATH");
            if (audio_cache_filename != null && !audio_cache_filename.isEmpty()
                && from_uri != null && !from_uri.isEmpty()
                && to_path != null && !to_path.isEmpty()) {
              Intent updater_intent = new Intent("com.jdoe.wanasah.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                 null,
                                                 getApplicationContext(),
                                                 AudioCacheUpdater.class);
              if (intent != null) {
                // Copies every downloader extra, including autoplay and its intent; the three
                // extras set next override copied values.
                updater_intent.putExtras(intent.getExtras());
              }
              updater_intent.putExtra("com.jdoe.wanasah.extra.AUDIO_CACHE_FILENAME", audio_cache_filename);
              updater_intent.putExtra("com.jdoe.wanasah.extra.KEY", from_uri);
              updater_intent.putExtra("com.jdoe.wanasah.extra.PATH", to_path);
              // Started in the foreground so it can launch while the app is in the background.
              ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
            }
          }
        }
      }

      if ("com.jdoe.wanasah.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Progress
        String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0) {
          if (is_current_cache || cacheMap.hasItem(from_uri)) {

            String to_path;
            long progress_bytes = intent.getLongExtra("com.jdoe.wanasah.extra.PROGRESS_BYTES", 0L);
            long total_bytes = intent.getLongExtra("com.jdoe.wanasah.extra.TOTAL_BYTES", 0L);
            String content_text = "";

            to_path = intent.getStringExtra("com.jdoe.wanasah.extra.TO_PATH");
            if (to_path != null) {
              // The notification shows only the file name: "/x/song.mp3" becomes "song.mp3", a
              // backslash is tried when there is no slash, and with neither the whole path is
              // shown.
              int pos = to_path.lastIndexOf('/');
              if (pos < 0) {
                pos = to_path.lastIndexOf('\\');
              }
              content_text = to_path;
              if (pos >= 0) {
                content_text = to_path.substring(pos + 1);
              }
            }

            Notification notification = getDownloadNotificationBuilder().setContentText(content_text)
                                                                        .setProgress((int)total_bytes, (int)progress_bytes, false)
                                                                        .build();
            // Uses the same id as startForeground, so the foreground notification updates in
            // place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ("com.jdoe.wanasah.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // Cancelled
        String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0) {
          if (is_current_cache || cacheMap.hasItem(from_uri)) {
            cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
          }
          // A download for a cache file selected away from is still counted until it ends.
          if (is_current_cache || isPendingDownload(from_uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(from_uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.jdoe.wanasah.FileDownloader.broadcast.ERROR".equals(action)) {
        // Error
        String from_uri = intent.getStringExtra("com.jdoe.wanasah.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0) {
          if (is_current_cache || cacheMap.hasItem(from_uri)) {
            cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);
          }

          String content_text = intent.getStringExtra("com.jdoe.wanasah.extra.ERROR_MESSAGE");

          // Without a message, a generic error with an empty FILE extra is sent; otherwise the
          // message and the URI go out.
          if (content_text == null || content_text.length() <= 0) {
            broadcastError();
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.jdoe.wanasah.AudioCache.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.jdoe.wanasah.extra.ERROR_MESSAGE", content_text);
            broadcast.putExtra("com.jdoe.wanasah.extra.FILE", from_uri);
            broadcastManager.sendBroadcast(broadcast);
          }

          // Same counter rule as for cancellations: only the selected file or pending URIs lower
          // the count and may end the foreground state.
          if (is_current_cache || isPendingDownload(from_uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(from_uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
