package com.talletia.sdk.visitor.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi credentials for a tour, passed between components as a Parcelable.
 */
public class Network implements Parcelable {
	public String ssid = "";
	public String password = "";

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
		// The ssid must be written before the password, because the Parcel constructor reads them
		// in that order.
		dest.writeString(this.ssid);
		dest.writeString(this.password);
	}

	/**
	 * Mirrors writeToParcel field by field; adding a field requires changing both methods
	 * together.
	 */
	public Network(Parcel in) {
		this.ssid = in.readString();
		this.password = in.readString();
	}

	public Network() {
	}

	public static final Creator<Network> CREATOR = new Creator<Network>() {
		@Override
		public Network createFromParcel(Parcel source) {
			return new Network(source);
		}

		@Override
		public Network[] newArray(int size) {
			return new Network[size];
		}
	};
}
