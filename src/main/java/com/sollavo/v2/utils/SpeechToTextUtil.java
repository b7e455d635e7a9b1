package com.sollavo.v2.utils;

/**
 * The listener's voice commands.
 */
public class SpeechToTextUtil {

    private static SpeechToTextUtil instance;

    private boolean stopCommandCalled;

    public static synchronized SpeechToTextUtil getInstance() {
        if (instance == null) {
            instance = new SpeechToTextUtil();
        }
        return instance;
    }

    /** True after the listener said stop, until cleared. */
    public synchronized boolean isStopCommandCalled() {
        return stopCommandCalled;
    }

    public synchronized void clearStopCommand() {
        stopCommandCalled = false;
    }
}
