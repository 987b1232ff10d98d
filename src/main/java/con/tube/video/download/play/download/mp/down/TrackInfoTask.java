package con.tube.video.download.play.download.mp.down;

import android.os.AsyncTask;

/**
 * The base of the track-info loaders: the screens keep the running loader in one field of this type and
 * cancel it when the progress dialog is cancelled or the screen is destroyed. A cancelled loader calls
 * back nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
