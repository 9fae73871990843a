/*
 * When run, it asks the service to refresh its shown state with updateState(false) and holds no
 * state of its own.
 */
package nl.vallano.rotate;

class LicenseChangedRunnable implements Runnable {
	private final RotateService service;

	LicenseChangedRunnable (RotateService service) {
		this.service = service;
	}

	@Override
	public void run () {
		service.updateState (false);
	}
}
