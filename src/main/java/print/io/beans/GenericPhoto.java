/*
 * Moves one photo's id, index and URL between JSON, a Parcel and Java serialization. The JSON
 * constructor and toJson use the same keys, and writeToParcel and the Parcel constructor use the
 * same field order, so each form reads back what it wrote.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A photo chosen for a design: its id, its place in the user's selection and where it can be downloaded from.
 */
public class GenericPhoto implements Parcelable, Serializable {

    private final int id;
    private final int indexOfPhoto;
    private final String url;

    public GenericPhoto(JSONObject json) {
        // Missing keys fall back to the org.json defaults: 0 for the ints and an empty string for
        // Url.
        id = json.optInt("Id");
        indexOfPhoto = json.optInt("Index");
        url = json.optString("Url");
    }

    public int getId() {
        return id;
    }

    public int getIndexOfPhoto() {
        return indexOfPhoto;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("Id", id);
        json.put("Index", indexOfPhoto);
        json.put("Url", url);
        return new JSONObject(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in the Parcel constructor: id, index, url.
        dest.writeInt(id);
        dest.writeInt(indexOfPhoto);
        dest.writeString(url);
    }

    private GenericPhoto(Parcel in) {
        id = in.readInt();
        indexOfPhoto = in.readInt();
        url = in.readString();
    }

    /**
     * Android requires this static field to rebuild GenericPhoto objects from a Parcel.
     */
    public static final Creator<GenericPhoto> CREATOR = new Creator<GenericPhoto>() {
        @Override
        public GenericPhoto createFromParcel(Parcel in) {
            return new GenericPhoto(in);
        }

        @Override
        public GenericPhoto[] newArray(int size) {
            return new GenericPhoto[size];
        }
    };
}
