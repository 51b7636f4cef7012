/*
 * Holds a playlist's fields and tracks and offers two nested ways to fill one: PlaylistFile reads
 * or writes a playlist as one JSON object in private storage, and PlaylistExpander adds tracks
 * from parallel arrays. Each keeps a volatile state that can be set to CANCELLED from the main
 * thread. Their setState methods never leave CANCELLED, and the work checks isCancelled between
 * steps so that it stops early. A loaded file or a finished expander becomes a plain Playlist
 * through the copying constructors.
 */
package com.velsaza.wanasah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, prefixes, volume, type and tracks.
 */
public class Playlist {
    String id = "";
    String name = "";
    String authorsPrefix = "";
    String trackFilenamePrefix = "";
    int volume;
    String type = "";
    final List<Track> tracks = new ArrayList<>();

    Playlist() {
    }

    /**
     * The copy gets its own track list but shares the Track objects, whose fields are all final.
     */
    private Playlist(Playlist source) {
        id = source.id;
        name = source.name;
        authorsPrefix = source.authorsPrefix;
        trackFilenamePrefix = source.trackFilenamePrefix;
        volume = source.volume;
        type = source.type;
        tracks.addAll(source.tracks);
    }

    /** The playlist that a loaded file holds. */
    Playlist(PlaylistFile file, Context context) {
        // Copies the file's playlist, so tracks added to the file's playlist later do not reach
        // this one.
        this(file.playlist);
    }

    static class Track {
        final String file;
        final String title;
        final String artist;
        final String trackType;

        Track(String file, String title, String artist, String trackType) {
            this.file = file;
            this.title = title;
            this.artist = artist;
            this.trackType = trackType;
        }
    }

    /**
     * One playlist in the app's private files, written as JSON with the time of saving. The
     * manager cancels a load by setting state to CANCELLED from the main thread.
     */
    static class PlaylistFile {
        enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile FileState state = FileState.PENDING;
        long timestamp;
        private final Playlist playlist;

        PlaylistFile() {
            playlist = new Playlist();
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        // A cancelled file keeps its state.
        private void setState(FileState newState) {
            // Once the state is CANCELLED, later RUNNING, DONE or FAILED calls are ignored, so the
            // loading thread cannot overwrite a cancellation.
            if (!isCancelled()) {
                state = newState;
            }
        }

        void load(Context context, String filename) throws IOException {
            setState(FileState.RUNNING);
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                // Cancellation is checked between lines, so a cancelled load stops reading early
                // and returns without parsing, with its state still CANCELLED.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                if (isCancelled()) {
                    return;
                }
                // Every key is required: a missing key, or one whose value cannot be converted,
                // throws JSONException, which becomes an IOException with the state set to FAILED.
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist.id = json.getString("id");
                playlist.name = json.getString("name");
                playlist.authorsPrefix = json.getString("authorsPrefix");
                playlist.trackFilenamePrefix = json.getString("trackFilenamePrefix");
                playlist.volume = json.getInt("volume");
                playlist.type = json.getString("type");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Tracks are appended to the playlist's existing list, so loading into a
                    // PlaylistFile that already holds tracks adds to them.
                    playlist.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("artist"), track.getString("trackType")));
                }
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
            setState(FileState.DONE);
        }

        void save(Context context, String filename) throws IOException {
            // Unlike load, save sets state directly, so a CANCELLED state is replaced by RUNNING
            // and then by DONE or FAILED.
            state = FileState.RUNNING;
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("artist", track.artist).put("trackType", track.trackType));
                }
                // The timestamp is the time of writing in milliseconds since the epoch, and it is
                // kept in the field as well as written to the file.
                timestamp = System.currentTimeMillis();
                writer.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("authorsPrefix", playlist.authorsPrefix)
                        .put("trackFilenamePrefix", playlist.trackFilenamePrefix)
                        .put("volume", playlist.volume).put("type", playlist.type)
                        .put("tracks", tracks).toString());
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            }
            state = FileState.DONE;
        }
    }

    /**
     * Builds a playlist from track lists. The manager cancels it from the main thread.
     */
    static class PlaylistExpander extends Playlist {
        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Synchronized with cancel, so the check and the write cannot interleave with a
         * cancellation and undo it.
         */
        private synchronized void setState(ExpanderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        /** Adds one track per entry of the four arrays, and stops when cancelled. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] artists, String[] trackTypes) {
            setState(ExpanderState.RUNNING);
            // All four arrays are indexed up to the length of files, so the others must be at
            // least that long; cancellation stops the loop between tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], artists[i], trackTypes[i]));
            }
            // After a cancel, DONE is ignored, so the state stays CANCELLED and the tracks added
            // so far remain.
            setState(ExpanderState.DONE);
            return this;
        }

        Playlist build() {
            // Returns a plain Playlist copy, so the result carries no expander state.
            return new Playlist(this);
        }
    }
}
