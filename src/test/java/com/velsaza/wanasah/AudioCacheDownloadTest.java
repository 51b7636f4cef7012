/*
 * Tests AudioCacheService under Robolectric against a local HTTP server on a free port, with
 * AndroidHost running each started IntentService by hand and recording local broadcasts. The
 * server sends a 20000-byte body for every path: as audio/mpeg, except under /page where it is
 * text/html, and with status 404 under /missing. Under /slow it sends one 8192-byte buffer and
 * holds back the rest until released. Each test begins with the service created, cache download_a
 * selected and its start-up services finished, then checks statuses, files on disk, broadcasts and
 * the foreground state.
 */
package com.velsaza.wanasah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    static final String DOWNLOADED = "com.jdoe.wanasah.AudioCache.broadcast.DOWNLOADED";
    static final String ALREADY_IN_CACHE = "com.jdoe.wanasah.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Setup fills this with byte i at index i, so the content repeats every 256 bytes and a
     * shifted or partial copy fails the array comparisons.
     */
    static final byte[] AUDIO = new byte[20000];

    private final AndroidHost host = new AndroidHost(AudioCacheServiceTest.STATUS_CHANGE, AudioCacheServiceTest.SAVED,
            AudioCacheServiceTest.ERROR, DOWNLOADED, ALREADY_IN_CACHE, "test.PLAY");
    /**
     * slowSent counts down once the first slow buffer has been flushed, and slowRelease lets the
     * server send the rest; each needs a single count.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and uri() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Selecting a cache starts services of its own; running them and clearing the received
        // list keeps setup broadcasts out of each test's checks.
        service.selectCache("download_a", false);
        host.runStartedServices();
        host.received.clear();
    }

    @After
    public void stop() {
        controller.destroy();
        host.close();
        // Released here so that a server thread still blocked on the slow path can finish before
        // the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg";
        int code = path.startsWith("/missing") ? 404 : 200;
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is always 20000, so the downloader sees that as TOTAL_BYTES for
        // every path, error pages included.
        exchange.sendResponseHeaders(code, AUDIO.length);
        try (OutputStream body = exchange.getResponseBody()) {
            if (path.startsWith("/slow")) {
                body.write(AUDIO, 0, 8192);
                body.flush();
                slowSent.countDown();
                slowRelease.await();
                body.write(AUDIO, 8192, AUDIO.length - 8192);
            } else {
                body.write(AUDIO);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String file_uri) {
        return new Intent("com.jdoe.wanasah.AudioCache.action.DOWNLOAD").putExtra("com.jdoe.wanasah.extra.FROM_URI", file_uri);
    }

    private void startCommand(Intent intent) {
        // Delivers the intent to the service as a start command with start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void runNextService() throws ClassNotFoundException {
        // Runs only the next started service and delivers its broadcasts, leaving any others
        // queued.
        AndroidHost.start(host.nextStartedService()).handleIntent().destroy();
        AndroidHost.idle();
    }

    private List<String> statuses(String file_uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent change : host.received(AudioCacheServiceTest.STATUS_CHANGE)) {
            if (file_uri.equals(change.getStringExtra("com.jdoe.wanasah.extra.FILE"))) {
                statuses.add(change.getStringExtra("com.jdoe.wanasah.extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsFilesIntoCacheWithProgressAndAutoplay() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(service, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        startCommand(download(uri("one.mp3")).putExtra("com.jdoe.wanasah.extra.AUTOPLAY", true)
                .putExtra("com.jdoe.wanasah.extra.AUTOPLAY_INTENT", play));
        assertTrue(service.queueDownload(uri("two.mp3")));

        runNextService();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The progress notification names the file by its last path segment and shows 20000, the
        // full body, as its progress.
        assertEquals("one.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // Exactly one application broadcast has been sent after the first download, and the
        // service stays in the foreground while the second download is still queued.
        assertEquals(1, shadowOf(service.getApplication()).getBroadcastIntents().size());
        assertFalse(shadowOf(service).isForegroundStopped());

        host.runStartedServices();
        for (String name : new String[]{"one.mp3", "two.mp3"}) {
            // Each URI must pass through QUEUED, DOWNLOADING and DOWNLOADED exactly once and in
            // that order, with no status broadcast repeated.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri(name)));
            assertTrue(service.isCached(uri(name)));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedPath(uri(name))).toPath()));
        }
        assertEquals(2, host.received(DOWNLOADED).size());
        // The first save after the downloads goes to the selected cache file, download_a.
        assertEquals("download_a", host.received(AudioCacheServiceTest.SAVED).get(0).getStringExtra("com.jdoe.wanasah.extra.FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUriIsDownloadedAgainOnlyWithOverwrite() throws Exception {
        startCommand(download(uri("one.mp3")));
        host.runStartedServices();
        String first_path = service.getCachedPath(uri("one.mp3"));

        startCommand(download(uri("one.mp3")));
        // A second plain request for a cached URI starts no service and answers ALREADY_IN_CACHE
        // with the existing path.
        assertNull(host.nextStartedService());
        assertEquals(first_path, host.received(ALREADY_IN_CACHE).get(0).getStringExtra("com.jdoe.wanasah.extra.TO_PATH"));

        // With OVERWRITE, the same URI is downloaded again, which gives a second DOWNLOADED
        // broadcast.
        startCommand(download(uri("one.mp3")).putExtra("com.jdoe.wanasah.extra.OVERWRITE", true));
        host.runStartedServices();
        assertEquals(2, host.received(DOWNLOADED).size());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedPath(uri("one.mp3"))).toPath()));
    }

    @Test
    public void serverErrorsAndRefusedStartsReportErrors() throws Exception {
        service.queueDownload(uri("missing.mp3"));
        service.queueDownload(uri("page.mp3"));
        host.runStartedServices();
        List<Intent> errors = host.received(AudioCacheServiceTest.ERROR);
        assertEquals(uri("missing.mp3"), errors.get(0).getStringExtra("com.jdoe.wanasah.extra.FILE"));
        // Errors arrive in queue order: missing.mp3 with 404 in its message, then page.mp3,
        // refused for its text/html content type.
        assertTrue(errors.get(0).getStringExtra("com.jdoe.wanasah.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(uri("page.mp3"), errors.get(1).getStringExtra("com.jdoe.wanasah.extra.FILE"));
        assertTrue(errors.get(1).getStringExtra("com.jdoe.wanasah.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri("missing.mp3")).status);
        assertFalse(service.isCached(uri("page.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());

        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        // A fresh service refuses an empty URI, and any URI once storage is unmounted, and never
        // enters the foreground.
        assertFalse(fresh.get().queueDownload(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(fresh.get().queueDownload(uri("one.mp3")));
        assertNull(shadowOf(fresh.get()).getLastForegroundNotification());
        fresh.destroy();
    }

    @Test
    public void stoppingDownloaderCancelsAndRemovesPartialFile() throws Exception {
        service.queueDownload(uri("slow.mp3"));
        String partial_path = service.getPartialPath(uri("slow.mp3"));
        Intent intent = host.nextStartedService();
        IntentServiceController<?> downloader = AndroidHost.start(intent);
        // The downloader's own worker thread; the test thread stays Android's main thread.
        Thread worker = new Thread(() -> ((FileDownloader) downloader.get()).onHandleIntent(intent));
        worker.start();
        assertTrue(slowSent.await(10, TimeUnit.SECONDS));
        // Waits up to about five seconds (1000 tries of 5 ms) for the first buffer to reach the
        // partial file, so the cancel lands on a download in progress.
        for (int i = 0; i < 1000 && new File(partial_path).length() == 0; i++) {
            Thread.sleep(5);
        }
        // destroy sets the cancelled flag; releasing the server then lets the blocked read return,
        // and the loop stops before its next read.
        downloader.destroy();
        slowRelease.countDown();
        worker.join();
        // Delivers the CANCELLED broadcast that the worker thread queued, on the main looper where
        // the service receives it.
        AndroidHost.idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri("slow.mp3")).status);
        assertFalse(new File(partial_path).exists());
        assertFalse(new File(service.getCachedPath(uri("slow.mp3"))).exists());
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedInThatFile() throws Exception {
        service.queueDownload(uri("one.mp3"));
        service.queueDownload(uri("missing.mp3"));
        // The cache is switched before the queued services run, so the downloads finish while
        // download_b is current.
        service.selectCache("download_b", false);
        host.runStartedServices();
        assertEquals(uri("one.mp3"), host.received(DOWNLOADED).get(0).getStringExtra("com.jdoe.wanasah.extra.FROM_URI"));
        // The finished download is not added to download_b's map.
        assertFalse(service.hasItem(uri("one.mp3")));
        // The failed download is reported and holds the service in the foreground no longer.
        assertTrue(host.received(AudioCacheServiceTest.ERROR).stream()
                .anyMatch(error -> uri("missing.mp3").equals(error.getStringExtra("com.jdoe.wanasah.extra.FILE"))));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Unregisters the map for download_a, so the following select has to take its items from
        // the file, where the finished download must have been recorded.
        AudioCacheService.registerCacheMap("download_a", null);
        service.selectCache("download_a", false);
        host.runStartedServices();
        assertTrue(service.isCached(uri("one.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri("one.mp3")).status);
    }
}
