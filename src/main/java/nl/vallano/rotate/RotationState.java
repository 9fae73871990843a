/*
 * Pairs a rotation with the source that chose it, starting at AUTO from GLOBAL. The copy
 * constructor takes a snapshot that sameAs can later compare against. tryApply reads a source's
 * stored rotation from the service's preferences and changes both fields only when the stored name
 * parses.
 */
package nl.vallano.rotate;

class RotationState {
	private final RotateService service;
	Rotation rotation = Rotation.AUTO;
	RotationSource source = RotationSource.GLOBAL;

	RotationState (RotateService service) {
		this.service = service;
	}

	RotationState (RotateService service, RotationState copyOf) {
		this (service);
		rotation = copyOf.rotation;
		source = copyOf.source;
	}

	// Takes the rotation stored for the source, if one is stored; the global source falls back to AUTO.
	boolean tryApply (RotationSource source) {
		String stored;
		if (source == RotationSource.PERAPP)
			stored = service.perAppPreferences.getString (service.currentPackage, null);
		else
			stored = service.preferences.getString (source.getPreferenceKey (), source == RotationSource.GLOBAL ? Rotation.AUTO.name () : null);
		Rotation storedRotation = Rotation.parse (stored);
		// A missing or unknown name leaves both rotation and source as they were.
		if (storedRotation == null)
			return false;
		rotation = storedRotation;
		this.source = source;
		return true;
	}

	boolean sameAs (RotationState other) {
		return rotation == other.rotation && source == other.source;
	}
}
