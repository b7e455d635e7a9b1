package com.sollavo.core.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a store purchase token of the user's subscription to the station server.
 */
public class SubscribeTokenRequest extends ModelRequest {

    private final String token;
    private final String email;

    public SubscribeTokenRequest(String token, String email) {
        super("subscriptions");
        this.token = token;
        this.email = email;
    }

    @Override
    protected JSONObject getBody() throws JSONException {
        return new JSONObject().put("token", token).put("email", email);
    }
}
