/*
 * Deletes the given paths on a background thread through AsyncTask, folds every delete result into
 * one flag, and onPostExecute hands that flag to the callback on the main thread.
 */
package con.tube.video.download.play.download.mp.down;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failed one; with no paths at
            // all the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // AsyncTask skips onPostExecute for a cancelled task, so the callback is then never told.
        callback.onDeleted(deleted);
    }
}
