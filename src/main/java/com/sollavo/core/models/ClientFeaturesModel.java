package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The features of this client app: the page features of its stations plus the settings of the
 * player, the audio SDK and Triton.
 */
public class ClientFeaturesModel extends PageFeatureModel {

    private ExoplayerSettings exoplayerSettings;
    private AdsModel featureAds;

    public ClientFeaturesModel(JSONObject data) throws JSONException {
        super(data);
    }

    @Override
    public void setJSONObject(JSONObject data) throws JSONException {
        super.setJSONObject(data);
        JSONObject settings = data.optJSONObject("exoplayerSettings");
        exoplayerSettings = settings != null ? new ExoplayerSettings(settings) : null;
        JSONObject ads = data.optJSONObject("ads");
        featureAds = ads != null ? new AdsModel(ads) : null;
    }

    /** The client's ad settings, or null when it shows no ads. */
    public AdsModel getFeatureAds() {
        return featureAds;
    }

    /** Whether the station server holds a subscription token of this user. */
    public boolean isSubscribed() {
        return _json.optBoolean("isSubscribed", false);
    }

    /** The push registration id the server keeps for this client. */
    public String getPushRegId() {
        return _json.optString("pushRegId");
    }

    /** This client's id with the station server. */
    public String getClientId() {
        return _json.optString("clientId");
    }

    public String getFacebookApplicationId() {
        return _json.optString("facebookAppId");
    }

    public String getGoogleAppIdKey() {
        return _json.optString("googleAppIdKey");
    }

    /** The Twitter app's OAuth consumer key and secret, or null. */
    public TwitterKeys getTwitterKeys() {
        JSONObject keys = _json.optJSONObject("twitterKeys");
        return keys != null ? new TwitterKeys(keys) : null;
    }

    public static class TwitterKeys {
        private final JSONObject json;

        TwitterKeys(JSONObject json) {
            this.json = json;
        }

        public String getTwitterKey() {
            return json.optString("key");
        }

        public String getTwitterSecret() {
            return json.optString("secret");
        }
    }

    /** Whether the app asks the user to rate it. */
    public boolean isRatingOn() {
        return _json.optBoolean("isRatingOn", false);
    }

    /** The live-TV stream, or null when the station has no TV. */
    public String getTVURL() {
        return _json.isNull("tvUrl") ? null : _json.optString("tvUrl");
    }

    public boolean isKissTVEnabled() {
        return _json.optBoolean("isKissTVEnabled", false);
    }

    public boolean isVoiceEnabled() {
        return _json.optBoolean("isVoiceEnabled", false);
    }

    /** Whether past shows open their external (SoundCloud) link instead of the player. */
    public boolean isSCInWebView() {
        return _json.optBoolean("isSCInWebView", false);
    }

    /** Whether shows can be downloaded; the given value when the features do not say. */
    public boolean isDownloadsEnabled(boolean byDefault) {
        return _json.optBoolean("isDownloadsEnabled", byDefault);
    }

    public boolean isTritonSupported() {
        return _json.optBoolean("isTritonSupported", false);
    }

    /** The station's click-through ("game") page, or null. */
    public String radioClickUrl() {
        return _json.isNull("radioClickUrl") ? null : _json.optString("radioClickUrl", null);
    }

    /** Whether the full player has its playlist sheet. */
    public boolean isPlayerItemsAvailable() {
        return _json.optBoolean("isPlayerItemsAvailable", false);
    }

    /** Whether a play waits for the server's preroll answer. */
    public boolean shouldWaitForPreRoll() {
        return _json.optBoolean("shouldWaitForPreRoll", false);
    }

    public boolean isOnDemandOnly() {
        return _json.optBoolean("isOnDemandOnly", false);
    }

    public boolean isAudioSDKAvailable() {
        return _json.optBoolean("isAudioSDKAvailable", false);
    }

    public String getAudioSdkKey() {
        return _json.optString("audioSdkKey");
    }

    public boolean isExcludeHttp2() {
        return _json.optBoolean("excludeHttp2", false);
    }

    /** The server's buffer settings for ExoPlayer, or null. */
    public ExoplayerSettings getExoplayerSettings() {
        return exoplayerSettings;
    }

    public static class ExoplayerSettings {
        private final JSONObject json;

        ExoplayerSettings(JSONObject json) {
            this.json = json;
        }

        public int getExoMinBufferMs() {
            return json.optInt("minBufferMs");
        }

        public int getExoMaxBufferMs() {
            return json.optInt("maxBufferMs");
        }

        public int getExoBufferForPlaybackMs() {
            return json.optInt("bufferForPlaybackMs");
        }

        public int getExoBufferForPlaybackAfterRebufferMs() {
            return json.optInt("bufferForPlaybackAfterRebufferMs");
        }

        public int getExoIndividualAllocationSize() {
            return json.optInt("individualAllocationSize");
        }

        public int getExoInitialAllocationCount() {
            return json.optInt("initialAllocationCount");
        }
    }
}
