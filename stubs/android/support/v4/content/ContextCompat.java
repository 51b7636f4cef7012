// Stand-in for the support library's ContextCompat: only startForegroundService, handed on to the
// Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
  public static void startForegroundService(Context context, Intent intent) {
    // API 26 only; the library falls back to startService.
    context.startForegroundService(intent);
  }
}
