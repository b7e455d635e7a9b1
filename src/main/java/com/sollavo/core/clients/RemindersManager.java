package com.sollavo.core.clients;

/**
 * The show reminders; screens that wait for the station's schedule listen here.
 */
public class RemindersManager {

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    private static RemindersManager instance;

    private Listener listener;

    public static synchronized RemindersManager getInstance() {
        if (instance == null) {
            instance = new RemindersManager();
        }
        return instance;
    }

    /** The screen told when the schedule is ready, or null for none. */
    public void setOnScheduleReadyListener(Listener listener) {
        this.listener = listener;
    }
}
