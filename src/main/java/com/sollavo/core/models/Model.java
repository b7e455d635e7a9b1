package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the server models: each one is built from its JSON object, parcels as that JSON and is
 * equal to another model of its class with the same identifier.
 */
public abstract class Model implements Parcelable {

    protected JSONObject _json;

    public Model() {
    }

    public Model(JSONObject json) throws JSONException {
        setJSONObject(json);
    }

    protected Model(Parcel in) {
        String json = in.readString();
        if (json != null) {
            try {
                setJSONObject(new JSONObject(json));
            } catch (JSONException e) {
                throw new IllegalStateException("Unparcelable model", e);
            }
        }
    }

    /** Subclasses read their fields here and call super first. */
    public void setJSONObject(JSONObject json) throws JSONException {
        _json = json;
    }

    protected abstract String generateIdentifier();

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass() || _json == null) {
            return false;
        }
        return generateIdentifier().equals(((Model) other).generateIdentifier());
    }

    @Override
    public int hashCode() {
        return _json == null ? 0 : generateIdentifier().hashCode();
    }

    @Override
    public String toString() {
        return _json == null ? "{}" : _json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_json == null ? null : _json.toString());
    }
}
