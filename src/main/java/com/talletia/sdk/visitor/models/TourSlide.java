/*
 * Turns a JSON array of slide objects into a list sorted by ascending sequence, with the asset
 * source filled in later through setAsset rather than by parsing.
 */
package com.talletia.sdk.visitor.models;

import com.talletia.sdk.visitor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A slide ordered by sequence; only the id, the sequence and the saved image are kept.
 */
public class TourSlide implements Comparable<TourSlide> {
	public String slideId = "";
	/**
	 * -1 marks a slide with no sequence, so such slides sort before any slide numbered zero or
	 * more.
	 */
	public int sequence = -1;
	public String assetSource = "";

	public static TourSlide parse(JSONObject data) {
		TourSlide result = new TourSlide();
		if (data != null) {
			result.slideId = data.optString("id", "");
			Utils.decodeString(data.optString("title", ""));
			Utils.decodeString(data.optString("description", ""));
			JSONObject asset = data.optJSONObject("asset");
			if (asset != null) {
				asset.optString("source");
			}
			result.sequence = data.optInt("sequence", -1);
			data.optBoolean("storage", false);
			data.optBoolean("shareable", false);
		}
		return result;
	}

	public String getId() {
		return this.slideId;
	}

	public void setAsset(String src) {
		this.assetSource = src;
	}

	/**
	 * Equal sequences return 0, and Collections.sort is stable, so tied slides keep their array
	 * order.
	 */
	@Override
	public int compareTo(TourSlide o) {
		if (sequence > o.sequence) {
			return 1;
		}
		if (sequence < o.sequence) {
			return -1;
		}
		return 0;
	}

	public static List<TourSlide> parse(JSONArray data) {
		List<TourSlide> result = new ArrayList<>();
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				// A non-object element yields null here, and parse then adds a default slide,
				// keeping list length equal to array length.
				JSONObject object = data.optJSONObject(i);
				result.add(TourSlide.parse(object));
			}
		}
		Collections.sort(result);
		return result;
	}
}
