/*
 * Wraps HttpURLConnection for file downloads: openConnection sets timeouts and optional headers,
 * hasContentType lets a caller reject an answer by its MIME type, and download streams the body to
 * a file in 8 KB chunks while a ProgressListener counts the bytes and may stop the copy. Every
 * download call disconnects the connection it is given, whether it ends, fails or is stopped.
 */
package con.tube.video.download.play.download.mp.down;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers of FileDownloader: open a connection, check the answer's content type, and copy the
 * body into a file.
 */
public class HttpDownloader {

    /** Told of every chunk written; onProgress returning true stops the download. */
    public interface ProgressListener {
        boolean onProgress(long progressBytes);

        void addDownloadedBytes(long downloaded);
    }

    /** A GET connection to url with the given Accept and User-Agent headers (null for none); never null. */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // Only creates the connection; no request goes out until a caller asks for the response or
        // its body.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** Whether the answer's content type, without its parameters, is one of mimeTypes (any case). */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Drops parameters such as a charset, so "audio/mpeg; charset=UTF-8" compares as
        // "audio/mpeg".
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the answer's body into file. When the listener stops it, the part written is deleted.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            // stopped is tested before read, so no further byte is read once the listener has
            // asked to stop.
            while (!stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                // addDownloadedBytes gets each chunk's size and onProgress the running total:
                // chunks of 8192 and 1000 bytes give 8192, then 9192.
                listener.addDownloadedBytes(n);
                stopped = listener.onProgress(total);
            }
        } finally {
            connection.disconnect();
        }
        // Runs after try-with-resources has closed the output stream and the finally block has
        // disconnected, so the file is no longer open when it is deleted.
        if (stopped) {
            file.delete();
        }
    }
}
