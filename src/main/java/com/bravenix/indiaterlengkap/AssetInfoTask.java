package com.bravenix.indiaterlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens a bundled (asset) file with MediaMetadataRetriever, which reads its tags. A readable file
 * gives {@link ShoutcastInfo#empty()} (a file has no station details), an unreadable one null.
 */
public class AssetInfoTask extends AsyncLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(AsyncLoadCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return ShoutcastInfo.empty();
        } catch (RuntimeException | IOException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
