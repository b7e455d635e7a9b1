package com.sollavo.core.requests;

import android.net.Uri;

import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a file of the user's to the station server: a voice recording for the station, a
 * problem report's log, or the picture of a user who signs up. The listener hears of the outcome on the upload's own thread, never the
 * main one: the voice recorder waits there before it resets its screen.
 */
public class FilesUploader {

    public enum Type { RECORD, EMAIL_IMAGE, REPORT }

    public interface OnResponseListener {
        void onFailure();

        void onSuccess(Response response);
    }

    /** Hears the uploaded picture's address, or "" when the upload failed. */
    public interface OnUploadedListener {
        void onUploaded(String pictureUrl);
    }

    private final Type type;
    private final OnResponseListener listener;
    private OnUploadedListener uploadedListener;

    public FilesUploader(Type type, OnResponseListener listener) {
        this.type = type;
        this.listener = listener;
    }

    public FilesUploader(Type type, OnUploadedListener uploadedListener) {
        this(type, (OnResponseListener) null);
        this.uploadedListener = uploadedListener;
    }

    /** Sends the picture the user chose, with the user's e-mail. */
    public void sendBitmap(Uri image, String email) throws IOException {
        try (InputStream in = SollavoApplication.getAppContext().getContentResolver().openInputStream(image)) {
            upload(RequestBody.create(MediaType.parse("image/*"), okio.Okio.buffer(okio.Okio.source(in)).readByteArray()), email, null);
        }
    }

    /** Sends a recorded clip (MP3) with the user's message to the station. */
    public void sendRecord(String recordPath, String message) {
        upload(RequestBody.create(MediaType.parse("audio/mpeg"), new File(recordPath)), null, message);
    }

    /** Sends the app's log with the user's e-mail and description of the problem. */
    public void sendReport(String logFilePath, String email, String message) {
        upload(RequestBody.create(MediaType.parse("text/plain"), new File(logFilePath)), email, message);
    }

    private void upload(RequestBody file, String email, String message) {
        HttpUrl.Builder url = ModelRequest.serverUrl().newBuilder().addPathSegment("uploads")
                .addQueryParameter("type", type.name());
        if (email != null) {
            url.addQueryParameter("email", email);
        }
        if (message != null) {
            url.addQueryParameter("message", message);
        }
        Request request = new Request.Builder().url(url.build())
                .post(file).build();
        ModelRequest.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (uploadedListener != null) {
                    try {
                        uploadedListener.onUploaded(response.isSuccessful() ? new JSONObject(body).optString("url") : "");
                    } catch (JSONException e) {
                        uploadedListener.onUploaded("");
                    }
                    return;
                }
                deliver(response.isSuccessful() ? response : null);
            }
        });
    }

    private void deliver(Response response) {
        if (uploadedListener != null) {
            uploadedListener.onUploaded("");
        } else if (response != null) {
            listener.onSuccess(response);
        } else {
            listener.onFailure();
        }
    }
}
