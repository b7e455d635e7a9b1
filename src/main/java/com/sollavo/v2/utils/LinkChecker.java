package com.sollavo.v2.utils;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether a stream URL answers, and tells the listener on the main thread.
 */
public class LinkChecker {

    public interface ResponseListener {
        void invalid();

        void valid();
    }

    private final String url;
    private final ResponseListener listener;

    public LinkChecker(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void execute() {
        new Thread(() -> {
            boolean valid;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                valid = connection.getResponseCode() < 400;
                connection.disconnect();
            } catch (Exception e) {
                valid = false;
            }
            boolean result = valid;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result) {
                    listener.valid();
                } else {
                    listener.invalid();
                }
            });
        }).start();
    }
}
