/*
 * In doInBackground, fetches <uri>/7.html, reads at most 8192 characters of the reply and splits
 * the body into the seven comma-separated status fields to fill a StreamMetadata. doInBackground
 * leaves the uri and an error code in fields that onPostExecute reads afterwards. When no metadata
 * results, onError receives that code before onLoaded is called with an empty record.
 */
package com.mivorio.dev763908.app1073451;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page {@code <uri>/7.html}, whose body reads
 * {@code current,status,peak,max,unique,bitrate,songtitle}. Always answers onLoaded (empty on failure);
 * a failure also answers onError with -1 (no status page there), -2 (network) or -3 (bad address).
 */
final class CacheLookupTask extends InfoLoadTask<String, StreamMetadata> {

    private final Downloader.Callback callback;
    private String uri;
    private int code;

    CacheLookupTask(Downloader.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(uri.endsWith("/") ? uri + "7.html" : uri + "/7.html");
            // Covers both http and https; any other scheme, or an empty host, gives code -3 before
            // a connection is opened.
            if (!url.getProtocol().startsWith("http") || url.getHost().length() == 0) {
                code = -3;
                return null;
            }
            connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast servers answer 7.html to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 gives code -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = -1;
                return null;
            }
            char[] buffer = new char[8192];
            int length = 0;
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            // Reads until the buffer is full or read returns no more, so a reply longer than 8192
            // characters is cut off there.
            for (int n; length < buffer.length && (n = reader.read(buffer, length, buffer.length - length)) > 0; ) {
                length += n;
            }
            // Set in advance so that a reply that parse rejects reports -1; after a successful
            // parse the code is not used.
            code = -1;
            return parse(new String(buffer, 0, length));
        } catch (MalformedURLException | IllegalArgumentException e) {
            code = -3;
        } catch (IOException e) {
            code = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static StreamMetadata parse(String html) {
        // The tags are found in a lower-cased copy, so case does not matter, and the fields are
        // cut from the original text.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        // When <body> is missing, start is -1 and the search starts at 0, so the check below is
        // what rejects the page.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,A, B" gives the
        // title "A, B".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Any field that is not an integer after trimming rejects the whole page.
            StreamMetadata metadata = new StreamMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // onError comes before onLoaded, and onLoaded is always called, with
        // StreamMetadata.empty() on failure.
        if (result == null) {
            callback.onError(uri, code);
        }
        callback.onLoaded(result != null ? result : StreamMetadata.empty());
    }
}
