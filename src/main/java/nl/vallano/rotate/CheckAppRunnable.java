package nl.vallano.rotate;

// Checks the foreground app; in polling mode it goes on checking.
class CheckAppRunnable implements Runnable {
	private final RotateService service;

	CheckAppRunnable (RotateService service) {
		this.service = service;
	}

	@Override
	public void run () {
		service.updateRotationState (false);
		// Only in polling mode is refreshPerAppCheck called again after each check.
		if (RotateAccessibilityService.isPollingMode ())
			service.refreshPerAppCheck ();
	}
}
