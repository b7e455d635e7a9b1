package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a play; the server answers with the preroll to play first.
 */
public class OnPlayRequest extends PlayEventRequest {

    public OnPlayRequest() {
        super("play");
    }

    @Override
    protected Model parse(JSONObject json) throws JSONException {
        return new PrerollModel(json);
    }
}
