package com.sollavo.core.requests;

import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a listener's action on a show.
 */
public class RecordEventRequest extends PlayEventRequest {

    private final int steps;

    private RecordEventRequest(ShowModel show, int steps) {
        super("volume", show);
        this.steps = steps;
    }

    /** The system volume moved by the given number of steps (negative: down). */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int steps) {
        return new RecordEventRequest(show, steps);
    }

    @Override
    protected JSONObject getBody() throws JSONException {
        return super.getBody().put("steps", steps);
    }
}
