/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, or saves it, handling one queued request at a time on a worker thread
 * and reporting each outcome through local broadcasts. The static currentPlaylist is the shared
 * state: a successful load or expand replaces it, and the save and expand requests read it. Each
 * step writes its status to both the volatile field and private shared preferences, so readStatus
 * and the isX helpers can check progress from another context. Cancellation arrives through
 * onStartCommand on the main thread and sets flags that onHandleIntent checks after its long steps
 * return.
 */
package com.velsaza.wanasah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598711226_bbd227f977_PlaylistManager extends IntentService {
    /**
     * Prefixes the ACTION_ and BROADCAST_ constants and also names the shared preferences file
     * that saveStatus writes and readStatus reads, so changing it makes any stored status
     * unreadable.
     */
    private static final String PACKAGE_NAME = "com.appdev.wanasah.Audioplayer_1598711226_bbd227f977.PlaylistManager";
    static final String KEY_STATUS = "STATUS";

    static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME + ".action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME + ".action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME + ".action.SAVE";
    static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    static final String EXTRA_FILENAME = "com.appdev.wanasah.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.appdev.wanasah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.appdev.wanasah.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.appdev.wanasah.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.appdev.wanasah.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.appdev.wanasah.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appdev.wanasah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.appdev.wanasah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appdev.wanasah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist;
     * the loaded and expanded broadcasts and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts as
     * FRESH; the one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1598711226_bbd227f977_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1598711226_bbd227f977_PlaylistManager() {
        super("Audioplayer_1598711226_bbd227f977_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the file task is left alone so destroying the service does not mark a save
        // in progress as cancelled; the expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if ((fileTask != null) && (fileTask.state == Playlist.PlaylistFile.FileState.PENDING
                    || fileTask.state == Playlist.PlaylistFile.FileState.RUNNING)) {
                fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load, expand or save a playlist
     */
    @Override
    protected void onHandleIntent(Intent inIntent) {
        if (inIntent != null) {
            String action = inIntent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist newPlaylist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING with whatever
                // filename was given.
                if ((filename != null) && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Any one of three cancel signals ends in CANCELLED_LOADING and
                    // BROADCAST_ERROR instead of a loaded or not-loaded broadcast; the expander
                    // checked here may be left over from an earlier expand request on this
                    // instance.
                    if (isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((fileTask != null) && fileTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        broadcastPlaylistLoaded(newPlaylist, filename);
                    } else {
                        // Reached when loadPlaylist returned null without a cancel, so the
                        // broadcast status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
                        // the file task ended FAILED without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the null check and the expansion working on the same playlist
                // even if setCurrentPlaylist replaces the static field meanwhile.
                Playlist aPlaylist = currentPlaylist;
                if (aPlaylist != null) {
                    String pid = aPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Missing extras default to 0, which is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, so callers must
                    // supply all four arrays.
                    int filesResId = inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check because only the empty string is excluded;
                    // savePlaylist then rejects null and reports ERROR_SAVING.
                    boolean saveAfterExp = !"".equals(filename) && inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylist.id);
                    } else if (aPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before its tracks are added so
                            // that onStartCommand or onDestroy can cancel it during addTracks and
                            // build.
                            expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] artists = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.authorsPrefix = aPlaylist.authorsPrefix;
                                expander.trackFilenamePrefix = aPlaylist.trackFilenamePrefix;
                                expander.volume = aPlaylist.volume;
                                expander.type = aPlaylist.type;
                                expandedPlaylist = expander.addTracks(files, titles, artists, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so even a build that returned a playlist
                    // after cancelling is reported as CANCELLED_EXPANDING and is not stored.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; broadcastPlaylistExpanded then makes the
                        // expanded playlist current, and the save that follows is given that same
                        // playlist directly.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExp)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelled via onStartCommand
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist sees the expanded
            // playlist.
            currentPlaylist = playlist;
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(messageIntent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist sees the newly
            // loaded playlist.
            currentPlaylist = playlist;
            messageIntent.putExtra(EXTRA_FILENAME, filename);
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(messageIntent);
        }
    }

    @Override
    public int onStartCommand(Intent inIntent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancelling reaches the running
        // task at once instead of waiting its turn. The flag is never reset, so later load or
        // expand requests on this same instance report a cancelled status.
        if ((inIntent != null) && ACTION_CANCEL.equals(inIntent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued through super and later reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(inIntent, flags, startId);
    }

    private void broadcastError(String filename, String id) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(messageIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileTask lets a cancel intent mark this save task, although onDestroy
            // skips it while the status is SAVING.
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The time is read before loading, so the time spent loading is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A task that ends cancelled or FAILED leaves playlist null and does not change
                // the status.
                if (!fileTask.isCancelled() && fileTask.state != Playlist.PlaylistFile.FileState.FAILED) {
                    long playlistAge = now - fileTask.timestamp;
                    // A negative age means the file timestamp is in the future, and that is also
                    // treated as stale. Example: with maxAgeMilliSecs 86400000, an age of 90000000
                    // is STALE.
                    if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Also reached whenever maxAgeMilliSecs is 0 or negative, because the age
                        // check needs a positive limit.
                        playlist = new Playlist(fileTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every change is saved, so other components can read the last status through readStatus
        // even after this service has stopped.
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows the setStatus call is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(messageIntent);
    }

    private void broadcastSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(messageIntent);
    }

    private boolean isCancelled() {
        return cancelled;
    }

    static PlaylistStatus readStatus(ContextWrapper cxt) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cxt.getSharedPreferences(PACKAGE_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            String value = prefs.getString(KEY_STATUS, savedStatus.name());
            // valueOf throws IllegalArgumentException if the stored name does not match a
            // PlaylistStatus constant, for example after a constant is renamed.
            savedStatus = PlaylistStatus.valueOf(value);
        }
        return savedStatus;
    }

    static boolean isExpanding(ContextWrapper cxt) {
        // Reads the stored status, not the live field; a value is replaced only by the next
        // setStatus, so if the service ends partway through expanding, this still returns true.
        return readStatus(cxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code replace the shared playlist that the save and expand requests work from.
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        // Includes the trailing dot, so every ACTION_ and BROADCAST_ constant starts with this
        // string.
        return PACKAGE_NAME + ".";
    }
}
