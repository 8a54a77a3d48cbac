/*
 * Android Service that cannot be bound: onBind throws UnsupportedOperationException on every call,
 * so clients get no binder.
 */
package com.brarilor.app.air.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DataService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }
}
