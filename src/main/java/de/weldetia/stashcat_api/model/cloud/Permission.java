/*
 * Turns a permission string of r, w and d letters into a bit sum (read 1, write 2, delete 4) and
 * back, and carries that sum through Android parcels or Java serialization.
 */
package de.weldetia.stashcat_api.model.cloud;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;

public class Permission implements Parcelable, Serializable {

    public static final Creator<Permission> CREATOR = new Creator<Permission>() {
        @Override
        public Permission createFromParcel(Parcel in) {
            return new Permission(in);
        }

        @Override
        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };
    private int bits;

    protected Permission(Parcel in) {
        this.bits = in.readInt();
    }

    public Permission(@NonNull String s) {
        bits = parseBits(s);
    }

    private int parseBits(String s) {
        int bits = 0;
        if (!s.isEmpty()) {
            // Letters other than r, w and d are ignored, and each occurrence adds its value, so
            // "rw" gives 3 and "rr" gives 2.
            for (char c : s.toCharArray()) {
                switch (c) {
                    case 'r':
                        bits += 1;
                        break;
                    case 'w':
                        bits += 2;
                        break;
                    case 'd':
                        bits += 4;
                        break;
                }
            }
        }
        return bits;
    }

    public String toLetters() {
        String letters = "";
        // Each sum from 1 to 7 maps back in r, w, d order, so 6 gives "wd"; 0 or any other value
        // gives an empty string.
        switch (bits) {
            case 1:
                letters = "r";
                break;
            case 2:
                letters = "w";
                break;
            case 3:
                letters = "rw";
                break;
            case 4:
                letters = "d";
                break;
            case 5:
                letters = "rd";
                break;
            case 6:
                letters = "wd";
                break;
            case 7:
                letters = "rwd";
                break;
        }

        return letters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the bit sum is written, and the Parcel constructor reads that one int back, so both
        // must stay in step.
        dest.writeInt(bits);
    }
}
