/*
 * Loads one saved cache map from the app's private storage on the IntentService worker thread and
 * hands it to AudioCacheService. It reports the outcome by local broadcast with the action LOADED,
 * FILE_NOT_FOUND or ERROR. The broadcast echoes the FILENAME extra, and the merge flag when that
 * was set, so the receiver can tell which load finished and whether to merge it.
 */
package com.velsaza.wanasah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that filename.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.jdoe.wanasah.extra.FILENAME");
    File file = getFileStreamPath(filename);
    // The action starts as LOADED and is replaced only when the file is not found or cannot be
    // read.
    Intent broadcast = new Intent("com.jdoe.wanasah.AudioCacheLoader.broadcast.LOADED");
    // AudioCacheService marks a file that it merged and deleted as not found.
    if (!file.exists() || getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
      broadcast.setAction("com.jdoe.wanasah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    }
    else {
      try {
        AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file));
      } catch (IOException e) {
        e.printStackTrace();
        broadcast.setAction("com.jdoe.wanasah.AudioCacheLoader.broadcast.ERROR");
      }
    }
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.jdoe.wanasah.extra.FILENAME", filename);
    if (intent.getBooleanExtra("com.jdoe.wanasah.extra.MERGE_AND_DELETE", false)) {
      broadcast.putExtra("com.jdoe.wanasah.extra.MERGE_AND_DELETE", true);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
