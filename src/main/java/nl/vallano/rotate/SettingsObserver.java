/*
 * Watches the system's auto-rotate flag and user rotation, and on any change to either one asks
 * the service to refresh with updateState(false). ApplyRotationRunnable stops observing around its
 * own write and then starts again, so the app's own change to the flag does not come back here.
 */
package nl.vallano.rotate;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

// Puts the app's rotation back when the system rotation settings are changed elsewhere.
public class SettingsObserver extends ContentObserver {
	private final RotateService service;

	SettingsObserver (RotateService service, Handler handler) {
		super (handler);
		this.service = service;
	}

	void startObserving () {
		// notifyForDescendants is false, so only these two exact setting URIs report changes.
		service.getContentResolver ().registerContentObserver (Settings.System.getUriFor (Settings.System.ACCELEROMETER_ROTATION), false, this);
		service.getContentResolver ().registerContentObserver (Settings.System.getUriFor (Settings.System.USER_ROTATION), false, this);
	}

	void stopObserving () {
		// A single unregister removes this observer from both URIs registered in startObserving.
		service.getContentResolver ().unregisterContentObserver (this);
	}

	@Override
	public void onChange (boolean selfChange) {
		// selfChange is ignored; every change leads to the same refresh.
		service.updateState (false);
	}
}
