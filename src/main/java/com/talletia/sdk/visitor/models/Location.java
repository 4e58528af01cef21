package com.talletia.sdk.visitor.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a tour takes place, passed between components as a Parcelable.
 */
public class Location implements Parcelable {
	/**
	 * Fields start empty, but a parcel written with null strings restores null.
	 */
	public String label = "";
	public String addressLine = "";
	public String city = "";
	public String country = "";
	public String postalCode = "";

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
		// Nothing special such as a file descriptor is written, so no flags are set.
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
		// This order must match the Parcel constructor; changing only one side swaps fields.
		dest.writeString(this.label);
		dest.writeString(this.addressLine);
		dest.writeString(this.city);
		dest.writeString(this.country);
		dest.writeString(this.postalCode);
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public Location(Parcel in) {
		this.label = in.readString();
		this.addressLine = in.readString();
		this.city = in.readString();
		this.country = in.readString();
		this.postalCode = in.readString();
	}

	public Location() {
	}

	/**
	 * Android looks up a Parcelable's creator by this exact name.
	 */
	public static final Creator<Location> CREATOR = new Creator<Location>() {
		@Override
		public Location createFromParcel(Parcel source) {
			return new Location(source);
		}

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};
}
