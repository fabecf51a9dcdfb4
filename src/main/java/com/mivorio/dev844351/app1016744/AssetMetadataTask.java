package com.mivorio.dev844351.app1016744;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track; execute(assetFileDescriptor). The descriptor is closed
 * when the task is done with it.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    public AssetMetadataTask(MetadataTaskCallbacks callbacks) {
        super(callbacks);
    }

    public AssetMetadataTask(TrackInfoListener trackInfoListener) {
        super(trackInfoListener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (RuntimeException e) {
                // Not a readable media file.
                release(retriever);
                return null;
            }
            return readTrackInfo(retriever);
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        reportTrackInfo(info);
    }
}
