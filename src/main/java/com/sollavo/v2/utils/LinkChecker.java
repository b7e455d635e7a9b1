package com.sollavo.v2.utils;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes a stream's address over HTTP on its own thread and tells, on the main thread, whether it
 * answers with success.
 */
public class LinkChecker {

    public interface ResponseListener {
        void valid();

        void invalid();
    }

    private final String url;
    private final ResponseListener listener;

    public LinkChecker(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void execute() {
        new Thread(() -> {
            boolean valid = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                valid = connection.getResponseCode() < 400;
                connection.disconnect();
            } catch (Exception e) {
                // unreachable or not a URL: invalid
            }
            boolean answer = valid;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (answer) {
                    listener.valid();
                } else {
                    listener.invalid();
                }
            });
        }).start();
    }
}
