/*
 * Sends one HTTP call to the server address plus a path and query parameters. Subclasses pick the
 * method through getBody (a body means POST, null means GET) and turn a successful JSON answer
 * into a model through parse. The URL is built in send, so query calls must come first. The answer
 * arrives on an OkHttp thread, and deliver moves the outcome to the main thread.
 */
package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A request to the station server. A GET unless it has a body; a successful answer is parsed into
 * a model, and the handler hears of the outcome on the main thread.
 */
public abstract class ModelRequest {

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model response);

        void onFailure(ModelRequest request, Throwable error, String message);
    }

    /**
     * One client for every request, so all of them share its connection pool and dispatcher.
     */
    static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Kept as a builder so query can keep adding parameters; each send builds the URL from what
     * the builder holds at that moment.
     */
    private final HttpUrl.Builder url;
    private ResponseHandler handler;

    protected ModelRequest(String path) {
        // addPathSegments splits on slashes, so "events/play" adds two segments.
        url = serverUrl().newBuilder().addPathSegments(path);
    }

    /** The station server's address, a setting of the app. */
    static HttpUrl serverUrl() {
        // HttpUrl.get throws IllegalArgumentException when the setting is not an http or https
        // URL.
        return HttpUrl.get(SollavoApplication.getAppContext().getString(R.string.server_url));
    }

    protected ModelRequest query(String name, String value) {
        // A null value adds nothing, so optional parameters can be chained without checks.
        if (value != null) {
            url.addQueryParameter(name, value);
        }
        return this;
    }

    public void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    public void send() {
        send(handler);
    }

    public void send(final ResponseHandler handler) {
        // The body is built on the caller's thread. A JSONException from getBody therefore leaves
        // send as an IllegalStateException, and the handler never hears of it.
        RequestBody body = body();
        Request.Builder request = new Request.Builder().url(url.build());
        if (body != null) {
            request.post(body);
        }
        CLIENT.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(handler, null, e, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the body frees the connection; a missing body reads as empty text.
                try (ResponseBody responseBody = response.body()) {
                    String text = responseBody != null ? responseBody.string() : "";
                    if (response.isSuccessful()) {
                        // An empty successful answer parses as {} rather than failing. A null
                        // model from parse still counts as success.
                        deliver(handler, parse(text.isEmpty() ? new JSONObject() : new JSONObject(text)), null, null);
                    } else {
                        // Any non-2xx code fails with an error such as "HTTP 404", with the raw
                        // answer text as the message.
                        deliver(handler, null, new IOException("HTTP " + response.code()), text);
                    }
                } catch (IOException | JSONException e) {
                    deliver(handler, null, e, e.getMessage());
                }
            }
        });
    }

    /** The JSON body of a POST, or null for a GET. */
    protected JSONObject getBody() throws JSONException {
        return null;
    }

    /** The model the answer stands for, or null when the answer carries none. */
    protected Model parse(JSONObject json) throws JSONException {
        return null;
    }

    private RequestBody body() {
        try {
            JSONObject body = getBody();
            return body != null ? RequestBody.create(JSON, body.toString()) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void deliver(final ResponseHandler handler, final Model model, final Throwable error, final String message) {
        // Without a handler the outcome is dropped.
        if (handler == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) {
                handler.onSuccess(this, model);
            } else {
                handler.onFailure(this, error, message);
            }
        });
    }
}
