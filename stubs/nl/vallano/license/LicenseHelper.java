/*
 * Stand-in for the maker's licence library, which is not part of this project: a check asks the
 * always-refusing LicenseManager to refresh.
 */
package nl.vallano.license;

import android.content.Context;

public final class LicenseHelper {
	public static void check (Context context) {
		LicenseManager.getInstance (context).refresh ();
	}
}
