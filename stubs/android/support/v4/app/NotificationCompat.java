// Stand-in for the support library's NotificationCompat: only the members that AudioCacheService
// calls, each handed on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * Hands each builder call straight to android.app.Notification.Builder.
 */
public class NotificationCompat {
  public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

  public static class Builder {
    private final Notification.Builder builder;

    public Builder(Context context, String channel_id) {
      // This two-argument constructor needs API 26, unlike the library builder, which also runs on
      // earlier Android.
      builder = new Notification.Builder(context, channel_id);
    }

    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setContentText(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    public Builder setCategory(String category) {
      builder.setCategory(category);
      return this;
    }

    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    public Builder setTicker(CharSequence ticker) {
      builder.setTicker(ticker);
      return this;
    }

    public Builder setOnlyAlertOnce(boolean only_alert_once) {
      builder.setOnlyAlertOnce(only_alert_once);
      return this;
    }

    public Builder setOngoing(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    public Builder setShowWhen(boolean show_when) {
      builder.setShowWhen(show_when);
      return this;
    }

    public Builder setProgress(int max, int progress, boolean indeterminate) {
      builder.setProgress(max, progress, indeterminate);
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }
}
