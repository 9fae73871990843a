/*
 * Keeps the screen orientation in line with a chosen rotation, which may come from a global,
 * per-app, keyguard, dock, keyboard, headphone or charging setting. Broadcasts, configuration
 * changes, preference changes, license callbacks and start intents lead to updateRotationState,
 * which picks the source. When the result differs it calls updateState, which checks the license,
 * writes the system rotation settings, sets the orientation of an invisible overlay view, and
 * refreshes the notification and home-screen widgets. onCreate must run initServices before
 * registerListeners and migratePreferences, which use the managers, observer and per-app
 * preferences it creates. Helper runnables and listeners receive this service and share
 * rotationState with it.
 */
package nl.vallano.rotate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EnumSet;
import java.util.Iterator;

import nl.vallano.license.LicenseHelper;
import nl.vallano.license.LicenseListener;
import nl.vallano.license.LicenseManager;
import unnamed.AppInit;
import unnamed.Compat;
import unnamed.NotificationBuilder;

public class RotateService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, LicenseListener {	
	/**
	 * Current rotation and the source it came from; updateRotationState compares it with a copy to
	 * decide whether anything must be reapplied.
	 */
	final RotationState rotationState = new RotationState (this);
	
	private WindowManager windowManager;
	private ActivityManager activityManager;
	private KeyguardManager keyguardManager;
	SharedPreferences preferences;
	/**
	 * Separate preference file keyed by package name, each value a rotation string written by
	 * saveRotation when the source is per-app.
	 */
	SharedPreferences perAppPreferences;
	LicenseManager licenseManager;	
	
	/**
	 * Overlay view whose layoutParams.screenOrientation forces the display orientation; it is
	 * attached only while a specific orientation is requested and the license holds.
	 */
	private View dummyView;

	private WindowManager.LayoutParams layoutParams;

	private RotateBroadcastReceiver broadcastReceiver;

	OrientationListener orientationListener;

	private RotateBinder binder;
	
	SettingsObserver settingsObserver;
	Handler handler;
	
	/**
	 * License state captured once in initServices; updateState stops the service when a licensed
	 * state later differs from it.
	 */
	private int initialLicenseState;
	
	/**
	 * Rotations offered as notification and widget buttons, read from the "NotificationRotations"
	 * preference; updateNotification and updateWidgets call methods on it, so it must be read
	 * before they run.
	 */
	private EnumSet<Rotation> rotations;

	AlarmManager alarmManager;

	/**
	 * Last foreground component seen while unlocked with the screen on, so a keyguard rotation can
	 * win first only while the lock screen sits over that same app.
	 */
	private ComponentName lastAppComponent = null;
	private ComponentName currentComponent = null;
	/**
	 * Never null: "" stands for no known app, and updateForegroundApp reports a change whenever
	 * this string differs from its previous value.
	 */
	String currentPackage = "";
	/**
	 * Device state flags kept current by the broadcast receiver, onConfigurationChanged and
	 * readSystemState; each one enables one step of the source chain in updateRotationState.
	 */
	private boolean keyboardOpen = false;
	private boolean headphonesPlugged = false;
	private boolean keyguardLocked = false;
	private boolean docked = false;
	private boolean charging = false;
	private boolean allRotationsAllowed = false;
	
	/**
	 * PendingIntents built in initServices; the two alarm intents are cancelled in onDestroy, the
	 * other two back the notification and widget taps.
	 */
	PendingIntent screenOffAlarmIntent1 = null;
	PendingIntent screenOffAlarmIntent2 = null;
	private PendingIntent selectActivityIntent = null;
	private PendingIntent nextRotationIntent = null;
	private final Runnable checkAppRunnable = new CheckAppRunnable(this);

	/**
	 * Cache of what the notification last showed; updateNotification rebuilds only when one of
	 * these differs. lastNotificationText starts null, so the first call always counts as changed.
	 */
	private String lastNotificationText = null;
	private int lastNotificationIcon = -2;
	private EnumSet<Rotation> lastRotations = null;
	private Rotation lastRotation = null;
	private String lastAppLabel = null;
	private boolean lastNotificationPopup = false;
	private boolean lastShowNotification = false;
	private boolean lastShowNotificationIcon = false;	
	
	@Override
	public void onCreate () {
		super.onCreate ();
		// The preferences are loaded before anything else because the "EnableApp" flag decides
		// whether the service initialises at all.
		preferences = PreferenceManager.getDefaultSharedPreferences (this);
		boolean enabledApp = preferences.getBoolean ("EnableApp", true); 
		// A disabled app stops without initialising, which leaves the managers and handler null;
		// onDestroy checks each of them for that reason.
		if (!enabledApp) 
			stopSelf ();
		else {
			initServices (); 
			setupOverlay ();
			registerListeners ();
			migratePreferences ();
			// The keyboard state is read from the system configuration here because
			// onConfigurationChanged reports only later changes.
			keyboardOpen = Resources.getSystem ().getConfiguration ().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
			// Forced, since the foreground app has not yet been seen to change and the start state
			// must still be applied.
			updateRotationState (true);
			refreshPerAppCheck ();
		}
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public void onDestroy () {
		super.onDestroy ();
		// Removing the overlay releases the orientation it forces; failures while detaching are
		// ignored so the rest of the teardown still runs.
		if (dummyView != null && dummyView.getParent () != null) {
			try {
				windowManager.removeView (dummyView);
			} catch (Exception e) { }
		}
		if (orientationListener != null)
			orientationListener.disable ();
		resetWidgets ();
		if (alarmManager != null) {			
			alarmManager.cancel (screenOffAlarmIntent1);
			alarmManager.cancel (screenOffAlarmIntent2);
		}
		if (settingsObserver != null)
			getContentResolver ().unregisterContentObserver (settingsObserver);
		if (preferences != null) 
			preferences.unregisterOnSharedPreferenceChangeListener (this);
		if (broadcastReceiver != null) 
			unregisterReceiver (broadcastReceiver);
		// Notification id 1 is the single id this service posts, updates and cancels.
		Compat.impl.cancelNotification (this, 1);
		if (licenseManager != null)
			licenseManager.removeListener (this);
		// handler is set only when initServices ran, so only then does teardown clear queued
		// runnables and return the system to sensor rotation with USER_ROTATION 0, the natural
		// orientation.
		if (handler != null) {
			handler.removeCallbacksAndMessages (null);
			try {
				Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
				Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 0);
			} catch (Exception e) { }
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@SuppressWarnings("deprecation")
	public void onStart (Intent intent, int startId) {
		// Older platforms call onStart; it forwards to onStartCommand with zero flags so both
		// paths share one dispatch.
		onStartCommand (intent, 0, startId);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {		
		// The license helper runs on every start command, before the enabled flag and the intent
		// action are looked at.
		LicenseHelper.check (this);
		boolean enabledApp = preferences.getBoolean ("EnableApp", true); 
		if (!enabledApp) {
			resetWidgets ();
			stopSelf ();
			return START_NOT_STICKY;
		} else if (intent != null && intent.getAction () != null && !Intent.ACTION_BOOT_COMPLETED.equals (intent.getAction ())) {
			if ("nl.vallano.rotate.SELECTACTIVITY".equals (intent.getAction ())) {
				// The foreground check is queued for one second later, and any earlier queued
				// check is dropped by scheduleCheck.
				scheduleCheck ();
				startActivity (new Intent (this, SelectActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else if ("nl.vallano.rotate.UPDATE".equals (intent.getAction ())) {
				updateRotationState (false);
			} else if ("nl.vallano.rotate.ACCESSIBILITY_OFF".equals(intent.getAction())) {
				refreshPerAppCheck ();
			} else if (intent.getBooleanExtra ("nl.vallano.rotate.FROMTASKER", false)) {
				Rotation rotation = Rotation.parse (intent.getAction ());
				if (rotation != null) {
					rotationState.rotation = rotation;
					rotationState.source = RotationSource.GLOBAL;
					saveRotation();
					updateState(true);
				}
			} else if (intent.getAction ().equals("nl.vallano.rotate.HANDLEURI")) {
				if (licenseManager != null)
					licenseManager.handleUri (intent.getParcelableExtra ("nl.vallano.rotate.INTENT"));
			} else if (binder.handleIntent(intent)) {
				return START_STICKY;
			} else if (intent.getAction ().equals ("nl.vallano.rotate.NEXT")) {
				// NEXT steps through the rotations currently shown in the notification and keeps
				// the active source; the set is read here too, since no update may have run yet.
				rotations = Rotation.fromPreference (this, "NotificationRotations");
				rotationState.rotation = rotationState.rotation.next (rotations);
				saveRotation();
				updateState(true);
			} else {
				try {
					Rotation rotation = Rotation.parse(intent.getAction());
					if (rotation != null) {
						rotationState.rotation = rotation;
						saveRotation();
						updateState(true);
					}
				} catch (Exception e) { }
			}
		} else 
			updateState (false);
		return START_STICKY;
	}

	private void scheduleCheck() {
		// Removing before posting keeps at most one pending check, so repeated calls only push the
		// check back to one second from the last call.
		handler.removeCallbacks(checkAppRunnable);
		handler.postDelayed(checkAppRunnable, 1000L);
	}

	final void refreshPerAppCheck() {
		// With per-app rotation enabled but no accessibility service active, the fallback runnable
		// is posted to handle the missing service.
		if (preferences.getBoolean("PerAppPreferences", true) && !isAccessibilityActive()){
			postFallback();
		}
		// Polling is used only with per-app enabled, the screen on, and the accessibility service
		// in polling mode but not connected; the first check runs after 250 ms, otherwise any
		// pending check is removed.
		if (preferences.getBoolean("PerAppPreferences", true) && Compat.impl.isScreenOn(this) && !RotateAccessibilityService.isConnected() && RotateAccessibilityService.isPollingMode()  ) {
			handler.postDelayed(checkAppRunnable, 250L);
		} else {
			handler.removeCallbacks(checkAppRunnable);
		}
	}

	private boolean isPerAppActive() {
		// Per-app rotation counts as active only when it is enabled and the accessibility service
		// is either connected or polling.
		return preferences.getBoolean("PerAppPreferences", true) && (RotateAccessibilityService.isPollingMode() || RotateAccessibilityService.isConnected());
	}

	final void updateRotationState (boolean forceUpdate) {
		// Without a license nothing is changed; an invalid license stops the service outright.
		if (licenseManager == null || !licenseManager.isLicensed()) return;
		if (licenseManager.isInvalid())
			stopSelf ();
		else if (updateForegroundApp () || forceUpdate) {
			// The copy taken before the source chain runs lets sameAs detect that nothing changed,
			// so the settings, overlay, notification and widgets are left alone.
			RotationState oldRotationState = new RotationState (this, rotationState);
			// The first active source that has a stored rotation wins; the global setting is the fallback.
			if (keyguardLocked && (currentComponent == null || currentComponent.equals (lastAppComponent)) && rotationState.tryApply (RotationSource.KEYGUARD)) {
				
			} else if (isPerAppActive () && !currentPackage.equals (getPackageName ()) && rotationState.tryApply (RotationSource.PERAPP)) {
				
			} else if (keyguardLocked && rotationState.tryApply (RotationSource.KEYGUARD)) {
				
			} else if (docked && rotationState.tryApply (RotationSource.DOCKED)) {
				
			} else if (keyboardOpen && rotationState.tryApply (RotationSource.KEYBOARD)) {
				
			} else if (headphonesPlugged && rotationState.tryApply (RotationSource.HEADPHONE)) {
				
			} else if (charging && rotationState.tryApply (RotationSource.CHARGING)) {
				
			} else
				rotationState.tryApply (RotationSource.GLOBAL);
			// Unchanged rotation and source end here, which also avoids a toast on every
			// foreground check.
			if (rotationState.sameAs (oldRotationState))
				return;
			updateState (true);
		}
	}
	
	private ComponentName getForegroundActivity() {
		ComponentName componentName = null;
		// A connected accessibility service supplies the component; otherwise the top activity of
		// the first running task is used.
		if (RotateAccessibilityService.isConnected()) {
			componentName = RotateAccessibilityService.getCurrentComponent();
		} else  {
			// An empty task list throws here; updateForegroundApp catches it and keeps the
			// previous package.
			componentName = activityManager.getRunningTasks(1).get(0).topActivity;
		}
		// A null result means the component is ignored: this app's own activities, classes whose
		// name contains "AlertDialog", and, before Lollipop, system UI and one search widget
		// class. For example, "com.android.systemui/.Foo" on API 19 yields null.
		if (componentName != null && componentName.getPackageName () != null && componentName.flattenToString () != null && componentName.getClassName () != null) {
			if (componentName.getPackageName ().equals (getPackageName ()) || componentName.getClassName ().contains ("AlertDialog") )
				componentName = null;
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (componentName.getPackageName ().equals ("com.android.systemui") || componentName.flattenToString ().startsWith ("com.google.android.googlequicksearchbox/android.widget.")))
				componentName = null;  
		} else
			componentName = null;
		return componentName;
	}

	/**
	 * Reports true when the foreground package or the keyguard state changed since the last call,
	 * which lets updateRotationState skip work otherwise.
	 */
	private boolean updateForegroundApp() {
		String oldPackage = currentPackage;
		boolean oldKeyguardLocked = keyguardLocked;
		keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode ();
		
		try {
			currentComponent = getForegroundActivity();
			if (currentComponent != null) {
				currentPackage = currentComponent.getPackageName ();
				// getPackageName is checked for null so currentPackage keeps its never-null rule.
				if (currentPackage == null)
					currentPackage = "";
				// Only an unlocked, screen-on foreground counts as the last app, so lock screen
				// activities never replace it.
				if (!keyguardLocked && Compat.impl.isScreenOn (this))
					lastAppComponent = currentComponent;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && keyguardLocked)
				currentPackage = "";
		}
		catch (Exception e) {}
		return !currentPackage.equals(oldPackage) || oldKeyguardLocked != keyguardLocked;
	}

	final void saveRotation() {
		// Per-app rotations go to the per-app file under the current package; other sources use
		// their own key in the main preferences. Writes to the main preferences also reach
		// onSharedPreferenceChanged, since this service listens on that file.
		if (rotationState.source.equals (RotationSource.PERAPP))
			perAppPreferences.edit().putString (currentPackage, rotationState.rotation.toString ()).commit();
		else
			preferences.edit ().putString (rotationState.source.getPreferenceKey (), rotationState.rotation.toString ()).commit ();
		// The backup service is told after each save so the stored rotations are included in the
		// next backup.
		BackupManager.dataChanged (getPackageName ());			
	}
	
	private PendingIntent getNotificationIntent() {
		// With "NotificationPopup" on, a tap opens the selection screen; otherwise it steps to the
		// next rotation.
		return preferences.getBoolean ("NotificationPopup", true)?selectActivityIntent:nextRotationIntent;
	}
	
	@SuppressLint("InlinedApi")
	private void updateNotification() {

		// Holds a view id while the button loop walks from button1 to button5.
		int r = 0;
		String notificationText = getString(R.string.app_label);
		String text = null;
		int icon = 0;
		
		// Without a license the notification shows the unlicensed text and the manual rotation
		// icon instead of the current state.
		if (licenseManager == null || !licenseManager.isLicensed()) {
			text = getString(R.string.unlicensed);
			icon = Rotation.MANUAL.getIconRes();
		} else {
			// A non-global source adds its suffix to the label, so the user can see which setting
			// chose the rotation.
			if (rotationState.source.equals (RotationSource.GLOBAL))
				text = getString(rotationState.rotation.getLabelRes());
			else
				text = getString(rotationState.rotation.getLabelRes()) + " " + getString(rotationState.source.getSuffixRes());
			icon = rotationState.rotation.getIconRes();
		}

		final boolean showNotification = preferences.getBoolean("ShowNotification", true);
		final boolean showIcon = preferences.getBoolean("ShowNotificationIcon", true);
		final boolean currentNotificationPopup = preferences.getBoolean("NotificationPopup", true);

		// All visible inputs are compared with the cached values; any difference rebuilds and
		// reposts, otherwise the method does nothing.
		boolean changed = !text.equals(lastNotificationText) || icon != lastNotificationIcon || lastNotificationPopup != currentNotificationPopup
				         || !rotations.equals(lastRotations) || !rotationState.rotation.equals(lastRotation) || !notificationText.equals(lastAppLabel)
				         || lastShowNotificationIcon != showIcon || lastShowNotification != showNotification;
		
		if (changed) {
			
			NotificationBuilder builder = new NotificationBuilder(this);
			builder.setSmallIcon(icon);
			builder.setContentTitle(notificationText);
			builder.setContentText(text);
			builder.setOngoing(true);
			builder.setOnlyAlertOnce(true);
			builder.setContentIntent(getNotificationIntent());
			builder.setVisibility(Notification.VISIBILITY_SECRET);
			builder.setCategory("service");

			// The icon setting picks default or minimum priority and an extreme "when" value,
			// moving the entry between the two ends of priority and time.
			if (showIcon) {
				builder.setPriority(Notification.PRIORITY_DEFAULT);
				builder.setWhen(Integer.MAX_VALUE);
			} else {
				builder.setPriority(Notification.PRIORITY_MIN);
				builder.setWhen(Integer.MIN_VALUE);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification);
				notificationLayout.setTextViewText(R.id.title, getString(R.string.app_label));
				notificationLayout.setTextViewText(R.id.text, text);
				notificationLayout.setImageViewResource(R.id.icon, icon);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					notificationLayout.setInt (R.id.notification_layout, "setBackgroundResource", getResources().getIdentifier("@android:drawable/notification_bg", null, null));
					notificationLayout.setInt(R.id.icon, "setBackgroundResource", getResources().getIdentifier("@android:drawable/notification_template_icon_bg", null, null));
				}
				r = R.id.button1;
				// The loop relies on the generated ids button1 to button5 being consecutive; with
				// three rotations, buttons 1 to 3 are shown and buttons 4 and 5 are hidden.
				for (Iterator<Rotation> it = rotations.iterator(); r <= R.id.button5; r++) {
					if (it.hasNext()) {
						Rotation rotationItem = it.next();
						notificationLayout.setViewVisibility(r, View.VISIBLE);
						// Each button's image depends on the current rotation, so the active
						// choice can look different from the others.
						notificationLayout.setImageViewResource(r, rotationItem.getNotificationIconRes(rotationState.rotation));
						notificationLayout.setOnClickPendingIntent(r, rotationItem.getPendingIntent(this));
					} else 
						notificationLayout.setViewVisibility(r, View.GONE);
				}
				builder.setContent(notificationLayout);
			}

			Notification notification = builder.build();

			if (showNotification) {
				try {
					// When the icon setting changes, the old notification is cancelled first so
					// the new priority is posted fresh rather than applied as an update.
					if (showIcon != lastShowNotificationIcon)
						Compat.impl.cancelNotification(this, 1);
					Compat.impl.showNotification(this, 1, notification);
				} catch (Exception e) {
					// A failed post is retried once after a cancel; a second failure is logged and
					// thrown as a RuntimeException.
					try {
						Compat.impl.cancelNotification (this, 1);
						Compat.impl.showNotification(this, 1, notification);
					} catch (Exception e2) {
						Log.e ("RotateService", "Cannot update notification");
						throw new RuntimeException("Cannot update notification on second try.");
					}
				}
			} else
				Compat.impl.cancelNotification (this, 1);
			// The cache is written only after a post or cancel returns, so a thrown failure leaves
			// it stale and the next call retries.
			lastNotificationText = text;
			lastNotificationIcon = icon;
			lastNotificationPopup = currentNotificationPopup;
			lastRotations = rotations;
			lastRotation = rotationState.rotation;
			lastAppLabel = notificationText;
			lastShowNotificationIcon = showIcon;
			lastShowNotification = showNotification;
		} 
	}


	private void updateWidgets() {

		// The two small widget variants show one button with the current rotation's icon and the
		// same tap action as the notification.
		RemoteViews smallWidget = new RemoteViews (getPackageName (), R.layout.smallwidget);
		smallWidget.setOnClickPendingIntent(R.id.smallWidgetButton, getNotificationIntent ());
		smallWidget.setImageViewResource(R.id.smallWidgetButton, rotationState.rotation.getWidgetIconRes(rotationState.rotation));

		RemoteViews smallWidgetBlack = new RemoteViews (getPackageName (), R.layout.smallwidgetblack);
		smallWidgetBlack.setOnClickPendingIntent(R.id.smallWidgetButton, getNotificationIntent ());
		smallWidgetBlack.setImageViewResource(R.id.smallWidgetButton, rotationState.rotation.getBlackWidgetIconRes(rotationState.rotation));

		RemoteViews widget = new RemoteViews (getPackageName (), R.layout.widget);
		RemoteViews widgetBlack = new RemoteViews (getPackageName (), R.layout.widgetblack);

		int r = R.id.widgetButton1;
		// Full widgets mirror the notification buttons in the same order, and rely on
		// widgetButton1 to widgetButton5 being consecutive ids.
		for (Iterator<Rotation> it = rotations.iterator (); r <= R.id.widgetButton5; r++) {
			if (it.hasNext ()) {
				Rotation rotationItem = it.next ();
				widget.setViewVisibility(r, View.VISIBLE);
				widget.setImageViewResource (r, rotationItem.getWidgetIconRes (rotationState.rotation));
				widget.setOnClickPendingIntent (r, rotationItem.getPendingIntent (this));
				widgetBlack.setViewVisibility(r, View.VISIBLE);
				widgetBlack.setImageViewResource (r, rotationItem.getBlackWidgetIconRes (rotationState.rotation));
				widgetBlack.setOnClickPendingIntent (r, rotationItem.getPendingIntent (this));
			} else {
				widget.setViewVisibility(r, View.GONE);
				widgetBlack.setViewVisibility(r, View.GONE);
			}
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// Every widget instance of each provider class is updated with one shared view tree.
		appWidgetManager.updateAppWidget (appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetProvider.class)), widget);
		appWidgetManager.updateAppWidget (appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetSmallProvider.class)), smallWidget);
		appWidgetManager.updateAppWidget (appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetBlackProvider.class)), widgetBlack);
		appWidgetManager.updateAppWidget (appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetSmallBlackProvider.class)), smallWidgetBlack);
		
	}						

	private void resetWidgets() {
		
		// The first PendingIntent is cancelled and then obtained again, so the widgets get a newly
		// created intent rather than the one that existed before.
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, RotateSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		pi.cancel ();
		pi = PendingIntent.getActivity(this, 0, new Intent(this, RotateSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

		RemoteViews smallWidget = new RemoteViews (getPackageName (), R.layout.smallwidget);
		smallWidget.setOnClickPendingIntent(R.id.smallWidgetButton, pi);
		// Widgets go back to the manual icon, and a tap anywhere opens the settings screen.
		smallWidget.setImageViewResource(R.id.smallWidgetButton, Rotation.MANUAL.getWidgetIconRes(null));

		RemoteViews smallWidgetBlack = new RemoteViews (getPackageName (), R.layout.smallwidgetblack);
		smallWidgetBlack.setImageViewResource(R.id.smallWidgetButton, Rotation.MANUAL.getBlackWidgetIconRes(null));
		smallWidgetBlack.setOnClickPendingIntent(R.id.smallWidgetButton, pi);

		RemoteViews widget = new RemoteViews (getPackageName (), R.layout.widget);
		RemoteViews widgetBlack = new RemoteViews (getPackageName (), R.layout.widgetblack);

		widget.setViewVisibility(R.id.widgetButton1, View.VISIBLE);
		widget.setImageViewResource (R.id.widgetButton1, Rotation.MANUAL.getWidgetIconRes(null));
		widget.setOnClickPendingIntent (R.id.widgetButton1, pi);
		widgetBlack.setViewVisibility(R.id.widgetButton1, View.VISIBLE);
		widgetBlack.setImageViewResource (R.id.widgetButton1, Rotation.MANUAL.getBlackWidgetIconRes(null));
		widgetBlack.setOnClickPendingIntent (R.id.widgetButton1, pi);

		// Buttons 2 to 5 are hidden yet still given the settings intent, so no button keeps the
		// earlier rotation action.
		for (int r = R.id.widgetButton2; r <= R.id.widgetButton5; r++) {
			widget.setViewVisibility(r, View.GONE);
			widget.setOnClickPendingIntent (r, pi);
			widgetBlack.setViewVisibility(r, View.GONE);
			widgetBlack.setOnClickPendingIntent (r, pi);
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		appWidgetManager.updateAppWidget (appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetProvider.class)), widget);
		appWidgetManager.updateAppWidget (appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetSmallProvider.class)), smallWidget);
		appWidgetManager.updateAppWidget (appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetBlackProvider.class)), widgetBlack);
		appWidgetManager.updateAppWidget (appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetSmallBlackProvider.class)), smallWidgetBlack);
		
	}

	private void removeOverlayView() {
		// The overlay is removed only when the rotation has no specific orientation or the license
		// is missing; otherwise it stays for applyScreenOrientation to update in place.
		if ((rotationState.rotation.getScreenOrientation () == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || licenseManager == null || !licenseManager.isLicensed()) && dummyView.getParent () != null) 
			try {
				windowManager.removeView (dummyView);
			} catch (Exception e) { 
			}
	}
	
	@SuppressLint("InlinedApi")
	private void applySystemRotation() {
		
		if (licenseManager == null || !licenseManager.isLicensed()) return;
		// From Android M on, writing system settings needs user permission; without it the
		// fallback runnable is posted and nothing is written.
		if (!hasWriteSettingsPermission()) {
			postFallback();
			return;
		}
		try {
			if (rotationState.rotation.usesAutoRotation()) {
				// Observation is paused around the write so the settings observer does not see
				// this service's own change to accelerometer rotation.
				settingsObserver.stopObserving();
				Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
				settingsObserver.startObserving();
			} else {
				// An unspecified orientation pins the user rotation to the current one; otherwise
				// the rotation's own surface rotation is written, and the rest is posted to
				// ApplyRotationRunnable.
				if (rotationState.rotation.getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) 
					Settings.System.putInt (getContentResolver(), Settings.System.USER_ROTATION, Rotation.getCurrent(this).getSurfaceRotation(this));
				else 
					Settings.System.putInt (getContentResolver(), Settings.System.USER_ROTATION, rotationState.rotation.getSurfaceRotation(this));
				handler.post(new ApplyRotationRunnable(this));
			}
		} catch (SecurityException e) {
		}
	}

	private boolean hasOverlayPermission() {
		// Before Android M, overlay and settings permissions are granted at install time, so both
		// checks return true there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.canDrawOverlays(this);
	}

	private boolean hasWriteSettingsPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	private boolean isAccessibilityActive() {
		// Any one of polling mode, a live connection or the service being enabled in settings
		// counts as active.
		return RotateAccessibilityService.isPollingMode() || RotateAccessibilityService.isConnected() || RotateAccessibilityService.isEnabled(this);
	}


	final void applyScreenOrientation() {
		// With all rotations allowed by the system, or any rotation other than AUTOPORTRAIT, the
		// orientation comes straight from the rotation and the sensor listener is switched off.
		if (allRotationsAllowed || !rotationState.rotation.equals(Rotation.AUTOPORTRAIT)) {
			orientationListener.disable();
			layoutParams.screenOrientation = rotationState.rotation.getScreenOrientation ();
		} else {
			orientationListener.enable ();
			// A negative orientation means no sensor reading yet, so the overlay keeps its
			// previous orientation.
			int orientation = orientationListener.getOrientation();
			if (orientation < 0) {
			} else {
				Rotation rotation = Rotation.fromOrientation(this, orientation);
				if (rotationState.rotation.equals(Rotation.AUTOPORTRAIT)) {
					// For AUTOPORTRAIT, a portrait or flipped portrait reading is followed; a
					// landscape reading keeps whichever portrait is already set, or falls back to
					// normal portrait.
					if (rotation.equals(Rotation.PORTRAIT) || rotation.equals(Rotation.PORTRAITFLIPPED)) {
						layoutParams.screenOrientation = rotation.getScreenOrientation();
						orientationListener.setLastRotation(rotation.getSurfaceRotation(this));
					} else if (layoutParams.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							&& layoutParams.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
						layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else if (rotationState.rotation.equals(Rotation.AUTOLANDSCAPE)) {
					if (rotation.equals(Rotation.LANDSCAPE) || rotation.equals(Rotation.LANDSCAPEFLIPPED)) {
						layoutParams.screenOrientation = rotation.getScreenOrientation();
						orientationListener.setLastRotation(rotation.getSurfaceRotation(this));
					} else if (layoutParams.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
							&& layoutParams.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
						layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else if (rotationState.rotation.equals(Rotation.FORCEDAUTO)) {
					layoutParams.screenOrientation = rotation.getScreenOrientation();
					orientationListener.setLastRotation(rotation.getSurfaceRotation(this));
				}

			}

		}
		// Rotations without a specific orientation, and unlicensed states, end here without
		// attaching the overlay.
		if (rotationState.rotation.getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || licenseManager == null || !licenseManager.isLicensed()) return;
		if (!hasOverlayPermission()) {
			postFallback();
			return;
		}
		// An attached overlay only has its layout updated; a detached one is added.
		if (dummyView.getParent () != null) 
			windowManager.updateViewLayout (dummyView, layoutParams);
		else {
			try {
				windowManager.addView(dummyView, layoutParams);
			} catch (SecurityException e) {
				postFallback ();
			} catch (Exception e) {
				// If adding fails for some reason other than permission, the view is removed in
				// case it is half attached, and added once more.
				try {
					windowManager.removeView(dummyView);
				} catch (Exception e2) { }
				try {
					windowManager.addView(dummyView, layoutParams);
				} catch (Exception e2) { }

			}
		}
	}

	private void postFallback() {
		// The fallback runs later on the handler, not inside the current call.
		handler.post(new FallbackRunnable(this));
	}

	final void updateState(boolean isUserChange) {
		// Each license check that fails stops the service; a check that throws counts as failed.
		if (licenseManager == null) {
			stopSelf();
			return;
		}
		licenseManager.refresh();
		if (licenseManager.isBlocked()) {
			stopSelf();
			return;
		} 
		try {
			if (licenseManager.isTampered()) {
				stopSelf();
				return;
			}
		} catch (Exception e) { 
			stopSelf();
			return;
		}
		// The button set is reread on every update so preference changes appear in the
		// notification and widgets.
		rotations = Rotation.fromPreference (this, "NotificationRotations");
		boolean isLocked = false;
		// LOCK resolves to the rotation the device shows now: if the device is in landscape, that
		// landscape rotation is stored and the toast reports it as locked.
		if (Rotation.LOCK.equals(rotationState.rotation)) {
			rotationState.rotation = Rotation.getCurrent (this);
			saveRotation ();
			isLocked = true;
		}
		int currentLicenseState = licenseManager.getState();
		// The apply steps run when unlicensed, which releases the overlay and shows the unlicensed
		// notification, or when the license state still equals the state captured at start; a
		// licensed state that differs stops the service.
		if (!licenseManager.isLicensed() || currentLicenseState == initialLicenseState) {
			removeOverlayView ();
			// The order matters: the overlay is released before the system rotation is written and
			// the new orientation set.
			applySystemRotation();
			applyScreenOrientation();

			updateNotification();
			updateWidgets ();
			if (licenseManager.isLicensed () && isUserChange && preferences.getBoolean("ShowToast", false)) {
				if (isLocked) {
					Toast.makeText(this, getString(R.string.locked_orientation, getString(rotationState.rotation.getLabelRes())), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.changed_orientation, getString(rotationState.rotation.getLabelRes())), Toast.LENGTH_SHORT).show();
				}
			}
			// Each required flag bit must be granted: required 0b0110 with granted 0b0100 gives
			// 0b0100, which differs, so the service stops.
			if (licenseManager.isFlagCheckEnabled () && (licenseManager.getGrantedFlags() & licenseManager.getRequiredFlags()) != licenseManager.getRequiredFlags())
				stopSelf ();
		} else
			stopSelf ();
	}

	@SuppressLint({"InlinedApi", "RtlHardcoded"})
	private void setupOverlay() {
		// an invisible overlay view whose requested orientation forces the screen rotation
		dummyView = new View(getApplicationContext());
		// A zero-size overlay that cannot take focus or touches is shown over the lock screen and
		// laid out without screen limits, so it affects only orientation.
		layoutParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.OPAQUE);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = -1;
		layoutParams.y = -1;
		// The overlay starts at the current orientation, so attaching it first does not rotate the
		// screen.
		layoutParams.screenOrientation = Rotation.getCurrent (this).getScreenOrientation ();
		Compat.impl.setLayerType(dummyView, View.LAYER_TYPE_HARDWARE, null);
	}
	
	private void initServices() {
		AppInit.init();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		handler = new Handler();
		broadcastReceiver = new RotateBroadcastReceiver();
		orientationListener = new OrientationListener(this, this);
		binder = new RotateBinder(this);
		// The observer shares the service handler, so its callbacks run on the same thread as the
		// posted runnables.
		settingsObserver = new SettingsObserver(this, handler);
		// the first pass cancels any existing pending intents, the second creates fresh ones
		for (int pending = 0; pending <= 1; pending++) {
			screenOffAlarmIntent1 = PendingIntent.getBroadcast(this, 0, new Intent("nl.vallano.rotate.SCREEN_OFF_ALARM_1", null, this, RotateBroadcastReceiver.class), 0);
			screenOffAlarmIntent2 = PendingIntent.getBroadcast(this, 0, new Intent("nl.vallano.rotate.SCREEN_OFF_ALARM_2", null, this, RotateBroadcastReceiver.class), 0);
			selectActivityIntent = PendingIntent.getService(this, 0, new Intent ("nl.vallano.rotate.SELECTACTIVITY", null, this, RotateService.class), 0);
			nextRotationIntent = PendingIntent.getService(this, 0, new Intent("nl.vallano.rotate.NEXT", null, this, RotateService.class), 0);
			assert screenOffAlarmIntent1 != null;
			assert screenOffAlarmIntent2 != null;
			assert selectActivityIntent != null;
			assert nextRotationIntent != null;
			if (pending == 0) {
				screenOffAlarmIntent1.cancel();
				screenOffAlarmIntent2.cancel();
				selectActivityIntent.cancel();
				nextRotationIntent.cancel();
			}
		}
		// Per-app rotations live in their own preference file named after the package.
		perAppPreferences = getSharedPreferences (getPackageName () + "_PerApp_preferences", MODE_PRIVATE);
		licenseManager = LicenseManager.getInstance (getApplicationContext());
		// The initial license state is read once here; updateState compares later states with it.
		initialLicenseState = licenseManager.getInitialState();
		try {
			// The system flag for all four rotations is read by name; if the lookup throws, all
			// rotations stay disallowed.
			allRotationsAllowed = getResources().getBoolean(Resources.getSystem ().getIdentifier ("config_allowAllRotations", "bool", "android"));
		} catch (Exception e) { }
	}

	@SuppressLint("InlinedApi")
	private void registerListeners() {
		if (licenseManager != null)
			licenseManager.addListener(this);
		settingsObserver.startObserving();
		preferences.registerOnSharedPreferenceChangeListener(this);
		IntentFilter filter = new IntentFilter ();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_DOCK_EVENT);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// The receiver hears screen, lock, dock, power and headset changes from now on.
		registerReceiver (broadcastReceiver, filter);
		// Sticky broadcasts are read once so the flags are right before the first update.
		readSystemState ();
	}

	private void migratePreferences() {
		// Runs only when the installed version code exceeds the stored one; storing 0 against
		// version 5 runs once, then 5 against 5 skips.
		int prefsVersion = preferences.getInt("Version", 0);
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo (getPackageName (), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) { }
		if (prefsVersion < versionCode) {
			preferences.edit ().putInt ("Version", versionCode).commit ();
			SharedPreferences.Editor editor = perAppPreferences.edit ();
			// Installed packages with a fixed name prefix get AUTO as their per-app default, while
			// existing entries keep their values.
			for (PackageInfo pi : getPackageManager().getInstalledPackages (PackageManager.GET_PERMISSIONS)) {
				if (pi.packageName.startsWith("com.parrot."))
					editor.putString(pi.packageName, perAppPreferences.getString(pi.packageName, Rotation.AUTO.toString()));
			}
			try {
				InputStream is = getAssets().open("ExceptionList.txt");
				BufferedReader reader = new BufferedReader (new InputStreamReader (is));
				// Each non-blank asset line not starting with ";" or "#" names a package that gets
				// AUTO unless it already has a value.
				for (String line = reader.readLine (); line != null; line = reader.readLine()) {
					line = line.trim();
					if (line.length () > 0 && !line.startsWith (";") && !line.startsWith ("#"))
						editor.putString (line, perAppPreferences.getString(line, Rotation.AUTO.toString()));
				}
				is.close();
			} catch (IOException e) { }
			editor.commit ();
			BackupManager.dataChanged(getPackageName ());
		}
	}

	@Override 
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// These two keys are written for other purposes and never affect rotation.
		if (key.equals ("FirstUseDate") || key.equals ("HashKey"))
			return;
		if (key.equals("EnableApp") && !prefs.getBoolean(key, true))
			stopSelf();
		else {
			if (key.equals("PerAppPreferences")) 
				refreshPerAppCheck();
			// Other changes are handled later on the handler, so the listener returns before any
			// rotation work runs.
			handler.post(new PreferenceChangeRunnable(this, key));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The hardware keyboard state feeds the keyboard source, and the forced update reapplies
		// the chain even if the app did not change.
		keyboardOpen = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		updateRotationState(true);
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("InlinedApi")
	final void readSystemState() {
	
		// registerReceiver with a null receiver returns the last sticky broadcast without
		// registering; a null result means none was sent, and the flag becomes false.
		Intent stickyIntent = registerReceiver (null, new IntentFilter (Intent.ACTION_DOCK_EVENT));
		if (stickyIntent != null) 
			docked = stickyIntent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED) != Intent.EXTRA_DOCK_STATE_UNDOCKED; 
		else 
			docked = false;

		stickyIntent = registerReceiver (null, new IntentFilter (Intent.ACTION_BATTERY_CHANGED));
		if (stickyIntent != null) 
			charging = stickyIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED , 0) != 0; 
		else 
			charging = false;

		stickyIntent = registerReceiver (null, new IntentFilter (Intent.ACTION_HEADSET_PLUG));
		// A missing "state" extra gives -1, which differs from 0 and so counts as plugged.
		if (stickyIntent != null) 
			headphonesPlugged = stickyIntent.getIntExtra("state", -1) != 0; 
		else 
			headphonesPlugged = false;
	
	}

	@Override
	public void onLicenseChanged(String result) {
		// License callbacks are handed to the handler so the work runs on the thread that created
		// it in initServices.
		handler.post(new LicenseChangedRunnable(this));
	}

	@Override
	public IBinder onBind (Intent intent) {
		// Binding is refused when the app is disabled, and the service stops.
		boolean enabledApp = preferences.getBoolean ("EnableApp", true); 
		if (!enabledApp) {
			stopSelf ();
			return null;
		} else
			return binder;
	}
	

}
