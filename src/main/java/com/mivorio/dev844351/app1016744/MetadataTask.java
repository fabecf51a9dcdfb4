package com.mivorio.dev844351.app1016744;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background task that gathers the details shown in the track info dialog. The screens keep the
 * running one so they can cancel it; a cancelled task reports nothing.
 *
 * @param <P> what the task reads (a URL, an asset)
 * @param <R> what it produces
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Told on the UI thread that a file task has finished (the screen then shows the item's own
     * title and description).
     */
    public interface Listener {
        void onComplete();
    }

    // The listener a file task was built with, when it is one of these (the others stay null); the
    // task reports to it through reportTrackInfo. MetadataFetchTask has its own two kinds.
    private Listener listener;
    MetadataTaskCallbacks callbacks;
    private TrackInfoListener trackInfoListener;

    MetadataTask() {
    }

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    MetadataTask(MetadataTaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    MetadataTask(TrackInfoListener trackInfoListener) {
        this.trackInfoListener = trackInfoListener;
    }

    /**
     * Reads artist, album, year and genre with a retriever that has its data source set, and
     * releases it. Null when the source has none of these tags.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (info.artist == null && info.album == null && info.year == null && info.genre == null) {
                return null;
            }
            return info;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free.
        }
    }

    /**
     * Hands a file task's result to whichever listener the task was built with. A file has no
     * stream status, so MetadataTaskCallbacks get StreamMetadata.empty().
     */
    void reportTrackInfo(TrackInfo info) {
        if (listener != null) {
            listener.onComplete();
        }
        if (callbacks != null) {
            callbacks.onMetadataRetrieved(StreamMetadata.empty());
        }
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(info);
        }
    }
}
