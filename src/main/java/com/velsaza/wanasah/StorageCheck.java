package com.velsaza.wanasah;

import android.os.Environment;

public final class StorageCheck {
  /** Whether the external storage that holds the cache folder is mounted for writing. */
  public static boolean isAvailable() {
    // Read-only media counts as unavailable.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
