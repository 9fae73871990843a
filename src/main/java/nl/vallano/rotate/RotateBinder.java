package nl.vallano.rotate;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Binder;
import android.os.SystemClock;

public class RotateBinder extends Binder {
	private final RotateService service;

	RotateBinder (RotateService service) {
		this.service = service;
	}

	// Handles the broadcasts that RotateBroadcastReceiver forwards and the per-app choice of
	// SelectActivity; returns false for any other intent.
	boolean handleIntent (Intent intent) {
		String action = intent.getAction ();
		if (Intent.ACTION_SCREEN_OFF.equals (action)) {
			// The keyguard locks some time after the screen goes off, so the state is checked again later.
			long now = SystemClock.elapsedRealtime ();
			// Two alarms, at 1 s and 5 s, catch a keyguard that locks late. Each has its own
			// PendingIntent, so the second set does not replace the first.
			service.alarmManager.set (AlarmManager.ELAPSED_REALTIME_WAKEUP, now + 1000L, service.screenOffAlarmIntent1);
			service.alarmManager.set (AlarmManager.ELAPSED_REALTIME_WAKEUP, now + 5000L, service.screenOffAlarmIntent2);
			service.refreshPerAppCheck ();
		} else if (Intent.ACTION_SCREEN_ON.equals (action)) {
			service.refreshPerAppCheck ();
			service.updateRotationState (false);
		} else if (Intent.ACTION_USER_PRESENT.equals (action) || "nl.vallano.rotate.SCREEN_OFF_ALARM_1".equals (action)
				|| "nl.vallano.rotate.SCREEN_OFF_ALARM_2".equals (action)) {
			service.updateRotationState (false);
		} else if (Intent.ACTION_DOCK_EVENT.equals (action) || Intent.ACTION_POWER_CONNECTED.equals (action)
				|| Intent.ACTION_POWER_DISCONNECTED.equals (action) || Intent.ACTION_HEADSET_PLUG.equals (action)) {
			// These events change which source applies, so the system state is read before the
			// rotation is worked out again.
			service.readSystemState ();
			service.updateRotationState (true);
		} else if (intent.getBooleanExtra ("nl.vallano.rotate.PERAPP", false) && Rotation.parse (action) != null) {
			service.rotationState.source = RotationSource.PERAPP;
			service.rotationState.rotation = Rotation.parse (action);
			service.saveRotation ();
			service.updateState (true);
		} else
			return false;
		return true;
	}
}
