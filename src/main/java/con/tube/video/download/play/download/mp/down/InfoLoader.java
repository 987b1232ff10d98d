/*
 * Runs as an AsyncTask: doInBackground fetches the status page, keeps at most MAX_PAGE_BYTES of
 * it, strips its markup and parses the seven fields, recording a failure code in error;
 * onPostExecute then reports that code, if any, before the result. The stream URI and the code are
 * kept in fields because the worker thread sets them and the main thread reads them afterwards.
 */
package con.tube.video.download.play.download.mp.down;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from the SHOUTCAST status page /7.html at the stream's host and
 * port, whose body holds seven comma-separated values: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title (which may itself hold commas).
 */
public class InfoLoader extends TrackInfoTask<String, StreamInfo> {
    /**
     * Told the stream URI and a code when the page is unusable (-1: not a SHOUTCAST status page, -3: an
     * HTTP error, -2: the host could not be read), then, in every run that is not cancelled, the result
     * ({@link StreamInfo#empty()} on failure).
     */
    public interface ResolveListener {
        void onResolved(StreamInfo info);

        void onError(String streamUri, int code);
    }

    private static final int MAX_PAGE_BYTES = 4096;

    private final ResolveListener listener;
    private String streamUri;
    /**
     * 0 until a failure sets it; each failure path sets it once and returns StreamInfo.empty().
     */
    private int error;

    public InfoLoader(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        streamUri = params[0];
        String page;
        HttpURLConnection connection = null;
        try {
            // SHOUTCAST sends the audio stream instead of the page to agents that are not browsers.
            connection = HttpDownloader.openConnection(new URL(new URL(streamUri), "/7.html").toString(), null,
                    "Mozilla/5.0", 10000, 10000);
            // Any status but 200 counts as -3; an IOException from getResponseCode itself ends as
            // -2.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return StreamInfo.empty();
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            // Stops at a full buffer, at end of stream or on cancel, so a page longer than 4096
            // bytes is cut at that size.
            while (length < buffer.length && !isCancelled()
                    && (count = in.read(buffer, length, buffer.length - length)) != -1) {
                length += count;
            }
            page = new String(buffer, 0, length, "UTF-8");
        } catch (IOException e) {
            error = -2;
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Markup is removed before splitting, and the limit of 7 keeps commas in the title:
        // "3,1,10,100,2,128,A, B" gives values[6] = "A, B", which is not trimmed.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length != 7) {
            error = -1;
            return StreamInfo.empty();
        }
        try {
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            error = -1;
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // AsyncTask calls onPostExecute only when the task was not cancelled, so a cancelled run
        // tells the listener nothing.
        if (error != 0) {
            listener.onError(streamUri, error);
        }
        listener.onResolved(info);
    }
}
