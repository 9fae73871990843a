/*
 * A single shared instance passes a few platform calls straight through: posting and cancelling a
 * notification by id, asking whether the screen is interactive, and setting a view's layer type.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.PowerManager;
import android.view.View;

public class Compat {
	public static final Compat impl = new Compat ();

	public void showNotification (Context context, int id, Notification notification) {
		((NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE)).notify (id, notification);
	}

	public void cancelNotification (Context context, int id) {
		((NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE)).cancel (id);
	}

	public boolean isScreenOn (Context context) {
		// isInteractive is available from API 20; it reports whether the device is awake for
		// interaction, not whether the display is lit.
		return ((PowerManager) context.getSystemService (Context.POWER_SERVICE)).isInteractive ();
	}

	public void setLayerType (View view, int layerType, Paint paint) {
		view.setLayerType (layerType, paint);
	}
}
