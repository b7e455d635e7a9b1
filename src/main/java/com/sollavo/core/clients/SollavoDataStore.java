package com.sollavo.core.clients;

import android.text.TextUtils;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app-wide cache of the station server's models, per station. A getter returns what the
 * cache holds and fetches what it lacks; each fetch ends with a notification under its key.
 */
public class SollavoDataStore extends DataStore {

    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String PAGE_FEATURES_NOTIFICATION = "PAGE_FEATURES_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String FEED_REQUEST_NOTIFICATION = "FEED_REQUEST_NOTIFICATION";
    public static final String SHOWS_NOTIFICATION = "SHOWS_NOTIFICATION";
    public static final String TILE_NOTIFICATION = "TILE_NOTIFICATION";

    private interface Parser {
        Model parse(JSONObject json) throws JSONException;
    }

    private static SollavoDataStore instance;

    private String currentStationId;
    private boolean useDefaultHome;
    private ListStationModel listStation;
    private boolean stationSwitching;
    private boolean ourApp;
    private final Map<String, Object> cache = new HashMap<>();
    private final Set<String> fetching = new HashSet<>();
    private final Map<String, Runnable> lastFetches = new HashMap<>();

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    public synchronized String getCurrentStationId() {
        return currentStationId;
    }

    /** On every switch to a station, what it plays now is fetched afresh. */
    public synchronized void setCurrentStation(String stationId) {
        if (!TextUtils.equals(currentStationId, stationId)) {
            cache.remove(cacheKey(CURRENT_SHOW_NOTIFICATION, stationId));
            cache.remove(cacheKey(PLAYING_SONGS_NOTIFICATION, stationId));
        }
        currentStationId = stationId;
    }

    public StationInfo[] getStationsInfo() {
        List<StationInfo> stations = AppConfigDataStore.getInstance().getStations();
        return stations.toArray(new StationInfo[0]);
    }

    /** The station's index in the station list; an unknown station is the first one. */
    public int getStationIndex(String stationId) {
        StationInfo[] stations = getStationsInfo();
        for (int i = 0; i < stations.length; i++) {
            if (TextUtils.equals(stations[i].getId(), stationId)) {
                return i;
            }
        }
        return 0;
    }

    public int getCurrentStationIndex() {
        return getStationIndex(getCurrentStationId());
    }

    /** The current station among the app's stations, or null when it is none of them. */
    public StationInfo getCurrentStationInfo() {
        for (StationInfo station : getStationsInfo()) {
            if (TextUtils.equals(station.getId(), getCurrentStationId())) {
                return station;
            }
        }
        return null;
    }

    public String getCurrentStationName() {
        StationInfo station = getCurrentStationInfo();
        return station != null ? station.getName() : null;
    }

    /**
     * The features whose pages make the screens: the current station's page features, or in the
     * full radio app the client features with its global pages.
     */
    public PageFeatureModel getFeaturesModel() {
        return AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? getClientFeatures() : getPageFeatures();
    }

    /** Whether the home shows the single default hero, as when the station has no HOME page. */
    public synchronized boolean getUseDefaultHome() {
        return useDefaultHome;
    }

    public synchronized void setUseDefaultHome(boolean useDefaultHome) {
        this.useDefaultHome = useDefaultHome;
    }

    /** The current station as the station lists keep it: the one last chosen, else the station's own. */
    public synchronized ListStationModel getStationModel() {
        if (listStation != null && TextUtils.equals(listStation.getId(), getCurrentStationId())) {
            return listStation;
        }
        PageFeatureModel features = getPageFeatures();
        // The full radio app keeps the station's model under the global pages key.
        String key = AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? PageFeatureModel.GLOBAL_PAGES_KEY : getCurrentStationId();
        StationModel station = features != null ? features.getStation(key) : null;
        if (station == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("ID", getCurrentStationId());
            json.put("type", "station");
            json.put("Name", station.getStationName());
            json.put("Description", station.getStationStrapline());
            json.put("stationIconURL", station.getStationLogoUrl());
            json.put("WLS", station.getStationWLS());
            json.put("ShareLink", station.getStationShareLink());
            return new ListStationModel(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized void setListStationModel(ListStationModel listStation) {
        this.listStation = listStation;
    }

    /** Set while the app moves to another station. */
    public synchronized void setIsStationSwitching(boolean stationSwitching) {
        this.stationSwitching = stationSwitching;
    }

    /** Whether the station is one of this network's own (it has a WLS). */
    public synchronized void setIsOurApp(boolean ourApp) {
        this.ourApp = ourApp;
    }

    /** Forgets every model, so that each getter fetches afresh. */
    public synchronized void clear() {
        cache.clear();
    }

    public ClientFeaturesModel getClientFeatures() {
        return (ClientFeaturesModel) cached(CLIENT_FEATURES_NOTIFICATION, "");
    }

    /**
     * With force, fetches the client features again even when it holds them. They are asked for
     * the registered user, whose subscription they report.
     */
    public ClientFeaturesModel getClientFeatures(boolean force) {
        String email = RegistrationManager.getInstance(SollavoApplication.getAppContext()).getUserEmail();
        return (ClientFeaturesModel) get(CLIENT_FEATURES_NOTIFICATION, "", force,
                "client-features", new String[]{"email", email}, ClientFeaturesModel::new);
    }

    /** The client's own model: its features, with its id. */
    public ClientFeaturesModel getClientModel(boolean force) {
        return getClientFeatures(force);
    }

    /** Whether the station also broadcasts video (live TV). */
    public boolean isVideoStation() {
        ClientFeaturesModel features = getClientFeatures();
        return features != null && features.isKissTVEnabled();
    }

    public boolean isChromecastEnabled() {
        ClientFeaturesModel features = getClientFeatures();
        return features != null && features.isChromecastOn();
    }

    /** The page features of the current station, fetched when missing or with force. */
    public PageFeatureModel getPageFeatures(boolean force) {
        String stationId = getCurrentStationId();
        return (PageFeatureModel) get(PAGE_FEATURES_NOTIFICATION, stationId, force,
                "features", new String[]{"station", stationId}, PageFeatureModel::new);
    }

    public PageFeatureModel getPageFeatures() {
        return (PageFeatureModel) cached(PAGE_FEATURES_NOTIFICATION, getCurrentStationId());
    }

    /** The current station's show on air; a show that has ended is fetched again. */
    public ShowModel getCurrentShow() {
        String stationId = getCurrentStationId();
        ShowModel show = (ShowModel) cached(CURRENT_SHOW_NOTIFICATION, stationId);
        boolean ended = show != null && show.getTense() == DateHelper.Tense.PAST;
        fetch(CURRENT_SHOW_NOTIFICATION, stationId, ended, () -> new CurrentShowRequest(stationId));
        return show;
    }

    public synchronized void setCurrentShow(ShowModel show) {
        cache.put(cacheKey(CURRENT_SHOW_NOTIFICATION, getCurrentStationId()), show);
    }

    public PlayingSongsModel getPlayingSongs() {
        String stationId = getCurrentStationId();
        return (PlayingSongsModel) get(PLAYING_SONGS_NOTIFICATION, stationId, false,
                "stations/" + stationId + "/playing-songs", null, PlayingSongsModel::new);
    }

    public FeedModel getFeed(String source) {
        String stationId = getCurrentStationId();
        return (FeedModel) get(FEED_REQUEST_NOTIFICATION + source, stationId, false,
                "stations/" + stationId + "/feed", new String[]{"source", source}, FeedModel::new);
    }

    /** The shows of a source of the current station; with request, fetched again. */
    public ShowsModel getShows(boolean request, String source) {
        String stationId = getCurrentStationId();
        return (ShowsModel) get(SHOWS_NOTIFICATION + source, stationId, request,
                "stations/" + stationId + "/shows", new String[]{"source", source}, ShowsModel::new);
    }

    /** The posts of a source of the current station; with request, fetched again. */
    public PostsModel getPosts(PostsModel.Type type, String source, boolean request) {
        return getPosts(type, source, "", getCurrentStationId(), request);
    }

    /**
     * The posts of a station's source and list ("null" for all); with request, fetched again. They
     * are announced under the type's notification followed by the source and the list.
     */
    public PostsModel getPosts(PostsModel.Type type, String source, String list, String stationId, boolean request) {
        return (PostsModel) get(type.getNotification() + source + list, stationId, request,
                "stations/" + stationId + "/posts",
                new String[]{"type", type.getKey(), "source", source, "list", list}, PostsModel::new);
    }

    /** Fetches again what was last fetched under the notification key. */
    public void resend(String key) {
        Runnable fetch;
        synchronized (this) {
            fetch = lastFetches.get(key);
        }
        if (fetch != null) {
            fetch.run();
        }
    }

    private Object get(String key, String stationId, boolean force, String path, String[] query, Parser parser) {
        Object model = cached(key, stationId);
        fetch(key, stationId, force, () -> new ModelRequest(path) {
            {
                for (int i = 0; query != null && i < query.length; i += 2) {
                    query(query[i], query[i + 1]);
                }
            }

            @Override
            protected Model parse(JSONObject json) throws JSONException {
                return parser.parse(json);
            }
        });
        return model;
    }

    private interface RequestFactory {
        ModelRequest create();
    }

    private void fetch(String key, String stationId, boolean force, RequestFactory factory) {
        String cacheKey = cacheKey(key, stationId);
        Runnable fetch = () -> {
            synchronized (this) {
                if (!fetching.add(cacheKey)) {
                    return;
                }
            }
            factory.create().send(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(ModelRequest request, Model response) {
                    synchronized (SollavoDataStore.this) {
                        fetching.remove(cacheKey);
                        cache.put(cacheKey, response);
                    }
                    notifyFetched(key, response);
                    if (response instanceof FeedModel) {
                        notifyFetched(TILE_NOTIFICATION, ((FeedModel) response).getTiles());
                    }
                }

                @Override
                public void onFailure(ModelRequest request, Throwable error, String message) {
                    synchronized (SollavoDataStore.this) {
                        fetching.remove(cacheKey);
                    }
                    notifyFailed(key, error);
                }
            });
        };
        boolean missing;
        synchronized (this) {
            lastFetches.put(key, fetch);
            missing = !cache.containsKey(cacheKey);
        }
        if (missing || force) {
            fetch.run();
        }
    }

    private synchronized Object cached(String key, String stationId) {
        return cache.get(cacheKey(key, stationId));
    }

    private static String cacheKey(String key, String stationId) {
        return key + "@" + stationId;
    }
}
