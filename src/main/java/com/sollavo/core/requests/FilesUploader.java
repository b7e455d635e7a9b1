package com.sollavo.core.requests;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a file of the user's to the station server: a voice recording for the station, or a
 * problem report's log. The listener hears of the outcome on the upload's own thread, never the
 * main one: the voice recorder waits there before it resets its screen.
 */
public class FilesUploader {

    public enum Type { RECORD, EMAIL_IMAGE, REPORT }

    public interface OnResponseListener {
        void onFailure();

        void onSuccess(Response response);
    }

    private final Type type;
    private final OnResponseListener listener;

    public FilesUploader(Type type, OnResponseListener listener) {
        this.type = type;
        this.listener = listener;
    }

    /** Sends a recorded clip (MP3) with the user's message to the station. */
    public void sendRecord(String recordPath, String message) {
        upload(new File(recordPath), "audio/mpeg", null, message);
    }

    /** Sends the app's log with the user's e-mail and description of the problem. */
    public void sendReport(String logFilePath, String email, String message) {
        upload(new File(logFilePath), "text/plain", email, message);
    }

    private void upload(File file, String contentType, String email, String message) {
        HttpUrl.Builder url = ModelRequest.serverUrl().newBuilder().addPathSegment("uploads")
                .addQueryParameter("type", type.name());
        if (email != null) {
            url.addQueryParameter("email", email);
        }
        if (message != null) {
            url.addQueryParameter("message", message);
        }
        Request request = new Request.Builder().url(url.build())
                .post(RequestBody.create(MediaType.parse(contentType), file)).build();
        ModelRequest.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                deliver(response.isSuccessful() ? response : null);
            }
        });
    }

    private void deliver(Response response) {
        if (response != null) {
            listener.onSuccess(response);
        } else {
            listener.onFailure();
        }
    }
}
