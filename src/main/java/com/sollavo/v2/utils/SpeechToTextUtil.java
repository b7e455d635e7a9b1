package com.sollavo.v2.utils;

import java.util.Locale;

/**
 * The listener's voice commands.
 */
public class SpeechToTextUtil {

    /**
     * What the listener can say; each command answers to the words of its name, OPEN_PAGE to
     * "open" followed by a page's name.
     */
    public enum Command {
        LIVE, STOP, ON_DEMAND, OPEN_PAGE, NEXT, PREVIOUS, CLOSE_PAGE, RESUME;

        private String words() {
            return this == OPEN_PAGE ? "open" : name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }
    }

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

    /**
     * The command that the spoken text names (the longest match wins), or null. A stop is
     * remembered.
     */
    public synchronized Command recognize(String text) {
        String spoken = text == null ? "" : text.toLowerCase(Locale.ROOT);
        Command found = null;
        for (Command command : Command.values()) {
            if (spoken.contains(command.words()) && (found == null || command.words().length() > found.words().length())) {
                found = command;
            }
        }
        if (found == Command.STOP) {
            stopCommandCalled = true;
        }
        return found;
    }
}
