/*
 * Switches the selected radio station for Android Auto, either to a given id or by stepping
 * through the station array. A switch stops any current playback, makes the data store select the
 * new station, and requests its playing songs and current show. The switcher then listens for the
 * current-show notification and calls StationSwitchListener once a ShowModel arrives,
 * unregistering itself afterwards.
 */
package com.sollavo.v2.auto;

import android.text.TextUtils;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

/**
 * Class is used by Android Auto in order to switch between stations available.
 */

public class StationSwitcher implements DataStore.ModelsListener {
    /**
     * Single shared instance. The ModelsListener and the station array are captured only by the
     * first getInstance call, and later arguments are ignored.
     */
    private static StationSwitcher instance;
    private String currentStationId;
    StationSwitchListener listener;
    private int currentStationIndex;
    private StationInfo[] stationsList;
    private boolean shouldAutoStart = false;
    private DataStore.ModelsListener modelsListener;

    private StationSwitcher(DataStore.ModelsListener modelsListener) {
        this.modelsListener = modelsListener;
        stationsList = SollavoDataStore.getInstance().getStationsInfo();
    }

    public static StationSwitcher getInstance(DataStore.ModelsListener modelsListener) {
        if (instance == null) {
            instance  = new StationSwitcher(modelsListener);
        }
        return instance;
    }

    private boolean isPlaying() {
        return (PlaybackService.getInstance() != null
                && PlaybackService.getInstance().isPlaying())
                || PlaybackServiceHelper.isPlaying()
                || PlaybackServiceHelper.isBuffering();
    }

    public int getStationIndex() {
        return currentStationIndex;
    }

    @Override
    public void onModelFetched(String id, Object genericModel) {
        // This expects setOnStationSwitchedListener to have been called before a switch starts.
        // The switcher unregisters after the first show, so it reacts once per switch.
        if (genericModel instanceof ShowModel) {
            listener.onStationSwitchedSuccess();
            try {
                SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onModelFetchFailed(String id, Throwable error) {

    }

    public boolean playSelectedStation(String stationId) {
        currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        // Selecting the station that is already current does nothing except resync the index, and
        // returns false.
        boolean shouldDoSwitch = !TextUtils.equals(currentStationId, stationId);
        Logger.logE("ERROR: Should do switch between stations - " + shouldDoSwitch);
        if (shouldDoSwitch) {
            if (isPlaying()) {
                PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
            }
            SollavoDataStore.getInstance().setCurrentStation(stationId);
            SollavoDataStore.getInstance().getPlayingSongs();
            SollavoDataStore.getInstance().getCurrentShow();
            try {
                // Registration follows the fetch requests issued just above, and the shown code
                // does not unregister the extra ModelsListener.
                SollavoDataStore.getInstance().registerListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
                if (modelsListener != null) {
                    SollavoDataStore.getInstance().registerListeners(modelsListener, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The index is taken back from the data store so that it matches the station now current,
        // whether or not a switch happened.
        setStationIndex(SollavoDataStore.getInstance().getCurrentStationIndex());
        return shouldDoSwitch;
    }

    public void setOnStationSwitchedListener(StationSwitchListener listener) {
        this.listener = listener;
    }

    public void setStationIndex(int index) {
        currentStationIndex = index;
    }

    public void switchToStation(int direction) {

        // The index is clamped, not wrapped. With four stations, +1 from index 3 stays at 3, and
        // -1 from 0 stays at 0. The same id then yields no switch.
        currentStationIndex += direction;
        if (currentStationIndex < 0) {
            currentStationIndex = 0;
        } else if (currentStationIndex >= stationsList.length) {
            currentStationIndex = stationsList.length - 1;
        }
        playSelectedStation(stationsList[currentStationIndex].getId());
    }

    public interface StationSwitchListener {
        void onStationSwitchedSuccess();
    }
}
