/*
 * Maps integer repeat codes 0 through 4 to named frequencies and back; unknown codes fall back to
 * NONE.
 */
package com.talletia.sdk.visitor.models;

public enum TourFrequency {
	NONE (0),
	DAILY (1),
	WEEKLY (2),
	MONTHLY (3),
	YEARLY (4);

	public int value;

	TourFrequency(int value) {
		this.value = value;
	}

	public static TourFrequency toEnum(int frequency) {
		TourFrequency result = TourFrequency.NONE;
		for (TourFrequency f : values()) {
			if (f != null && f.getValue() == frequency) {
				result = f;
				break;
			}
		}
		return result;
	}

	public int getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		String str = super.toString();
		// Title-cases the constant name, so WEEKLY prints as Weekly.
		return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
	}
}
