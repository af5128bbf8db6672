package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that asynchronously downloads a file.
 */
public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String downloadUri;
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file and returns a reference to the local file, if successful, or null otherwise.
     *
     * @param fromUri     The source address of the file.
     * @param toPath      The destination path or filename of the file on the local device.
     * @param request     The intent the downloadFile service was called with.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent request) {
        File localFile = null;

        if (fromUri != null && toPath != null) {
            File dest = new File(toPath);

            if (dest.isDirectory()) {
                // The destination is a directory, so the file name is derived from the URI and the
                // file is placed inside it.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
                dest = new File(dest, filename);
            }
            // An existing file is returned without downloading, so the caller still broadcasts
            // DOWNLOADED but no DOWNLOADING is sent.
            if (!overwrite && dest.exists()) {
                return dest;
            }

            // Get the system wifi service
            Context context = getApplicationContext();
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Keep the wifi radio awake while downloading
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "AppKit-FileDownloader");

            try {
                if (wifiLock != null) {
                    // A single release() frees the lock regardless of how often it was acquired
                    wifiLock.setReferenceCounted(false);

                    // Acquire the lock
                    try {
                        // If the lock cannot be taken, the download proceeds without it.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String downloadedIconUri = dest.getAbsolutePath();
                // Broadcast that the download is starting
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (request != null) {
                    // Copying the request's extras lets receivers match the broadcast to their
                    // request; FROM_URI and TO_PATH are put afterwards so they override any values
                    // the request carried.
                    broadcast.putExtras(request.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH", downloadedIconUri);
                broadcastManager.sendBroadcast(broadcast);

                // Download the file, broadcasting progress updates along the way
                progressListener = new DownloadProgressListener(fromUri, new Intent(request));
                // The listener is kept in a field so onStartCommand and onDestroy can flag it
                // while this call blocks.
                DownloadManager.download(fromUri, dest, acceptHeader, unacceptableMimeTypes,
                        progressListener);
                // Only reached when the download returns without an IOException; on failure an
                // ERROR broadcast is sent and null is returned.
                localFile = dest;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), request);
            } finally {
                // Release the lock if held
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }

        }

        return localFile;
    }

    private void broadcastCancelled(String fromUri, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);

        // Broadcast that the download has been cancelled
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE", errorMessage);

        // Broadcast that the download has failed
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before onStartCommand, which may broadcast a cancel
        // before any download starts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a download still running on the worker thread stop at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and carry no download
        if ("com.mivorio.dev763908.app1073451.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in volatile fields so the main-thread cancel handler can match incoming cancel
        // requests against the download in progress.
        downloadUri = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev763908.app1073451.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.mivorio.dev763908.app1073451.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra, an existing destination file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.OVERWRITE", true);
        if (downloadUri != null && toPath != null) {
            File localFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result so a download stopped by cancellation is reported as
            // cancelled even if a file was returned.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else if (localFile != null) {
                // Broadcast that the file has been downloaded
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", downloadUri);
                broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH", localFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Sent when the URI or destination is missing; FROM_URI may then be null.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this start command is to cancel an existing start
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while onHandleIntent runs the download on a worker
            // thread, so a cancel takes effect at once instead of waiting in the queue behind the
            // download it targets. The intent still reaches super below, which queues it, hence
            // the early return in onHandleIntent.
            if (action != null && action.equals("com.mivorio.dev763908.app1073451.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev763908.app1073451.extra.TIMESTAMP", 0);
                boolean timestampOk = timstampOk(timestamp);
                // A null URI cancels whatever download is current; an empty URI, or one that
                // differs from the current download, cancels nothing.
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (uri.equals(downloadUri)) {
                            if (timestampOk) {
                                cancelled = true;
                                if (progressListener != null) {
                                    progressListener.cancelled = true;
                                }
                                broadcastCancelled(downloadUri, intent);
                                stopSelf();
                            }
                        }
                    }
                } else {
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns whether a cancel request is recent enough to apply. A timestamp of 0 on either side
     * means unknown and always passes; otherwise a cancel stamped 900 against a download started
     * at 1000 is ignored, while 1000 or later is accepted.
     */
    private boolean timstampOk(long timestamp) {
        if (timestamp != 0 && this.timestamp != 0) {

            // If the timstamp of the cancel is before the start request or the timstamp
            // of the latest request, then this cancel is out of date
            return timestamp >= this.timestamp;
        }

        return true;
    }

    /**
     * A DownloadListener that broadcasts progress updates.
     */
    final class DownloadProgressListener implements DownloadManager.DownloadListener {

        boolean cancelled;
        private Intent requestIntent;
        private String fromUri;
        private long totalBytes;

        /**
         * Create a new DownloadProgressListener.
         *
         * @param fromUri       This uri of this download. This string is sent with each broadcast to
         *                      disambiguate multiple concurrent
         *                      downloads.
         * @param requestIntent The intent from which the original download was requested.
         */
        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * Number of bytes between progress updates: 5% of the total, but at least 2 MB.
         */
        @Override
        public final int getProgressUpdateInterval() {
            // Stays at 2 MB while the total is 0 or below 40 MB; for a 100 MB total (104857600
            // bytes) the interval is 5242880 bytes. A scaled value beyond the int range is clamped
            // to Integer.MAX_VALUE by the cast.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Broadcasts progress updates.
         *
         * @param totalDownloaded The total number of bytes downloaded so far.
         *
         * @return true if the process has been cancelled. False otherwise.
         */
        @Override
        public final boolean onProgress(long totalDownloaded) {

            // Once cancelled, no further progress is broadcast, and the returned flag tells the
            // download loop to stop.
            if (!cancelled) {
                String fromUri = this.fromUri;

                long max = totalBytes;
                Intent download = requestIntent;

                // Broadcast the download progress
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (download != null) {
                    broadcast.putExtras(download.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.PROGRESS_BYTES", totalDownloaded);
                broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.TOTAL_BYTES", max);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
