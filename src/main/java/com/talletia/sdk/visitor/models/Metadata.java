package com.talletia.sdk.visitor.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Holds tour metadata parsed from JSON and carried between components as a Parcelable; field order
 * in writeToParcel must match the Parcel constructor.
 */
public class Metadata implements Parcelable {

	public String title = "";
	public String description = "";
	public String assetSource = "";
	public Uri imageUri;
	public byte[] imageBytes;
	public int participantCount = 0;
	public double price = 0.0;
	public Boolean deleteFileAfterUpload = false;

	/**
	 * A null object yields a Metadata with every field at its default; missing keys fall back to
	 * empty strings and zeros.
	 */
	public static Metadata parse(JSONObject data) {
		Metadata result = new Metadata();
		if (data != null) {
			result.title = data.optString("title", "");
			result.description = data.optString("description", "");
			result.participantCount = data.optInt("numberOfParticipants", 0);
			result.price = data.optDouble("price", 0.0);
			JSONObject asset = data.optJSONObject("asset");
			if (asset != null) {
				// Without a fallback, optString returns an empty string when "source" is absent.
				result.assetSource = asset.optString("source");
			}
			else {
				result.assetSource = "";
			}
		}
		return result;
	}

	public String getTitle() {
		return this.title;
	}

	public void setAsset(String asset) {
		this.assetSource = asset;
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
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.assetSource);
		dest.writeParcelable(this.imageUri, flags);
		dest.writeInt(this.participantCount);
		dest.writeDouble(this.price);
		dest.writeByteArray(this.imageBytes);
		// Tri-state encoding: 0 means null, 1 true, 2 false; the Parcel constructor decodes the
		// same values.
		dest.writeByte((byte) (this.deleteFileAfterUpload == null ? 0 : this.deleteFileAfterUpload ? 1 : 2));
	}

	public Metadata() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * every later value.
	 */
	public Metadata(Parcel in) {
		this.title = in.readString();
		this.description = in.readString();
		this.assetSource = in.readString();
		this.imageUri = in.readParcelable(Uri.class.getClassLoader());
		this.participantCount = in.readInt();
		this.price = in.readDouble();
		this.imageBytes = in.createByteArray();
		byte tmpDeleteFileAfterUpload = in.readByte();
		// Any byte other than 0 or 1 decodes to false.
		this.deleteFileAfterUpload = tmpDeleteFileAfterUpload == 0 ? null : tmpDeleteFileAfterUpload == 1;
	}

	public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
		@Override
		public Metadata createFromParcel(Parcel source) {
			return new Metadata(source);
		}

		@Override
		public Metadata[] newArray(int size) {
			return new Metadata[size];
		}
	};
}
