/*
 * Picks one system settings screen and starts it from the service. On API 23 and later the
 * write-settings grant is checked first, then the overlay grant, and the first one missing wins.
 * When both are held, or on older versions, the accessibility settings screen stays as the choice.
 * The package URI opens the grant screens at this app's own entry.
 */
package nl.vallano.rotate;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

// Opens the system screen for the first grant the app is missing.
class FallbackRunnable implements Runnable {
	private final RotateService service;

	FallbackRunnable (RotateService service) {
		this.service = service;
	}

	@Override
	public void run () {
		Uri uri = Uri.parse ("package:" + service.getPackageName ());
		Intent intent = new Intent (Settings.ACTION_ACCESSIBILITY_SETTINGS);
		// The order of the checks sets the priority: a device missing both grants is sent to write
		// settings, and the overlay screen is only reached after that grant is given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite (service))
			intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays (service))
			intent = new Intent (Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
		// The service is not an Activity, and a start from a non-Activity context needs
		// FLAG_ACTIVITY_NEW_TASK; without it the platform refuses the start.
		service.startActivity (intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
