/*
 * Reads track tags from an asset descriptor in doInBackground and passes the TrackInfo, or null
 * when the data can't be read, to the callback in onPostExecute.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the caller with getAssets().openFd, and closes it.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of a larger file, so the start offset and length are needed; the
            // bare descriptor would read from the start of the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws a RuntimeException on unreadable data; the callback then
            // receives null instead of the error.
            return null;
        } finally {
            try {
                // Both run on success and on failure, so the caller must not use afd after handing
                // it over.
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
