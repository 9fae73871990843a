package nl.vallano.rotate;

/**
 * key must not be null. PERAPP's preference key is null, so it never matches.
 */
class PreferenceChangeRunnable implements Runnable {
	private final RotateService service;
	private final String key;

	PreferenceChangeRunnable (RotateService service, String key) {
		this.service = service;
		this.key = key;
	}

	@Override
	public void run () {
		// A source's rotation may change which rotation is in force; any other setting only changes what is shown.
		for (RotationSource source : RotationSource.values ()) {
			if (key.equals (source.getPreferenceKey ())) {
				service.updateRotationState (true);
				return;
			}
		}
		service.updateState (false);
	}
}
