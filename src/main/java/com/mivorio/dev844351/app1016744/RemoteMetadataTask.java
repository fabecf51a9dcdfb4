package com.mivorio.dev844351.app1016744;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset; execute(uri), where uri is an http(s) URL or a
 * local file path.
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
            String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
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
