/*
 * Holds a latitude/longitude pair that can come from server JSON, a Parcel or direct values.
 * isValid tells whether the pair is usable, and missing JSON keys become NaN so that it can reject
 * them.
 */
package de.weldetia.stashcat_api.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Location implements Parcelable {

    private double longitude, latitude;


    /**
     * Reads latitude before longitude, matching writeToParcel.
     */
    protected Location(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator CREATOR = new Creator() {

        public Location createLocation(Parcel parcel) {
            return new Location(parcel);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return createLocation(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new Location[i];
        }

    };


    public Location() { }

    /**
     * Takes latitude first, the reverse of the order in which the fields are declared.
     */
    public Location(double latitude, double longitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Location(final JSONObject jsonObject) {
        // A null object leaves both coordinates at 0.0, which isValid also rejects.
        if (jsonObject != null) {
            longitude = jsonObject.optDouble("longitude", Double.NaN);
            latitude = jsonObject.optDouble("latitude", Double.NaN);
        }
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public boolean isValid() {
        // Rejects NaN in either coordinate and the exact point 0,0, while 0.0 latitude with 13.4
        // longitude passes. The long zeros are promoted and compared as 0.0.
        return !(Double.isNaN(latitude) || Double.isNaN(longitude)) && ((latitude != 0L) || (longitude != 0L));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }
}
