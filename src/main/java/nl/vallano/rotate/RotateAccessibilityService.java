/*
 * Reports the foreground app and its own connection through static fields that RotateService reads
 * without holding the instance. Connecting and each window-state change with a package and class
 * start RotateService with UPDATE, and unbinding starts it with ACCESSIBILITY_OFF. isEnabled looks
 * for this component in the system's colon-separated list of enabled accessibility services, which
 * is a different question from isConnected.
 */
package nl.vallano.rotate;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

// Tells RotateService which app is in the foreground.
public class RotateAccessibilityService extends AccessibilityService {
	/**
	 * Static so other classes in the process can read it; it holds only while this process runs,
	 * and it is cleared again in onUnbind.
	 */
	private static boolean connected = false;
	private static ComponentName currentComponent = null;

	static boolean isConnected () {
		return connected;
	}

	// Before Lollipop the running-tasks list still names other apps, so the service can poll it.
	static boolean isPollingMode () {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	static boolean isEnabled (Context context) {
		ComponentName own = new ComponentName (context, RotateAccessibilityService.class);
		// The setting is null when no service is enabled, so it is mapped to an empty string
		// before splitting.
		String enabled = Settings.Secure.getString (context.getContentResolver (), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		for (String name : TextUtils.split (enabled == null ? "" : enabled, ":"))
			if (own.equals (ComponentName.unflattenFromString (name)))
				return true;
		return false;
	}

	static ComponentName getCurrentComponent () {
		return currentComponent;
	}

	@Override
	protected void onServiceConnected () {
		connected = true;
		startRotateService ("nl.vallano.rotate.UPDATE");
	}

	@Override
	public void onAccessibilityEvent (AccessibilityEvent event) {
		// Events without a package or class name are dropped, so the last known component stays in
		// place.
		if (event.getEventType () == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName () != null && event.getClassName () != null) {
			currentComponent = new ComponentName (event.getPackageName ().toString (), event.getClassName ().toString ());
			startRotateService ("nl.vallano.rotate.UPDATE");
		}
	}

	@Override
	public void onInterrupt () {
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Cleared before the service is told, so isConnected already gives false when
		// ACCESSIBILITY_OFF is handled.
		connected = false;
		startRotateService ("nl.vallano.rotate.ACCESSIBILITY_OFF");
		return super.onUnbind (intent);
	}

	private void startRotateService (String action) {
		startService (new Intent (action, null, this, RotateService.class));
	}
}
