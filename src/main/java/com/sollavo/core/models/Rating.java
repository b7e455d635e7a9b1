package com.sollavo.core.models;

/**
 * A user's rating of a show or song.
 */
public enum Rating {
    IDLE, LIKE, DISLIKE, UNLIKE, UNDISLIKE
}
