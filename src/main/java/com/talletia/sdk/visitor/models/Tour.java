package com.talletia.sdk.visitor.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A tour parsed from JSON, including its location, metadata, network and dates.
 */
public class Tour implements Parcelable {

	public String tourId = "";
	public String tourName = "";
	public String language = "";
	public Location location = new Location();
	public Metadata metadata = new Metadata();
	public Network network = new Network();
	public List<TourDate> dates = new ArrayList<TourDate>();
	public List<TourSlide> slides;
	public Boolean started = false;


	/**
	 * A null object returns a Tour with defaults; dates becomes an empty list only when parsing is
	 * done, and slides stays null.
	 */
	public static Tour parse(JSONObject data) {
		Tour tour = new Tour();
		if (data != null) {
			tour.tourId = data.optString("id", "").trim();
			tour.tourName = data.optString("name", "").trim();
			tour.language = data.optString("language", "").trim();
			// The result is discarded, so "type" is read but never stored.
			data.optInt("type", 1);
			tour.started = data.optBoolean("started", false);
			JSONObject location = data.optJSONObject("location");
			Location loc = new Location();
			if (location != null) {
				loc.label = location.optString("label", "");
				loc.addressLine = location.optString("addressline", "");
				loc.city = location.optString("city", "");
				loc.country = location.optString("country", "");
				loc.postalCode = location.optString("postalCode", "");
			}
			tour.location = loc;
			tour.metadata = Metadata.parse(data.optJSONObject("metadata"));
			JSONObject network = data.optJSONObject("network");
			Network net = new Network();
			if (network != null) {
				net.ssid = network.optString("ssid", "");
				String encoded = network.optString("password", "");
				// The password arrives Base64-encoded. Malformed input
				// makes decode throw IllegalArgumentException, which escapes parse.
				byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
				// Decoded with the platform default charset.
				net.password = new String(decodedBytes);
			}
			tour.network = net;
			tour.dates = TourDate.parse(data.optJSONArray("dates"));
			// Slides come back sorted by sequence.
			tour.slides = TourSlide.parse(data.optJSONArray("slides"));
		}
		return tour;
	}

	public String getId() {
		return this.tourId;
	}

	public Metadata getMetadata() {
		return this.metadata;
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
		dest.writeString(this.tourId);
		dest.writeString(this.tourName);
		dest.writeString(this.language);
		dest.writeParcelable(this.location, flags);
		dest.writeParcelable(this.metadata, flags);
		dest.writeParcelable(this.network, flags);
		// Slides are not written, so a Tour rebuilt from a Parcel has null slides.
		dest.writeTypedList(this.dates);
		// Same tri-state byte as Metadata: 0 null, 1 true, 2 false.
		dest.writeByte((byte) (this.started == null ? 0 : this.started ? 1 : 2));
	}

	public Tour() {
	}

	/**
	 * The read order must match writeToParcel exactly.
	 */
	public Tour(Parcel in) {
		this.tourId = in.readString();
		this.tourName = in.readString();
		this.language = in.readString();
		this.location = in.readParcelable(Location.class.getClassLoader());
		this.metadata = in.readParcelable(Metadata.class.getClassLoader());
		this.network = in.readParcelable(Network.class.getClassLoader());
		this.dates = in.createTypedArrayList(TourDate.CREATOR);
		byte tmpStarted = in.readByte();
		this.started = tmpStarted == 0 ? null : tmpStarted == 1;
	}

	public static final Creator<Tour> CREATOR = new Creator<Tour>() {
		@Override
		public Tour createFromParcel(Parcel source) {
			return new Tour(source);
		}

		@Override
		public Tour[] newArray(int size) {
			return new Tour[size];
		}
	};
}
