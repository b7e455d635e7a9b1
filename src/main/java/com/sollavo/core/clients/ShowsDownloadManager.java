/*
 * Each show is identified by the hash of its stream URL: identifier gives it as a long, and file
 * names the stored file by its hex form in the shows folder of the app's files directory. download
 * runs one background thread per identifier, writes to a .part file and renames it on completion,
 * reporting through update. Status is taken, in order, from the file on disk, a running thread in
 * downloads, or a leftover entry in progress, which without the file means failure. All map access
 * is under the instance lock, and broadcasts are addressed to the app's own package.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;

import com.sollavo.core.models.ShowModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The shows downloaded to the device, each kept as a file named after its stream.
 */
public class ShowsDownloadManager {

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_FAILURE = 3;

    /** Broadcast of a download's status, with ID_KEY, STATUS_KEY, PROGRESS_KEY and "MESSAGE_KEY" on failure. */
    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";

    private static ShowsDownloadManager instance;

    private final File directory;
    private final Context context;
    /** Progress (0 to 1) of the downloads under way and failed, by identifier. */
    private final Map<Long, Float> progress = new HashMap<>();
    /**
     * Threads of downloads under way, by identifier; an entry leaves when the thread reports a
     * final status or when remove cancels it.
     */
    private final Map<Long, Thread> downloads = new HashMap<>();

    private ShowsDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        directory = new File(context.getApplicationContext().getFilesDir(), "shows");
    }

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShowsDownloadManager(context);
        }
        return instance;
    }

    /**
     * The flag is ignored; this returns the same instance as the one-argument call.
     */
    public static ShowsDownloadManager getInstance(Context context, boolean downloadsEnabled) {
        return getInstance(context);
    }

    /**
     * A null show or stream URL gives 0; shows whose stream URLs hash alike share an identifier
     * and a file.
     */
    public long identifier(ShowModel show) {
        String url = show != null ? show.getStreamUrl() : null;
        return url != null ? url.hashCode() : 0;
    }

    public void register() {
    }

    public void release() {
    }

    public synchronized float getProgress(ShowModel show) {
        Float value = progress.get(identifier(show));
        return value != null ? value : 0;
    }

    /** Downloads the show's file from its download URL in the background, broadcasting its status. */
    public synchronized void download(ShowModel show) {
        long id = identifier(show);
        // No second thread starts for an identifier already downloading or a file already on disk,
        // and a show without a download URL is ignored. The file is named by the stream URL, while
        // the data comes from the download URL.
        if (show == null || show.getDownloadURL() == null || downloads.containsKey(id) || getStatus(show) == STATUS_DOWNLOADED) {
            return;
        }
        File target = file(show);
        // Writing to a .part file keeps getStatus from treating a partly written file as
        // downloaded; only the rename makes it count.
        File part = new File(directory, target.getName() + ".part");
        Thread thread = new Thread(() -> {
            try {
                directory.mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(show.getDownloadURL()).openConnection();
                long length = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    // read returns -1 at end of stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Interruption comes from remove and is checked once per chunk, so a
                        // cancel takes effect after the next read returns.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress is bytes done over the content length; 3 MB of 12 MB gives
                        // 0.25. With an unknown length (-1) it stays 0 until the final update.
                        update(id, STATUS_DOWNLOADING, length > 0 ? (float) done / length : 0, null);
                    }
                }
                if (!part.renameTo(target)) {
                    throw new java.io.IOException("cannot keep " + target);
                }
                update(id, STATUS_DOWNLOADED, 1, null);
            } catch (InterruptedException e) {
                part.delete();
            } catch (Exception e) {
                part.delete();
                // String.valueOf turns a null message into the text "null".
                update(id, STATUS_FAILURE, 0, String.valueOf(e.getMessage()));
            }
        });
        // Both entries go in before start, while the lock is still held, so the thread's first
        // update finds its identifier in downloads.
        downloads.put(id, thread);
        progress.put(id, 0f);
        thread.start();
    }

    /** Cancels the show's download, or deletes its file. */
    public synchronized void remove(ShowModel show) {
        // Covers both a running download and a stored file: interrupts the thread, drops the
        // progress entry (clearing a failed status) and deletes the file, then always broadcasts
        // STATUS_UNKNOWN.
        long id = identifier(show);
        Thread thread = downloads.remove(id);
        if (thread != null) {
            thread.interrupt();
        }
        progress.remove(id);
        File file = file(show);
        if (file != null) {
            file.delete();
        }
        context.sendBroadcast(new Intent(DOWNLOAD_STATUS_CHANGED).setPackage(context.getPackageName())
                .putExtra(ID_KEY, id).putExtra(STATUS_KEY, STATUS_UNKNOWN));
    }

    private void update(long id, int status, float value, String message) {
        synchronized (this) {
            // A progress update arriving after remove took the thread's entry out of downloads is
            // dropped without a broadcast.
            if (status == STATUS_DOWNLOADING && !downloads.containsKey(id)) {
                return;
            }
            // A final status ends the thread's entry, while progress stays: 1 after success, 0
            // after failure, which getStatus then reads as STATUS_FAILURE.
            if (status != STATUS_DOWNLOADING) {
                downloads.remove(id);
            }
            progress.put(id, value);
        }
        // Sent outside the lock, with the package set so only this app's receivers get it.
        context.sendBroadcast(new Intent(DOWNLOAD_STATUS_CHANGED).setPackage(context.getPackageName())
                .putExtra(ID_KEY, id).putExtra(STATUS_KEY, status).putExtra(PROGRESS_KEY, value)
                .putExtra("MESSAGE_KEY", message));
    }

    private File file(ShowModel show) {
        String url = show != null ? show.getStreamUrl() : null;
        return url != null ? new File(directory, Integer.toHexString(url.hashCode())) : null;
    }

    /** STATUS_DOWNLOADED when the show's file is on the device, else the download's status. */
    public synchronized int getStatus(ShowModel show) {
        File file = file(show);
        if (file != null && file.isFile()) {
            return STATUS_DOWNLOADED;
        }
        long id = identifier(show);
        // A thread still in downloads means downloading; a progress entry without a thread or file
        // means the last download failed.
        return downloads.containsKey(id) ? STATUS_DOWNLOADING : progress.containsKey(id) ? STATUS_FAILURE : STATUS_UNKNOWN;
    }

    /** The path of the downloaded show, or null. */
    public String getLocalURI(ShowModel show) {
        return getStatus(show) == STATUS_DOWNLOADED ? file(show).getPath() : null;
    }
}
