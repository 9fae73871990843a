/*
 * A Notification.Builder subclass that adds only the single-argument constructor, with its
 * deprecation warning suppressed.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public class NotificationBuilder extends Notification.Builder {
	@SuppressWarnings("deprecation")
	public NotificationBuilder (Context context) {
		super (context);
	}
}
