/*
 * Parcelable set of search criteria: a query, start and end times as longs, optional from and to
 * dates, and an optional recipient category. Instances start empty, come from the full
 * constructor, or are rebuilt from a Parcel; setParameters replaces everything except the two
 * dates.
 */
package de.weldetia.stashcat.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.f.RecipientType;

import java.util.Date;

public class SearchParameters implements Parcelable {

    public static final Creator<SearchParameters> CREATOR = new Creator<SearchParameters>() {
        @Override
        public SearchParameters createFromParcel(Parcel in) {
            return new SearchParameters(in);
        }

        @Override
        public SearchParameters[] newArray(int size) {
            return new SearchParameters[size];
        }
    };
    private long endTime;
    private long startTime;
    private String query;
    @Nullable
    private Date fromDate, toDate;
    @Nullable
    private RecipientType category;

    public SearchParameters() {

    }

    /**
     * Fields are read in the order writeToParcel wrote them: query, end time, start time, from
     * date, to date, category.
     */
    protected SearchParameters(Parcel in) {
        query = in.readString();
        endTime = in.readLong();
        startTime = in.readLong();

        long mills = in.readLong();
        // -1 is the null marker, so a Date of exactly -1 ms would also come back as null.
        fromDate = mills != -1 ? new Date(mills) : null;

        mills = in.readLong();
        toDate = mills != -1 ? new Date(mills) : null;

        String categoryKey = in.readString();
        // An empty string stands for no category; any other text is resolved with
        // RecipientType.findByKey.
        category = categoryKey.isEmpty() ? null : RecipientType.findByKey(categoryKey);
    }

    public SearchParameters(String query, long startTime, long endTime, @Nullable RecipientType category, @Nullable Date fromDate, @Nullable Date toDate) {
        setParameters(query, startTime, endTime, category);
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Sets all search parameters except the fromDate and toDate
     */
    public void setParameters(String query, long startTime, long endTime, @Nullable RecipientType category) {
        this.query = query;
        this.startTime = startTime;
        this.endTime = endTime;
        this.category = category;
    }

    @Nullable
    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(@Nullable Date fromDate) {
        this.fromDate = fromDate;
    }

    public long getStartTime() {
        return startTime;
    }

    @Nullable
    public Date getToDate() {
        return toDate;
    }

    public void setToDate(@Nullable Date toDate) {
        this.toDate = toDate;
    }

    public long getEndTime() {
        return endTime;
    }

    @Nullable
    public RecipientType getCategory() {
        return category;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
        dest.writeLong(endTime);
        dest.writeLong(startTime);
        dest.writeLong(fromDate != null ? fromDate.getTime() : -1);
        dest.writeLong(toDate != null ? toDate.getTime() : -1);
        // A null category is stored as an empty string, which the Parcel constructor turns back
        // into null.
        dest.writeString(category != null ? category.getText() : "");
    }
}
