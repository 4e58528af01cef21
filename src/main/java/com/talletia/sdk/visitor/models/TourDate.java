package com.talletia.sdk.visitor.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One scheduled occurrence of a tour; the natural order is by start time, then by end time.
 */
public class TourDate implements Parcelable, Comparable<TourDate> {

	public Long tourDateId = 0L;
	public Date start = new Date();
	public Date end = new Date();
	public TourFrequency frequency = TourFrequency.NONE;

	public static TourDate parse(JSONObject object) {
		TourDate tourDate = new TourDate();
		if (object != null) {
			// A missing id becomes -1, while the field default is 0 when no JSON is given.
			tourDate.tourDateId = object.optLong("id", -1);
			// JSON times are in seconds and Date expects milliseconds, so 1700000000 becomes
			// 1700000000000 ms. A missing value gives the epoch.
			tourDate.start = new Date(1000 * object.optLong("start", 0));
			tourDate.end = new Date(1000 * object.optLong("end", 0));
			tourDate.frequency = TourFrequency.toEnum(object.optInt("frequency", 0));
		}
		return tourDate;
	}

	public Date getEnd() {
		return end;
	}

	public Date getStart() {
		return start;
	}

	/**
	 * Describe the kinds of special objects contained in this Parcelable
	 * instance's marshaled representation. For example, if the object will
	 * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
	 * the return value of this method must include the
	 * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
	 *
	 * @return a bitmask indicating the set of special object types marshalled
	 * by the Parcelable.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel.
	 *
	 * @param dest  The Parcel in which the object should be written.
	 * @param flags Additional flags about how the object should be written.
	 *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A presence byte comes before the long so that a null id survives the round trip; the
		// constructor reads the same byte first.
		if (this.tourDateId == null) {
			dest.writeByte((byte) 0);
		}
		else {
			dest.writeByte((byte) 1);
			dest.writeLong(this.tourDateId);
		}
		// Dates are written as Serializable, and the constructor casts them back to Date.
		dest.writeSerializable(this.start);
		dest.writeSerializable(this.end);
		dest.writeInt(this.frequency.getValue());
	}

	public TourDate() {
	}

	public TourDate(Parcel in) {
		byte tourDateIdNull = in.readByte();
		if (tourDateIdNull == 0) {
			this.tourDateId = null;
		}
		else {
			this.tourDateId = in.readLong();
		}
		this.start = (Date) in.readSerializable();
		this.end = (Date) in.readSerializable();
		this.frequency = TourFrequency.toEnum(in.readInt());
	}

	public static final Creator<TourDate> CREATOR = new Creator<TourDate>() {
		@Override
		public TourDate createFromParcel(Parcel source) {
			return new TourDate(source);
		}

		@Override
		public TourDate[] newArray(int size) {
			return new TourDate[size];
		}
	};

	@Override
	public int compareTo(TourDate other) {
		// first compare start, if its equal compare end
		int res = this.getStart().compareTo(other.getStart());
		if (res == 0) {
			res = this.getEnd().compareTo(other.getEnd());
		}
		return res;
	}


	/**
	 * Null array entries still add a default TourDate, so the list length always equals the array
	 * length.
	 */
	public static List<TourDate> parse(JSONArray data) {
		List<TourDate> result = new ArrayList<>();
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				JSONObject object = data.optJSONObject(i);
				result.add(TourDate.parse(object));
			}
		}
		return result;
	}
}
