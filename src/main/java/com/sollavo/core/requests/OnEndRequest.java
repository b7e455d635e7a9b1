package com.sollavo.core.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that playback ended: paused, stopped or failed, with the player's reason.
 */
public class OnEndRequest extends PlayEventRequest {

    private final String reason;
    private final boolean isError;

    public OnEndRequest(String reason, boolean isError) {
        super("end");
        this.reason = reason;
        this.isError = isError;
    }

    @Override
    protected JSONObject getBody() throws JSONException {
        return super.getBody().put("reason", reason).put("isError", isError);
    }
}
