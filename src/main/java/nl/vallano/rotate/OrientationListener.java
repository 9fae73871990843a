/*
 * Keeps the latest sensor angle for the service to read and asks the service to reapply the screen
 * orientation only when the angle falls into a different Surface rotation from the one last
 * recorded through setLastRotation.
 */
package nl.vallano.rotate;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationListener extends OrientationEventListener {
	private final RotateService service;
	/**
	 * Starts at -1, the same value OrientationEventListener reports when the angle is unknown.
	 */
	private int orientation = -1;
	private int lastRotation = -1;

	OrientationListener (Context context, RotateService service) {
		super (context);
		this.service = service;
	}

	int getOrientation () {
		return orientation;
	}

	void setLastRotation (int rotation) {
		lastRotation = rotation;
	}

	@Override
	public void onOrientationChanged (int orientation) {
		this.orientation = orientation;
		// Negative readings, as when the device lies flat, are skipped; e.g. 100 degrees gives
		// (360 - 100 + 45) / 90 % 4 = 3.
		if (orientation >= 0 && Rotation.surfaceRotation (orientation) != lastRotation)
			service.applyScreenOrientation ();
	}
}
