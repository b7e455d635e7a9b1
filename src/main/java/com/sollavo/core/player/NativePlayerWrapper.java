package com.sollavo.core.player;

import android.content.Context;

/**
 * The base of a back end on the platform's own media player, which pauses while the connection is
 * gone and picks up again when it returns. The service plays through ExoPlayer and Cast, so it
 * creates none.
 */
public abstract class NativePlayerWrapper extends PlayerWrapper {

    public NativePlayerWrapper(Context context) {
        super(context);
    }

    /** The connection is back: the wrapper no longer holds playback for it. */
    public void internetGain() {
        connectionBack();
    }
}
