/*
 * Reads a remote track's tags off the main thread with MediaMetadataRetriever and passes the
 * result to the callback on the main thread, or null when the source cannot be opened or read.
 */
package con.tube.video.download.play.download.mp.down;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL.
 */
public class InfoFetcher extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public InfoFetcher(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] is the URL; the empty map adds no request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs in every case, including after setDataSource has failed.
                retriever.release();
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
