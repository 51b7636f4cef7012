package com.velsaza.wanasah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the listener on the main thread whether
 * every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteListener {
    void onDeleteFinished(boolean success);
  }

  private final FileDeleteListener listener;

  public FileDeleteTask(FileDeleteListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      // &= goes on after a failure so every path is tried. A path that does not exist counts as a
      // failure.
      success &= new File(path).delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // Runs on the main thread.
    if (listener != null) {
      listener.onDeleteFinished(success);
    }
  }
}
