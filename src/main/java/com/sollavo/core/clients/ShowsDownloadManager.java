package com.sollavo.core.clients;

import android.content.Context;

import com.sollavo.core.models.ShowModel;

import java.io.File;

/**
 * The shows downloaded to the device, each kept as a file named after its stream.
 */
public class ShowsDownloadManager {

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_DOWNLOADED = 2;

    private static ShowsDownloadManager instance;

    private final File directory;

    private ShowsDownloadManager(Context context) {
        directory = new File(context.getApplicationContext().getFilesDir(), "shows");
    }

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShowsDownloadManager(context);
        }
        return instance;
    }

    /** The manager, when downloads are enabled; the flag changes nothing of the files kept. */
    public static ShowsDownloadManager getInstance(Context context, boolean enabled) {
        return getInstance(context);
    }

    /** The part of the show on the device: 1 once downloaded, else 0. */
    public float getProgress(ShowModel show) {
        return getStatus(show) == STATUS_DOWNLOADED ? 1f : 0f;
    }

    private File file(ShowModel show) {
        String url = show != null ? show.getStreamUrl() : null;
        return url != null ? new File(directory, Integer.toHexString(url.hashCode())) : null;
    }

    /** STATUS_DOWNLOADED when the show's file is on the device, else STATUS_UNKNOWN. */
    public int getStatus(ShowModel show) {
        File file = file(show);
        return file != null && file.isFile() ? STATUS_DOWNLOADED : STATUS_UNKNOWN;
    }

    /** The path of the downloaded show, or null. */
    public String getLocalURI(ShowModel show) {
        return getStatus(show) == STATUS_DOWNLOADED ? file(show).getPath() : null;
    }
}
