/*
 * Downloads one URL to a file with HttpURLConnection. It requires status 200 and a media type
 * outside the refused set, gives the listener the content length, then copies the body in
 * 8192-byte reads. During the copy it calls onProgress whenever the byte count passes the next
 * threshold, and once more at the end. A true return from onProgress stops the copy and deletes
 * the destination; once the connection is opened, it is disconnected on every path.
 */
package com.mivorio.dev763908.app1073451;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a {@link DownloadListener}.
 */
public class DownloadManager {

    public interface DownloadListener {
        int getProgressUpdateInterval();

        /** @return true to cancel the download */
        boolean onProgress(long totalDownloaded);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri to dest. HTTP errors and refused MIME types throw an IOException; a cancel
     * from the listener stops the download and deletes the partial file.
     */
    public static void download(String fromUri, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lower-cased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg" and the set must hold lower-case entries.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused type " + type + ": " + fromUri);
            }
            // getContentLengthLong gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            long interval = listener.getProgressUpdateInterval();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                // With an interval of 65536 and 8192-byte reads, the first report comes at 65536
                // bytes and the next threshold becomes that total plus 65536; an interval of zero
                // or less reports after every read.
                long nextUpdate = interval;
                int count;
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextUpdate) {
                        nextUpdate = total + interval;
                        cancelled = listener.onProgress(total);
                    }
                }
                // The final report gives the exact total; a true return here still deletes the
                // fully written file.
                if (!cancelled) {
                    cancelled = listener.onProgress(total);
                }
            }
            // The deletion runs after both streams have closed, and a failed delete is ignored.
            if (cancelled) {
                dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
