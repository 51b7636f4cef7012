package com.velsaza.wanasah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part in a test: runs each service that the app starts, as the manifest declares
 * it, delivers local broadcasts, and records those of the given actions.
 */
final class AndroidHost extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();

    AndroidHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only intents whose categories it lists all of. Without this, the app's
        // broadcasts, which carry CATEGORY_DEFAULT, would not be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }

    List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    static void idle() {
        // Local broadcasts are delivered through the main looper, so they arrive only when it
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service that the intent names, as Android runs an IntentService. */
    static IntentServiceController<? extends IntentService> start(Intent intent) throws ClassNotFoundException {
        // A started class that is not an IntentService fails here with ClassCastException.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        return Robolectric.buildIntentService(type, intent).create();
    }

    /** Runs every service started so far, and those that they start in turn. */
    void runStartedServices() throws ClassNotFoundException {
        // Broadcasts are delivered first, since handling them may start services.
        idle();
        for (Intent intent = nextStartedService(); intent != null; intent = nextStartedService()) {
            // Each service is destroyed after its one intent, as Android does once the queue is
            // empty. The following idle delivers what it sent.
            start(intent).handleIntent().destroy();
            idle();
        }
    }
}
