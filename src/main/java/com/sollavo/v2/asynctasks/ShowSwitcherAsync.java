/*
 * Picks the show to play after a skip-next or skip-previous command, off the main thread, and
 * hands the result back through OnShowChangedListener. doInBackground asks the listener for the
 * source id and playback position, then reads one of three lists (scheduled shows, podcast posts
 * or liked shows) according to the stored SwitchType. It finds the playing show in that list by
 * stream URL and steps one entry forward or back. The flag shouldPlayFromStart is set in the
 * background step and read in onPostExecute, which reports the new show only when no restart was
 * chosen.
 */
package com.sollavo.v2.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShowSwitcherAsync extends AsyncTask<Void, Void, ShowModel> {
    private final String TAG = ShowSwitcherAsync.class.getSimpleName();
    String action;
    PlayerWrapper.State newState;
    OnShowChangedListener listener;
    RegistrationManager manager;
    /**
     * Written by getNextPlayModel on the background thread and read later in onPostExecute, so it
     * must be set before either list lookup runs.
     */
    private boolean shouldPlayFromStart;

    public ShowSwitcherAsync(RegistrationManager manager, String action, PlayerWrapper.State newState, OnShowChangedListener listener) {
        this.action = action;
        this.newState = newState;
        this.listener = listener;
        this.manager = manager;
    }

    /**
     * Premium items may be played only when a subscription token exists and, where the client is
     * in personalized mode, the user is registered.
     */
    private boolean canListenPremium() {
        return isSubscribed() && isRegistered();
    }

    private ShowModel getNextPlayFavorites(boolean shouldStartFromBegin) {
        return getShow(FavoritesManager.getInstance().getLikedShows(), shouldStartFromBegin);
    }

    private ShowModel getNextPlayModel() {
        String id = listener.onGetSources();
        ShowModel ret = null;
        // A previous-skip with the reported position above 10000 means "restart the current item":
        // both lookups then call onPositionSet(0) and return null instead of moving back.
        shouldPlayFromStart = action.equals(PlaybackService.ACTION_SKIP_TO_PREVIOUS) && listener.onGetPosition() > 10000;
        SwitchType switchType = PreferenceSettings.getInstance().getSwitchType();
        // A null result from any branch is reported to the listener as a media session state
        // change using the state passed to the constructor, including the restart case.
        switch (switchType) {
            case SHOWS:
                Logger.logE(TAG + "Try to get show from type SHOW");
                ret = getNextPlayShow(id, shouldPlayFromStart);
                break;
            case PODCASTS:
                Logger.logE(TAG + "Try to get show from type PODCASTS");
                ret = getNextPlayPost(id, shouldPlayFromStart);
                break;
            case FAVORITES:
                Logger.logE(TAG + "Try to get show from type FAVORITES");
                ret = getNextPlayFavorites(shouldPlayFromStart);
                break;
        }
        if (ret == null) {
            Logger.logE(TAG + "Could not get show from type " + typeToString(switchType));
            listener.onMediaSessionStateChanges(newState);
        }
        return ret;
    }

    /**
     * Loads the podcast posts for the source id and moves from the playing post to its neighbour,
     * passing over premium posts the user may not play. Each post chosen is written to the recent
     * list.
     */
    private ShowModel getNextPlayPost(String id, boolean shouldStartFromBegin) {
        PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, id, false);
        ShowModel nextModel = null;
        if (null != postsModel) {
            List<PostModel> posts = postsModel.getPosts();
            ShowModel currentModel = PlaybackDataStore.getInstance().getPlayedShow();
            int i;
            if (!shouldStartFromBegin) {
                // Leaves i at the index whose stream URL matches the playing show, or -1 when none
                // matches, so the next step lands on index 0. With an empty list i stays 0.
                for (i = 0; i < posts.size(); i++) {
                    PostModel postModel = posts.get(i);
                    ShowModel show = postModel.getShow();
                    if (show != null && currentModel != null
                            && show.getStreamUrl() != null
                            && currentModel.getStreamUrl() != null
                            && show.getStreamUrl().equals(currentModel.getStreamUrl())) {
                        break;
                    } else if (i == posts.size() - 1) {
                        i = -1;
                        break;
                    }
                }
            } else {
                listener.onPositionSet(0);
                return null;
            }
            // Any action other than skip-to-next is handled as skip-to-previous.
            if (action.equals(PlaybackService.ACTION_SKIP_TO_NEXT)) {
                // Example with three posts and the current one at index 1: next checks index 2 and
                // stops there unless it is premium and locked. At index 2, ++i reaches 3 and the
                // loop exits with nextModel still null.
                while (++i < posts.size()) {
                    PostModel postModel = posts.get(i);
                    nextModel = postModel.getShow();
                    if (!nextModel.isPremium() || canListenPremium()) {
                        Logger.logE("SHOWSWITCHER: Selected next show from on demand " + nextModel.getName());
                        PreferenceSettings.getInstance().writePostToRecentList(postModel);
                        break;
                    }
                    Logger.logE("SHOWSWITCHER: Next selected show is premium. Check next");
                }
            } else {
                while (--i >= 0) {
                    PostModel postModel = posts.get(i);
                    nextModel = postModel.getShow();
                    if (nextModel.isPremium() && !canListenPremium()) {
                        Logger.logE("SHOWSWITCHER: Previous selected show is premium. Check previous");
                    } else {
                        Logger.logE("SHOWSWITCHER: Selected previous show from on demand " + nextModel.getName());
                        PreferenceSettings.getInstance().writePostToRecentList(postModel);
                        break;
                    }
                }
            }
        }
        return nextModel;
    }

    /**
     * The shows list is copied before sorting, so the data store's own list keeps its order. It is
     * sorted by start time and reversed when the client features ask for it.
     */
    private ShowModel getNextPlayShow(String id, boolean shouldStartFromBegin) {
        ShowsModel showsModel = SollavoDataStore.getInstance().getShows(false, id);
        if (showsModel != null) {
            ArrayList<ShowModel> list = new ArrayList<>(showsModel.getAllShows());
            sortList(list);
            if (SollavoDataStore.getInstance().getClientFeatures() != null && SollavoDataStore.getInstance().getClientFeatures().isReversed()) {
                Collections.reverse(list);
            }

            return getShow(list, shouldStartFromBegin);
        }
        return null;
    }

    /**
     * Shared by the shows and favorites modes. It returns the neighbour of the playing show by
     * stream URL, with no premium check, or null past either end. An empty or null list returns
     * null before any restart handling.
     */
    private ShowModel getShow(ArrayList<ShowModel> list, boolean shouldStartFromBegin) {
        ShowModel nextModel = null;
        if (null != list && !list.isEmpty()) {
            ShowModel currentModel = PlaybackDataStore.getInstance().getPlayedShow();
            int i = 0;
            if (!shouldStartFromBegin) {
                for (i = 0; i < list.size(); i++) {
                    ShowModel show = list.get(i);
                    if (show != null && currentModel != null
                            && show.getStreamUrl() !=null && currentModel.getStreamUrl() != null
                            && show.getStreamUrl().equals(currentModel.getStreamUrl())) {
                        break;
                    } else if (i == list.size() - 1) {
                        // When the playing show is not in the list, i becomes -1: next then gives
                        // index 0, and previous gives -2, which returns null.
                        i = -1;
                        break;
                    }
                }
            } else {
                listener.onPositionSet(0);
                return null;
            }

            if (action.equals(PlaybackService.ACTION_SKIP_TO_NEXT)) {
                i++;
                if (i >= list.size()) {
                    return null;
                }
                nextModel = list.get(i);
                Logger.logE("INFOLOG: Selected next show from listen again " + nextModel.getName());
            } else {
                i--;
                if (i < 0) {
                    return null;
                }
                nextModel = list.get(i);
            }
        }
        return nextModel;
    }

    private boolean isRegistered() {
        PageFeatureModel features = SollavoDataStore.getInstance().getClientFeatures();
        boolean isPersonalized = features != null && features.isPersonalizedMode();
        // Registration is required only when the client features report personalized mode. With no
        // features loaded, any user counts as registered.
        return !isPersonalized || manager.isRegistered();
    }

    private boolean isSubscribed() {
        String subsToken = PreferenceSettings.getInstance().getSubsToken();
        // A stored token starting with this notice text counts as no subscription.
        return !TextUtils.isEmpty(subsToken) && !subsToken.startsWith("You are not subscribed yet");
    }

    private void sortList(List<ShowModel> shows) {
        if ((shows != null) && (!shows.isEmpty())) {
            Logger.logD(TAG + "sortList(). Start sorting the list");
            // Entries without a start time sort before timed ones. Times are compared as parsed
            // ISO-8601 calendars, and if parsing throws, the raw strings are compared instead.
            Collections.sort(shows, (lhs, rhs) -> {
                String time1 = lhs.getStartTime();
                String time2 = rhs.getStartTime();
                if (time1 == null && time2 == null) {
                    return 0;
                }
                if (time1 == null) {
                    return -1;
                }
                if (time2 == null) {
                    return 1;
                }
                try {
                    return DateHelper.iso8601.getCalendar(time1).compareTo(DateHelper.iso8601.getCalendar(time2));
                } catch (Exception exp) {
                    Logger.logE(TAG + ": comparator failed");
                    return time1.compareTo(time2);
                }
            });
        } else {
            Logger.logD(TAG + "sortList(). List is empty. Cannot continue");
        }
    }

    private String typeToString(SwitchType type) {
        switch (type) {
            case SHOWS:
                return "SHOWS";
            case PODCASTS:
                return "PODCASTS";
            case FAVORITES:
                return "FAVORITES";
            default:
                return "UNKNOWN";
        }
    }

    @Override
    protected ShowModel doInBackground(Void... voids) {
        return getNextPlayModel();
    }

    @Override
    protected void onPostExecute(ShowModel result) {
        super.onPostExecute(result);
        // When a restart was chosen, the listener already received onPositionSet(0), so no show
        // change is sent.
        if (!shouldPlayFromStart) {
            listener.onShowChanged(result);
        }
    }

    public enum SwitchType {
        SHOWS(0), PODCASTS(1), FAVORITES(2);

        int key;

        SwitchType(int keyId) {
            key = keyId;
        }

        /**
         * Keys 0, 1 and 2 map to SHOWS, PODCASTS and FAVORITES. Any other key falls back to SHOWS.
         */
        public static SwitchType fromKey(int key) {
            for (SwitchType type : values()) {
                if (type.getKey() == key) {
                    return type;
                }
            }
            return SHOWS;
        }

        public int getKey() {
            return key;
        }
    }

    public interface OnShowChangedListener {
        /**
         * Receives the chosen show, or null when none was found.
         */
        void onShowChanged(ShowModel nextShow);

        void onPositionSet(int position);

        /**
         * Returns the id used to query shows or podcast posts from the data store.
         */
        String onGetSources();

        /**
         * Current playback position, compared against 10000 to choose between a restart and a
         * previous-skip.
         */
        int onGetPosition();

        void onMediaSessionStateChanges(PlayerWrapper.State state);
    }
}
