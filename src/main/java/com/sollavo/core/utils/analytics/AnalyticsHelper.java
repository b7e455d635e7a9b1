/*
 * Each public method names one user action and passes it, with its details, to event. event writes
 * a single debug line through Logger. Nothing is sent anywhere else and nothing is returned, so
 * callers can report actions without waiting or handling results.
 */
package com.sollavo.core.utils.analytics;

import android.content.Context;

import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.RecordButton;

/**
 * The app's analytics events. They go to the app's log; no analytics service is used.
 */
public class AnalyticsHelper {

    /**
     * Builds "Analytics: <name>" and appends each parameter after a space through its toString,
     * with null printing as "null". For example, reminderStateAction("News", true) logs
     * "Analytics: reminder News true".
     */
    private static void event(String name, Object... params) {
        StringBuilder line = new StringBuilder("Analytics: ").append(name);
        for (Object param : params) {
            line.append(' ').append(param);
        }
        Logger.logD(line.toString());
    }

    public static void fullPlayerActionClick(String action) {
        event("full_player_action", action);
    }

    public static void fullPlayerSpeedChanged(String speed) {
        event("full_player_speed", speed);
    }

    /**
     * Events without details log just the name, as in "Analytics: full_player_bottom_sheet".
     */
    public static void fullPlayerBottomSheetOpened() {
        event("full_player_bottom_sheet");
    }

    public static void reminderStateAction(String showName, boolean added) {
        event("reminder", showName, added);
    }

    public static void subscribeButtonClick() {
        event("subscribe_button_click");
    }

    public static void shareClick() {
        event("share_click");
    }

    public static void filterClick() {
        event("filter_click");
    }

    public static void addToFavoritesClick() {
        event("add_to_favorites_click");
    }

    public static void favoritesEditClick() {
        event("favorites_edit_click");
    }

    public static void favoritesDoneClick() {
        event("favorites_done_click");
    }

    /** A search on the page named. */
    public static void searchClick(String fragmentName) {
        event("search_click", fragmentName);
    }

    public static void chromecastClick(Context context) {
        event("chromecast_click");
    }

    public static void reportStationChanged(String stationName) {
        event("station_changed", stationName);
    }

    /**
     * The position follows the tile type, so a tile at position 3 ends the line with " 3".
     */
    public static void reportOpenHomeTile(TileModel.Type type, int position) {
        event("home_tile_open", type, position);
    }

    public static void reportHomeTileLongPress(TileModel.Type type, int position) {
        event("home_tile_long_press", type, position);
    }

    public static void reportCloseHomeTile() {
        event("home_close");
    }

    /** Car mode's player started, stopped or came to the end. */
    public static void carModeEvent(PlayerWrapper.State state) {
        // The state appears as its toString.
        event("car_mode", state);
    }

    /** The voice recorder's main button, in the state it had when tapped. */
    public static void shoutoutRecordClick(RecordButton.RecordState state) {
        // The logged state is the one the button had before the tap, as its toString.
        event("shoutout_record_click", state);
    }

    public static void shoutoutPlayRevertClick(RecordVoicePresenter.PlayRevertState state) {
        event("shoutout_play_revert_click", state);
    }

    public static void shoutoutEditDoneClick(RecordVoicePresenter.ApplyEditState state) {
        event("shoutout_edit_done_click", state);
    }

    public static void shoutoutSendItemClick() {
        event("shoutout_send_click");
    }
}
