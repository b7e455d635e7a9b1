package com.sollavo.core.clients;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener's like or dislike of a show or song, kept by the station server: the rating of a
 * new target is read from the server, and a changed rating is sent to it; each answer is the
 * rating the server holds. A show the changed rating likes is a favourite; any other rating
 * takes it off the favourites.
 */
public class LikeDislikeManager {

    public interface LikeDislikeManagerListener {
        void onManagedLikeState(Rating state, boolean withMessage);
    }

    private final LikeDislikeManagerListener listener;
    private Model favModel;
    private Rating state = Rating.IDLE;

    public LikeDislikeManager(LikeDislikeManagerListener listener) {
        this.listener = listener;
    }

    public void setFavModel(Model model) {
        if (model == null || model.equals(favModel)) {
            return;
        }
        favModel = model;
        state = Rating.IDLE;
        send(null, false);
    }

    /** A second like (or dislike) takes it back. */
    public void changeLikeState(Rating rating) {
        if (rating == Rating.LIKE) {
            state = state == Rating.LIKE ? Rating.UNLIKE : Rating.LIKE;
        } else if (rating == Rating.DISLIKE) {
            state = state == Rating.DISLIKE ? Rating.UNDISLIKE : Rating.DISLIKE;
        } else {
            state = rating;
        }
    }

    public void manageLikeState() {
        if (favModel != null) {
            send(state, true);
        }
    }

    /** The message of the current rating, or 0 for none. */
    public int getResId() {
        return state == Rating.LIKE ? R.string.like_added : state == Rating.DISLIKE ? R.string.dislike_added : 0;
    }

    private void send(Rating rating, boolean withMessage) {
        Model target = favModel;
        String id = target.getClass().getSimpleName() + "-" + target.hashCode();
        new ModelRequest("ratings") {
            {
                query("id", id);
            }

            @Override
            protected JSONObject getBody() throws JSONException {
                return rating == null ? null : new JSONObject().put("id", id).put("rating", rating.name());
            }

            @Override
            protected Model parse(JSONObject json) {
                state = Rating.valueOf(json.optString("rating", Rating.IDLE.name()));
                if (rating != null && target instanceof ShowModel) {
                    FavoritesManager.getInstance().setLiked((ShowModel) target, state == Rating.LIKE);
                }
                return null;
            }
        }.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model response) {
                if (target == favModel) {
                    listener.onManagedLikeState(state, withMessage);
                }
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String message) {
            }
        });
    }
}
