package com.sollavo.v2.auto.utils;

import android.os.Bundle;

/**
 * Android Auto's extras of the media session.
 */
public class CarHelper {

    private static final String SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    /** Keeps the car's player slots for the queue and the skip buttons even while they are unused. */
    public static void setSlotReservationFlags(Bundle extras, boolean reserveQueue, boolean reserveSkipToNext,
                                               boolean reserveSkipToPrevious) {
        extras.putBoolean(SLOT_RESERVATION_QUEUE, reserveQueue);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNext);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevious);
    }
}
