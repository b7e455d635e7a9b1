/*
 * Listeners are kept per notification key in insertion-ordered sets, so a listener registered
 * twice for a key is held once and removed by a single unregister. notifyFetched and notifyFailed
 * copy the key's set under the lock, then post one callback per listener to the main looper.
 * Subclasses may therefore notify from any thread, and listeners run later, after the notifying
 * call has returned.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A store of models that tells its listeners, by notification key and on the main thread, when a
 * model arrives or fails to.
 */
public abstract class DataStore {

    public interface ModelsListener {
        void onModelFetched(String key, Object model);

        void onModelFetchFailed(String key, Throwable error);
    }

    /**
     * A key's set stays in the map once created, even after unregistering empties it.
     */
    private final Map<String, Set<ModelsListener>> listeners = new HashMap<>();

    public synchronized void registerListener(ModelsListener listener, String key) {
        Set<ModelsListener> keyListeners = listeners.get(key);
        if (keyListeners == null) {
            keyListeners = new LinkedHashSet<>();
            listeners.put(key, keyListeners);
        }
        keyListeners.add(listener);
    }

    public synchronized void unregisterListener(ModelsListener listener, String key) {
        Set<ModelsListener> keyListeners = listeners.get(key);
        if (keyListeners != null) {
            keyListeners.remove(listener);
        }
    }

    public void registerListeners(ModelsListener listener, String... keys) {
        for (String key : keys) {
            registerListener(listener, key);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... keys) {
        for (String key : keys) {
            unregisterListener(listener, key);
        }
    }

    /**
     * The listeners are fixed when the copy is taken, so one unregistered after this point still
     * gets the callback already posted.
     */
    protected void notifyFetched(String key, Object model) {
        for (ModelsListener listener : listenersOf(key)) {
            post(() -> listener.onModelFetched(key, model));
        }
    }

    protected void notifyFailed(String key, Throwable error) {
        for (ModelsListener listener : listenersOf(key)) {
            post(() -> listener.onModelFetchFailed(key, error));
        }
    }

    /**
     * The copy lets listeners register or unregister inside a callback and keeps posting outside
     * the lock; a key never registered gives an empty list.
     */
    private synchronized List<ModelsListener> listenersOf(String key) {
        Set<ModelsListener> keyListeners = listeners.get(key);
        return keyListeners != null ? new ArrayList<>(keyListeners) : new ArrayList<>();
    }

    /**
     * A new Handler per post, all on the main looper, so callbacks run in the order they were
     * posted.
     */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
