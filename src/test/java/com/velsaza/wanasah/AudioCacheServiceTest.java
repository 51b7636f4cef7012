/*
 * Robolectric tests for the audio cache service, run with external storage marked mounted and
 * AsyncTask work run inline. Each test starts the service with a START command, then drives it
 * through intents, bound calls and direct method calls. An AndroidHost records the broadcasts sent
 * under the seven listed actions. It also runs the services that the cache starts for saving and
 * loading. Tests then check the item map, files on disk and broadcast extras, and the controller
 * is destroyed before the host is closed.
 */
package com.velsaza.wanasah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Five actions come from the cache itself, FILE_NOT_FOUND from the loader and SAVER_ERROR from
     * the saver; the host is built with all seven so received() can return broadcasts for any of
     * them.
     */
    static final String STATUS_CHANGE = "com.jdoe.wanasah.AudioCache.broadcast.STATUS_CHANGE";
    static final String SAVED = "com.jdoe.wanasah.AudioCache.broadcast.SAVED";
    static final String LOADED = "com.jdoe.wanasah.AudioCache.broadcast.LOADED";
    static final String ERROR = "com.jdoe.wanasah.AudioCache.broadcast.ERROR";
    static final String DELETED = "com.jdoe.wanasah.AudioCache.broadcast.DELETED";
    static final String FILE_NOT_FOUND = "com.jdoe.wanasah.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String SAVER_ERROR = "com.jdoe.wanasah.AudioCacheSaver.broadcast.ERROR";
    static final String ONE = "http://audio.example/one.mp3";
    static final String TWO = "http://audio.example/two.mp3";

    private final AndroidHost host = new AndroidHost(STATUS_CHANGE, SAVED, LOADED, ERROR, DELETED, FILE_NOT_FOUND, SAVER_ERROR);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void startService() {
        // Storage must read as mounted, because the test at the bound client expects the cache
        // directory to sit under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run on the calling thread, so results exist as soon as the call
        // returns; AndroidHost.idle is still used to deliver what the service posts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The START command goes through the controller before get(), so every test sees a service
        // already started as it would be by a client.
        startCommand(new Intent("com.jdoe.wanasah.AudioCache.action.START"));
        service = controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
        host.close();
    }

    void startCommand(Intent intent) {
        // Every command uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * For example, action("DELETE", "FROM_URI", ONE) gives action ...action.DELETE with extra
     * ...extra.FROM_URI set to ONE.
     */
    private Intent action(String action, String extra, String value) {
        return new Intent("com.jdoe.wanasah.AudioCache.action." + action).putExtra("com.jdoe.wanasah.extra." + extra, value);
    }

    /**
     * Writes content to a file named after the URI's last segment (ONE becomes "one.mp3" in the
     * cache directory), records that path for the URI and marks it available, so the item counts
     * as cached; returns the path.
     */
    private String cachedFile(String file_uri, String content) throws IOException {
        File file = new File(service.getCacheDirectory(), file_uri.substring(file_uri.lastIndexOf('/') + 1));
        // The cache directory may not exist yet in fresh test storage.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(content.getBytes("UTF-8"));
        }
        service.cacheMap.setPath(file_uri, file.getPath());
        service.setItemAvailable(file_uri, true);
        return file.getPath();
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        // The binder hands back the running service itself, so bound calls act on the same maps
        // the other tests use.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        AudioCacheService bound = (AudioCacheService) binder.getService();
        bound.setItemStatus(ONE, CacheItem.Status.QUEUED);
        bound.setItemSizeAndStatus(TWO, 2048, CacheItem.Status.DOWNLOADED);
        bound.setItemAvailable(TWO, true);
        bound.cacheMap.setPath(TWO, bound.getCacheDirectory() + "/two.mp3");
        // Lets the status-change broadcasts posted by the calls above reach the host before they
        // are counted.
        AndroidHost.idle();

        assertEquals(CacheItem.Status.QUEUED, bound.getItem(ONE).status);
        assertEquals(2048, bound.getItem(TWO).size);
        assertTrue(bound.hasItem(ONE));
        assertFalse(bound.isCached(ONE));
        assertTrue(bound.isCached(TWO));
        assertEquals(bound.getCacheDirectory() + "/two.mp3", bound.getCachedPath(TWO));
        // The partial path is the cached path with ".part" added.
        assertEquals(bound.getCacheDirectory() + "/two.mp3.part", bound.getPartialPath(TWO));
        assertTrue(bound.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
        List<Intent> changes = host.received(STATUS_CHANGE);
        // Two changes are expected, QUEUED for ONE and DOWNLOADED for TWO; the setItemAvailable
        // and setPath calls add none to this count.
        assertEquals(2, changes.size());
        assertEquals(TWO, changes.get(1).getStringExtra("com.jdoe.wanasah.extra.FILE"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra("com.jdoe.wanasah.extra.STATUS"));
        // A URI that the cache does not hold.
        assertFalse(bound.hasItem("http://audio.example/none.mp3"));
        // An unknown URI still yields an item, in READY status.
        assertEquals(CacheItem.Status.READY, bound.getItem("http://audio.example/none.mp3").status);
        // The cached path of an unknown URI is an empty string, not null.
        assertEquals("", bound.getCachedPath("http://audio.example/none.mp3"));
    }

    @Test
    public void saveCacheWritesFileAndSkipsWhenUnchanged() throws Exception {
        service.setItemSizeAndStatus(ONE, 10, CacheItem.Status.DOWNLOADED);
        service.setItemStatus(TWO, CacheItem.Status.READY);
        startCommand(action("SAVE_CACHE", "FILENAME", "save_test"));
        // Runs the saver that SAVE_CACHE started, which sends SAVED and writes the file read back
        // below.
        host.runStartedServices();
        assertEquals("save_test", host.received(SAVED).get(0).getStringExtra("com.jdoe.wanasah.extra.FILENAME"));
        AudioCacheMap saved = AudioCacheMap.readFrom(service.getFileStreamPath("save_test"));
        assertEquals(10, saved.getItem(ONE).size);
        assertTrue(saved.hasItem(TWO));

        // Nothing changed since that save, and an empty FILENAME with no current file saves nothing.
        startCommand(action("SAVE_CACHE", "FILENAME", "save_test").putExtra("com.jdoe.wanasah.extra.ONLY_IF_CHANGED", true));
        startCommand(action("SAVE_CACHE", "FILENAME", ""));
        // The two commands above start no service at all.
        assertNull(host.nextStartedService());

        // Advances the clock so the change below is later than the last save and ONLY_IF_CHANGED
        // lets the save through.
        SystemClock.sleep(10);
        service.setItemStatus(ONE, CacheItem.Status.READY);
        startCommand(action("SAVE_CACHE", "FILENAME", "save_test").putExtra("com.jdoe.wanasah.extra.ONLY_IF_CHANGED", true));
        host.runStartedServices();
        assertEquals(2, host.received(SAVED).size());
        assertEquals(CacheItem.Status.READY, AudioCacheMap.readFrom(service.getFileStreamPath("save_test")).getItem(ONE).status);
    }

    @Test
    public void selectCacheLoadsSavedItemsAndKeepsChangesMadeWhileLoading() throws Exception {
        // Nothing has been saved under this name, so the loader it starts reports one ERROR.
        service.selectCache("select_test", false);
        host.runStartedServices();
        // The file does not exist yet.
        assertEquals(1, host.received(ERROR).size());
        service.setItemSizeAndStatus(ONE, 10, CacheItem.Status.DOWNLOADED);
        service.setItemStatus(TWO, CacheItem.Status.READY);
        // With no FILENAME the save goes to the selected file, "select_test".
        startCommand(new Intent("com.jdoe.wanasah.AudioCache.action.SAVE_CACHE"));
        host.runStartedServices();
        // Clearing the registered map for the name makes the next select read the file rather than
        // reuse the map in memory.
        AudioCacheService.registerCacheMap("select_test", null);

        service.selectCache("select_test", false);
        // Saved items appear only after the loader runs.
        assertFalse(service.hasItem(ONE));
        // An item added while the load is pending must survive the merge of the loaded items.
        service.setItemStatus("http://audio.example/three.mp3", CacheItem.Status.QUEUED);
        host.runStartedServices();
        assertEquals(1, host.received(LOADED).size());
        assertEquals(10, service.getItem(ONE).size);
        assertTrue(service.hasItem(TWO));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://audio.example/three.mp3").status);

        startCommand(new Intent("com.jdoe.wanasah.AudioCache.action.LOAD_CACHE"));
        host.runStartedServices();
        assertEquals(2, host.received(LOADED).size());
        // After a load the service's map is the one registered under the file name.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("select_test"));

        // A load that ends after another file was selected does not block the next load of its file.
        AudioCacheService.registerCacheMap("select_test", null);
        // This load is pending when "select_other", whose map is already registered, is selected.
        service.selectCache("select_test", false);
        AudioCacheService.registerCacheMap("select_other", new AudioCacheMap(10, null));
        service.selectCache("select_other", false);
        host.runStartedServices();
        // Selecting the file again and loading it must still produce a LOADED broadcast, making
        // three in all.
        service.selectCache("select_test", false);
        startCommand(new Intent("com.jdoe.wanasah.AudioCache.action.LOAD_CACHE"));
        host.runStartedServices();
        assertEquals(3, host.received(LOADED).size());
    }

    @Test
    public void unreadableCacheFileGivesError() throws Exception {
        // A file that does not parse as a cache map: selecting it gives ERROR and no LOADED.
        try (FileOutputStream output = new FileOutputStream(service.getFileStreamPath("broken_test"))) {
            output.write("not a cache\n".getBytes("UTF-8"));
        }
        service.selectCache("broken_test", false);
        host.runStartedServices();
        assertEquals(1, host.received(ERROR).size());
        assertEquals(0, host.received(LOADED).size());
    }

    @Test
    public void mergeAndDeleteFoldsCurrentItemsIntoLoadedFile() throws Exception {
        // TWO is saved into "merge_other", then "merge_current" is selected and given ONE;
        // runStartedServices then runs the pending saver.
        service.selectCache("merge_other", false);
        service.setItemStatus(TWO, CacheItem.Status.DOWNLOADED);
        startCommand(new Intent("com.jdoe.wanasah.AudioCache.action.SAVE_CACHE"));
        service.selectCache("merge_current", false);
        service.setItemStatus(ONE, CacheItem.Status.READY);
        host.runStartedServices();

        // The loader is started directly with MERGE_AND_DELETE, so it folds the file into the
        // current map and then deletes the file and its registration.
        Intent merge = new Intent(service, AudioCacheLoader.class)
                .putExtra("com.jdoe.wanasah.extra.FILENAME", "merge_other")
                .putExtra("com.jdoe.wanasah.extra.MERGE_AND_DELETE", true);
        service.startService(merge);
        host.runStartedServices();
        assertTrue(service.hasItem(ONE));
        assertTrue(service.hasItem(TWO));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("merge_current"));
        assertNull(AudioCacheService.getCacheMap("merge_other"));
        assertFalse(service.getFileStreamPath("merge_other").exists());

        // Merging the same file again finds nothing and changes nothing.
        service.startService(merge);
        host.runStartedServices();
        // The second merge finds no file and reports FILE_NOT_FOUND with that name.
        assertEquals("merge_other", host.received(FILE_NOT_FOUND).get(0).getStringExtra("com.jdoe.wanasah.extra.FILENAME"));
        assertTrue(service.hasItem(TWO));
    }

    @Test
    public void deleteRemovesFileAndReportsFailure() throws Exception {
        String path = cachedFile(ONE, "audio");
        // A folder that holds a file can't be deleted.
        String folder = cachedFile(TWO, "x");
        // The file at TWO's path is swapped for a folder that is not empty, so the delete of TWO
        // fails.
        new File(folder).delete();
        new File(folder, "inside").mkdirs();
        startCommand(action("DELETE", "FROM_URI", ONE));
        startCommand(action("DELETE", "FROM_URI", TWO));
        // A URI with no item gives no ERROR, as the single error at the count below shows.
        startCommand(action("DELETE", "FROM_URI", "http://audio.example/none.mp3"));
        AndroidHost.idle();

        assertFalse(new File(path).exists());
        assertEquals(path, host.received(DELETED).get(0).getStringExtra("com.jdoe.wanasah.extra.TO_PATH"));
        // A deleted item goes back to READY and is no longer cached.
        assertEquals(CacheItem.Status.READY, service.getItem(ONE).status);
        assertFalse(service.isCached(ONE));
        List<Intent> errors = host.received(ERROR);
        assertEquals(1, errors.size());
        assertEquals(TWO, errors.get(0).getStringExtra("com.jdoe.wanasah.extra.FILE"));
        assertEquals("Unable to delete file " + folder, errors.get(0).getStringExtra("com.jdoe.wanasah.extra.ERROR_MESSAGE"));
        // After a failed delete, TWO stays cached.
        assertTrue(service.isCached(TWO));
    }

    @Test
    public void itemBeyondCapacityDeletesLeastRecentlyUsedFile() throws Exception {
        service.setItemStatus(TWO, CacheItem.Status.READY);
        String path = cachedFile(ONE, "audio");
        // TWO, ONE and these default size minus two items fill the cache exactly, so the item
        // added after the loop is one too many.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 2; i++) {
            service.setItemStatus("http://audio.example/" + i + ".mp3", CacheItem.Status.READY);
        }
        // TWO came first but was used last, so ONE goes.
        service.getItem(TWO);
        service.setItemStatus("http://audio.example/last.mp3", CacheItem.Status.READY);
        AndroidHost.idle();
        assertTrue(service.hasItem(TWO));
        assertFalse(service.hasItem(ONE));
        assertFalse(new File(path).exists());
        Intent deleted = host.received(DELETED).get(0);
        assertEquals(ONE, deleted.getStringExtra("com.jdoe.wanasah.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.jdoe.wanasah.extra.TO_PATH"));
    }

    @Test
    public void createPathNamesFreePathAfterUri() throws IOException {
        // The name comes from the last path segment without its query, with the encoded space
        // turned into "_": "song%20one.mp3?q=1" becomes "song_one.mp3".
        String first = service.cacheMap.createPath("http://a.example/x/song%20one.mp3?q=1");
        assertEquals(service.getCacheDirectory() + "/song_one.mp3", first);
        service.cacheMap.setPath(ONE, first);
        // A path that an item holds, and then one that a file holds, is not given again.
        String second = service.cacheMap.createPath("http://b.example/song%20one.mp3");
        // The name is taken by ONE, so "-1" goes before the extension.
        assertEquals(service.getCacheDirectory() + "/song_one-1.mp3", second);
        new File(second).getParentFile().mkdirs();
        // Now a file on disk takes "-1", so the next free name is "-2".
        new File(second).createNewFile();
        assertEquals(service.getCacheDirectory() + "/song_one-2.mp3", service.cacheMap.createPath("http://b.example/song%20one.mp3"));
    }
}
