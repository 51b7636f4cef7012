package com.velsaza.wanasah;

/**
 * One audio file of the cache.
 */
public class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  /**
   * "" means no path yet; getPartialPath then returns "".
   */
  public String path = "";
  public int size;
  public Status status = Status.READY;
  public boolean available;

  /** The item for a URI that the cache does not hold. */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
