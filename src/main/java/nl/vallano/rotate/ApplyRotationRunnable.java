package nl.vallano.rotate;

import android.provider.Settings;

// Finishes applying a rotation that is not automatic: the accelerometer rotation is turned off.
class ApplyRotationRunnable implements Runnable {
	private final RotateService service;

	ApplyRotationRunnable (RotateService service) {
		this.service = service;
	}

	@Override
	public void run () {
		// The observer is paused so that this write does not reach SettingsObserver.onChange and
		// start another update.
		service.settingsObserver.stopObserving ();
		try {
			Settings.System.putInt (service.getContentResolver (), Settings.System.ACCELEROMETER_ROTATION, 0);
		} catch (SecurityException e) {
		}
		service.settingsObserver.startObserving ();
	}
}
