/*
 * Stand-in for the maker's licence library and its licence server, which are not part of this
 * project. It always refuses: the app is never licensed, and nothing makes it answer otherwise.
 */
package nl.vallano.license;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseManager {
	private static final int NOT_LICENSED = 0;
	private static LicenseManager instance;
	private final List<LicenseListener> listeners = new CopyOnWriteArrayList<> ();

	public static synchronized LicenseManager getInstance (Context context) {
		if (instance == null)
			instance = new LicenseManager ();
		return instance;
	}

	public boolean isLicensed () {
		return false;
	}

	public int getInitialState () {
		return getState ();
	}

	public int getState () {
		return NOT_LICENSED;
	}

	public boolean isInvalid () {
		return false;
	}

	public boolean isBlocked () {
		return false;
	}

	public boolean isTampered () {
		return false;
	}

	public boolean isFlagCheckEnabled () {
		return false;
	}

	public int getGrantedFlags () {
		return 0;
	}

	public int getRequiredFlags () {
		return 0;
	}

	// There is no licence server to ask.
	public void refresh () {
	}

	public void addListener (LicenseListener listener) {
		listeners.add (listener);
	}

	public void removeListener (LicenseListener listener) {
		listeners.remove (listener);
	}

	// A licence URI is refused, and the listeners are told so.
	public void handleUri (Intent intent) {
		for (LicenseListener listener : listeners)
			listener.onLicenseChanged ("refused");
	}
}
