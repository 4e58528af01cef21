package com.talletia.sdk.visitor.models;

/**
 * A tour found on the local network: its guide, name, package list and the guide's address.
 */
public class AvailableTour {
	public final String guide;
	public final String tour;
	/**
	 * Comma-separated package names as the guide advertises them, for example tourData,tourImage.
	 */
	public final String packages;
	/**
	 * Resolved host address of the guide, used when connecting.
	 */
	public final String ip;

	public AvailableTour(String guide, String tour, String packages, String ip) {
		this.guide = guide;
		this.tour = tour;
		this.packages = packages;
		this.ip = ip;
	}

	public String getGuide() {
		return this.guide;
	}

	public String getTour() {
		return this.tour;
	}

	public String getPackages() {
		return this.packages;
	}

	public String getIp() {
		return this.ip;
	}
}
