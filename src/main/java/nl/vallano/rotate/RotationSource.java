/*
 * Names where the rotation in force can come from, with the preference key that stores each
 * source's rotation and a string resource for the notification's suffix.
 */
package nl.vallano.rotate;

public enum RotationSource {
	/**
	 * 0 means no suffix resource.
	 */
	GLOBAL ("Rotation", 0),
	/**
	 * No key, because per-app rotations are stored per package in a separate preferences file;
	 * key.equals(null) in PreferenceChangeRunnable just gives false.
	 */
	PERAPP (null, R.string.perapp),
	KEYGUARD ("KeyguardRotation", R.string.keyguard),
	DOCKED ("DockedRotation", R.string.docked),
	KEYBOARD ("KeyboardRotation", R.string.keyboard),
	HEADPHONE ("HeadphoneRotation", R.string.headphone),
	CHARGING ("ChargingRotation", R.string.charging);

	private final String preferenceKey;
	private final int suffixRes;

	RotationSource (String preferenceKey, int suffixRes) {
		this.preferenceKey = preferenceKey;
		this.suffixRes = suffixRes;
	}

	public String getPreferenceKey () {
		return preferenceKey;
	}

	// Shown after the rotation's label in the notification; the global source has none.
	public int getSuffixRes () {
		return suffixRes;
	}
}
