/*
 * Collects a tour's device, app and start and end values through setters and serializes them with
 * toJSON into one flat JSON object. guideId and end have no setter here, so toJSON writes their
 * defaults unless the fields are assigned directly.
 */
package com.talletia.sdk.visitor.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TourStatistics {

	public String id = "";
	public String tourId = "";
	public String guideId = "";
	public String deviceId = "";
	public String deviceType = "";
	public String model = "";
	public String deviceManufacturer = "";
	public String osVersion = "";
	public String displaySize = "";
	public String appVersion = "";
	public String preferredLanguage = "";
	public int start = 0;
	public int end = 0;

	public String getDeviceId() {
		return this.deviceId;
	}

	public int getStart() {
		return this.start;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceManufacturer(String manufacturer) {
		this.deviceManufacturer = manufacturer;
	}

	public void setDeviceModel(String model) {
		this.model = model;
	}

	public void setDeviceType(String type) {
		this.deviceType = type;
	}

	public void setDisplaySize(String displaySize) {
		this.displaySize = displaySize;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setTourId(String tourId) {
		this.tourId = tourId;
	}

	public JSONObject toJSON() {
		JSONObject object = new JSONObject();
		try {
			// A string field set to null through its setter is left out of the output, because put
			// with a null value removes the key.
			object.put("id", id);
			object.put("tourId", tourId);
			object.put("guideId", guideId);
			object.put("deviceId", deviceId);
			object.put("deviceType", deviceType);
			object.put("appVersion", appVersion);
			object.put("model", model);
			object.put("deviceManufacturer", deviceManufacturer);
			object.put("osVersion", osVersion);
			object.put("displaySize", displaySize);
			// The preferredLanguage field goes out under the key language, not its own name.
			object.put("language", preferredLanguage);
			object.put("start", start);
			object.put("end", end);
		} catch (JSONException e) {
			// On failure the partly filled object is still returned, holding every key put before
			// the throw.
			Log.e("com.talletia.sdk.visitor.models.TourStatistics", e.getLocalizedMessage());
		}
	return object;
	}
}
