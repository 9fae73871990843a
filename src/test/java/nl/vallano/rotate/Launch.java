package nl.vallano.rotate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does the host's part under Robolectric. Opens the launcher, runs RotateService from
 * the intent it started, then one start command per action in -Dactions (an action without a dot
 * that is not a rotation gets the prefix nl.vallano.rotate.; ACTION+EXTRA adds the boolean extra
 * EXTRA), and prints what a user would see after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private final Application app = RuntimeEnvironment.getApplication ();

	@Test
	public void start () {
		Robolectric.buildActivity (RotateSettingsActivity.class).setup ();
		// The settings screen started the service. That recorded intent becomes the first start
		// command, with start id 1.
		ServiceController<RotateService> controller = Robolectric.buildService (RotateService.class, shadowOf (app).getNextStartedService ()).create ().startCommand (0, 1);
		show ("start", controller.get ());
		// Start ids go on from 1, so every command has its own id.
		int startId = 2;
		for (String action : System.getProperty ("actions", "").split (",")) {
			if (action.isEmpty ())
				continue;
			String[] parts = action.split ("\\+");
			// Example: SELECTACTIVITY becomes nl.vallano.rotate.SELECTACTIVITY, while LANDSCAPE
			// and android.intent.action.SCREEN_OFF stay as they are.
			String name = parts[0].contains (".") || Rotation.parse (parts[0]) != null ? parts[0] : "nl.vallano.rotate." + parts[0];
			Intent intent = new Intent (name, null, app, RotateService.class);
			// Example: LANDSCAPE+nl.vallano.rotate.PERAPP sets that extra to true.
			for (int i = 1; i < parts.length; i++)
				intent.putExtra (parts[i], true);
			controller.withIntent (intent).startCommand (0, startId++);
			show (action, controller.get ());
		}
	}

	private void show (String step, RotateService service) {
		// Posted work runs first, so the printout reflects it.
		shadowOf (Looper.getMainLooper ()).idle ();
		System.out.println ("After " + step + ":");
		Notification notification = shadowOf ((NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE)).getNotification (1);
		if (notification != null)
			System.out.println ("  notification: " + notification.extras.getCharSequence (Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence (Notification.EXTRA_TEXT));
		System.out.println ("  rotation in force: " + service.rotationState.rotation + ", source " + service.rotationState.source);
		// Every activity started since the last step is drained and printed.
		for (Intent screen = shadowOf (app).getNextStartedActivity (); screen != null; screen = shadowOf (app).getNextStartedActivity ())
			System.out.println ("  screen opened: " + (screen.getComponent () != null ? screen.getComponent ().getShortClassName () : screen.getAction ()));
		if (shadowOf (service).isStoppedBySelf ())
			System.out.println ("  the service stopped itself");
	}
}
