package com.mivorio.dev844351.app1016744;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset; execute(uri), where uri is an http(s) URL.
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    public RemoteMetadataTask(MetadataTaskCallbacks callbacks) {
        super(callbacks);
    }

    public RemoteMetadataTask(TrackInfoListener trackInfoListener) {
        super(trackInfoListener);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } catch (RuntimeException e) {
            // Unreachable, or not a readable media file.
            release(retriever);
            return null;
        }
        return readTrackInfo(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        reportTrackInfo(info);
    }
}
