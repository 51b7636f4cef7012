package com.velsaza.wanasah;

import android.os.Binder;

/**
 * The Binder a bound service returns; a client in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    // The object itself is handed over, so this only works in the client's own process.
    return service;
  }
}
