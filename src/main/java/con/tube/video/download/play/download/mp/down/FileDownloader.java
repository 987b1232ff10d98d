/*
 * Downloads one URL per queued intent to a local file on the IntentService worker thread,
 * reporting each stage by broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the extras and calls downloadFile, which resolves the
 * destination, holds a wifi lock and streams through HttpDownloader with a fresh
 * DownloadProgressListener. Cancellation crosses threads: onStartCommand and onDestroy run on the
 * main thread and set the volatile flags, the listener returns its flag to HttpDownloader on each
 * progress call, and onHandleIntent checks the service flag once the download returns.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Responsible for downloading files from a URL to a local file.
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile; reset at the start of each queued download.
     */
    private volatile boolean cancelled;
    /**
     * URL of the download most recently started; onStartCommand compares a cancel's URL against
     * it, and it keeps that value after the download ends.
     */
    private volatile String currentUrl;
    /**
     * Replaced for each download, so a cancel flag set on an earlier listener never carries over.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, the existing file when overwrite is false, or null for null
     * arguments or an IOException, which is also reported by an ERROR broadcast.
     */
    private File downloadFile(final String fromUri, final String toPath,
                              final String acceptHeader, final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite) {

        if (fromUri == null || toPath == null) {
            return null;
        }
        File dest = new File(toPath);
        // When toPath is a directory the filename comes from the URL, so a URL whose path ends in
        // song.mp3 saves to toPath/song.mp3.
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is not an IOException, so it leaves onHandleIntent uncaught rather than
                // becoming an ERROR broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, filename);
        }

        // An existing file is returned before any network work or DOWNLOADING broadcast, and
        // onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && dest.exists()) {
            return dest;
        }

        final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            try {
                // Hold a wifi lock for the duration of the download.
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock whatever acquire did.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String toUri = dest.getAbsolutePath();
                // Broadcast download started.
                Intent output = new Intent();
                output.setAction("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.DOWNLOADING");
                // A receiver sees this only if its filter lists CATEGORY_DEFAULT, since every
                // category on an intent must appear in the matching filter.
                output.addCategory(Intent.CATEGORY_DEFAULT);
                output.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", fromUri);
                output.putExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH", toUri);
                sendBroadcast(output);

                progressListener = new DownloadProgressListener(fromUri);
                // Read once so this download keeps using its own listener.
                DownloadProgressListener listener = progressListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null
                            && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        // FileNotFoundException is an IOException, so the catch below turns this
                        // into an ERROR broadcast with the message Unacceptable content-type. and
                        // a null result.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.download(connection, dest, listener);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage());
                return null;
            }
        } finally {
            // Each exit from the try, normal or by exception, releases a held lock here.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return dest;
    }

    private void sendCancelledBroadcast(final String fromUri) {
        Intent intent = new Intent();
        intent.setAction("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(final String fromUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", fromUri);
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running while the service is destroyed see the
        // cancel through its listener.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time; overwrite defaults to
        // true when the extra is absent. A CANCEL was handled in onStartCommand and is not a download.
        if ("con.tube.video.download.play.download.mp.down.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel reaches only the download it was aimed at; the next queued one starts afresh.
        cancelled = false;
        currentUrl = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI");
        final String dest = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("con.tube.video.download.play.download.mp.down.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("con.tube.video.download.play.download.mp.down.extra.OVERWRITE", true);

        if (currentUrl != null && dest != null) {
            File outputFile = downloadFile(currentUrl, dest, acceptHeader, unacceptableMimeTypes, overwrite);
            // Checked first, so a cancelled download reports CANCELLED even if a file came back;
            // if it also hit an IOException, ERROR was already sent and CANCELLED follows.
            if (cancelled) {
                sendCancelledBroadcast(currentUrl);
            } else if (outputFile != null) {
                final boolean autoplay = intent.getBooleanExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false);
                final String fromUri = currentUrl;
                final String toUri = outputFile.getAbsolutePath();
                Intent output = new Intent();
                output.setAction("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.DOWNLOADED");
                output.addCategory(Intent.CATEGORY_DEFAULT);
                output.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", fromUri);
                output.putExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH", toUri);
                output.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", autoplay);
                sendBroadcast(output);
                // Broadcast download complete.
            }
        } else {
            sendErrorBroadcast(currentUrl, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before queued work, so it can
        // stop the download in progress. The downloads queued behind it still run, and the worker
        // reports the cancelled one when it ends.
        if (intent != null && "con.tube.video.download.play.download.mp.down.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String uri = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI");
            // && binds tighter than ||: a null URL cancels whatever is running, a non-empty URL
            // cancels only when it equals currentUrl, and an empty string cancels nothing; with
            // currentUrl a, a cancel for b changes no flag.
            if (uri == null || uri.length() > 0 && uri.equals(currentUrl)) {
                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    // A progress listener that fires broadcasts to notify listeners of progress. Also halts
    // the download by returning the cancelled flag.
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        /**
         * Set from the main thread by cancel requests and onDestroy, read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Running sum of every value passed to addDownloadedBytes, sent as TOTAL_BYTES; two calls
         * with 4096 give 8192.
         */
        private long downloadedBytes;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * No PROGRESS broadcast once cancelled; the returned flag, true meaning cancelled, goes
         * back to HttpDownloader on every call.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", fromUri);
                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TOTAL_BYTES", downloadedBytes);
                FileDownloader.this.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void addDownloadedBytes(long downloaded) {
            downloadedBytes += downloaded;
        }

    }
}
