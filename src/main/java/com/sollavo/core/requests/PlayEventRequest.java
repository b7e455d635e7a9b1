/*
 * Posts a playback event to events/<event> with the current station id and the show's stream URL
 * and name; subclasses add their own fields to what super.getBody() returns. The one-argument
 * constructor takes the show being played when the request is made.
 */
package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a playback event of the played show to the station server.
 */
abstract class PlayEventRequest extends ModelRequest {

    private final ShowModel show;

    PlayEventRequest(String event, ShowModel show) {
        super("events/" + event);
        this.show = show;
    }

    PlayEventRequest(String event) {
        this(event, PlaybackDataStore.getInstance().getPlayedShow());
    }

    @Override
    protected JSONObject getBody() throws JSONException {
        // With no show, put with a null value leaves those keys out.
        return new JSONObject()
                .put("stationId", SollavoDataStore.getInstance().getCurrentStationId())
                .put("streamUrl", show != null ? show.getStreamUrl() : null)
                .put("showName", show != null ? show.getName() : null);
    }
}
