package com.cyvenor.ads;

/**
 * <p>A class used to read the AdSpot Offerwall bootstrap URL from the configuration.</p>
 */
public class OfferwallConfig {

	private static final String BOOTSTRAP_KEY = "offerwall_bootstrap";

	/**
	 * Reads the offerwall_bootstrap setting from the loader's config. AdSpot.initialize() must
	 * have run first.
	 */
	public static String getBootstrap() {
		return AdSpot.getAdLoader().getConfig().getString(BOOTSTRAP_KEY);
	}
}
