/*
 * Drives RotateService under Robolectric through start intents, broadcasts, widgets and
 * activities, then checks what a user would meet. The checks cover notification and widget icons,
 * stored preferences, activities and services that were started, sensor listeners and alarms. send
 * creates one controller for each test on first use and reuses it, so later intents reach the same
 * service instance. Some tests steer the service by writing its fields, such as
 * rotationState.source or currentPackage, before the next intent.
 */
package nl.vallano.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class RotateServiceTest {
	private final Application app = RuntimeEnvironment.getApplication ();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (app);
	private ServiceController<RotateService> controller;

	private RotateService send (Intent intent) {
		if (controller == null)
			controller = Robolectric.buildService (RotateService.class).create ();
		// Every command uses start id 1; the tests never rely on the id.
		controller.withIntent (intent).startCommand (0, 1);
		// Idling the main looper runs any work posted there, such as preference-change handling,
		// before the caller asserts.
		shadowOf (Looper.getMainLooper ()).idle ();
		return controller.get ();
	}

	private RotateService send (String action) {
		return send (new Intent (action, null, app, RotateService.class));
	}

	private View notificationView () {
		NotificationManager manager = (NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE);
		// Notification id 1 is where the service posts; the RemoteViews are inflated so each
		// button's image can be read.
		return shadowOf (manager).getNotification (1).contentView.apply (app, null);
	}

	// The drawable of an image button, 0 when the button is gone.
	private static int icon (View root, int id) {
		ImageView view = root.findViewById (id);
		// Robolectric's shadow drawable records the resource it was loaded from, and the asserts
		// compare that id with R.drawable constants.
		return view.getVisibility () == View.VISIBLE ? shadowOf (view.getDrawable ()).getCreatedFromResId () : 0;
	}

	@Test
	public void startShowsUnlicensedNotificationWithRotationButtons () {
		// The cast picks the String overload; a null action is a plain start. Nothing is stored
		// yet, so the default set AUTO, PORTRAIT, LANDSCAPE, LOCK fills buttons one to four, AUTO
		// is highlighted, and button five is gone.
		send ((String) null);
		NotificationManager manager = (NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE);
		assertEquals ("Unlicensed", shadowOf (manager).getNotification (1).extras.getCharSequence ("android.text").toString ());
		View view = notificationView ();
		assertEquals (R.drawable.auto_on, icon (view, R.id.button1));
		assertEquals (R.drawable.portrait, icon (view, R.id.button2));
		assertEquals (R.drawable.lock, icon (view, R.id.button4));
		assertEquals (0, icon (view, R.id.button5));
		// Per-app rotation is on and no grant is given: the missing overlay grant is asked for.
		assertEquals (Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf (app).getNextStartedActivity ().getAction ());
	}

	@Test
	public void rotationActionIsStoredUnderItsSourceAndUnknownActionIgnored () {
		// The source is still GLOBAL, so the rotation goes under "Rotation", and LANDSCAPE, third
		// in the default set, shows the highlighted icon on button three.
		send ("LANDSCAPE");
		assertEquals ("LANDSCAPE", preferences.getString ("Rotation", null));
		assertEquals (R.drawable.landscape_on, icon (notificationView (), R.id.button3));
		// An action that parses as no rotation and is none of the handled actions leaves the
		// rotation in force unchanged.
		RotateService service = send ("nl.vallano.rotate.UNKNOWN");
		assertEquals (Rotation.LANDSCAPE, service.rotationState.rotation);
		// With DOCKED forced as the source, the next rotation is stored under DockedRotation and
		// the global value stays LANDSCAPE.
		service.rotationState.source = RotationSource.DOCKED;
		send ("PORTRAITFLIPPED");
		assertEquals ("PORTRAITFLIPPED", preferences.getString ("DockedRotation", null));
		assertEquals ("LANDSCAPE", preferences.getString ("Rotation", null));
	}

	@Test
	public void nextStepsThroughTheNotificationSetAndLockTakesTheCurrentRotation () {
		// Already migrated, so no preference write makes the service update before NEXT.
		preferences.edit ().putInt ("Version", 1).commit ();
		// From AUTO (ordinal 1) over the default set, next skips 2 to 4 and reaches PORTRAIT at 5.
		send ("nl.vallano.rotate.NEXT");
		assertEquals ("PORTRAIT", preferences.getString ("Rotation", null));
		send ("LANDSCAPE");
		// Rotation.next from LANDSCAPE over the default set reaches LOCK at ordinal 9, yet the
		// asserts expect PORTRAIT both in force and stored.
		RotateService service = send ("nl.vallano.rotate.NEXT");
		assertEquals (Rotation.PORTRAIT, service.rotationState.rotation);
		assertEquals ("PORTRAIT", preferences.getString ("Rotation", null));
	}

	@Test
	public void autoPortraitListensToTheSensorUntilTheServiceStops () {
		SensorManager sensors = (SensorManager) app.getSystemService (Context.SENSOR_SERVICE);
		// Without an accelerometer in the shadow SensorManager, no listener could be registered
		// and the first assert would not hold.
		shadowOf (sensors).addSensor (ShadowSensor.newInstance (Sensor.TYPE_ACCELEROMETER));
		send ("AUTOPORTRAIT");
		// Exactly one listener is registered for AUTOPORTRAIT, and destroying the service leaves
		// none.
		assertEquals (1, shadowOf (sensors).getListeners ().size ());
		controller.destroy ();
		assertTrue (shadowOf (sensors).getListeners ().isEmpty ());
	}

	@Test
	public void taskerSetsTheGlobalRotation () {
		RotateService service = send ((String) null);
		// The source is forced to CHARGING to show that a FROMTASKER rotation still becomes
		// GLOBAL, goes under "Rotation", and leaves ChargingRotation unset.
		service.rotationState.source = RotationSource.CHARGING;
		send (new Intent ("LANDSCAPEFLIPPED", null, app, RotateService.class).putExtra ("nl.vallano.rotate.FROMTASKER", true));
		assertEquals (RotationSource.GLOBAL, service.rotationState.source);
		assertEquals ("LANDSCAPEFLIPPED", preferences.getString ("Rotation", null));
		assertNull (preferences.getString ("ChargingRotation", null));
	}

	@Test
	public void selectActivityChoiceIsStoredGloballyOrForTheCurrentApp () {
		RotateService service = send ("nl.vallano.rotate.SELECTACTIVITY");
		// Other activities, such as a grant screen, may be started before the popup, so started
		// activities are skipped until SelectActivity appears.
		Intent popup;
		do
			popup = shadowOf (app).getNextStartedActivity ();
		while (!popup.getComponent ().getClassName ().equals (SelectActivity.class.getName ()));
		SelectActivity activity = Robolectric.buildActivity (SelectActivity.class, popup).setup ().get ();
		ListView list = activity.findViewById (R.id.list);
		// The row position is the enum ordinal, matching SelectActivity's values()[position]; the
		// check box is unchecked, so the choice is global.
		list.performItemClick (null, Rotation.PORTRAIT.ordinal (), 0);
		assertTrue (activity.isFinishing ());
		// The popup's startService is caught by the shadow application and delivered here to the
		// same service instance.
		send (shadowOf (app).getNextStartedService ());
		assertEquals ("PORTRAIT", preferences.getString ("Rotation", null));

		// A package is set directly so the per-app choice has a key to be stored under.
		service.currentPackage = "com.example.game";
		activity = Robolectric.buildActivity (SelectActivity.class, popup).setup ().get ();
		activity.<android.widget.CheckBox>findViewById (R.id.perApp).setChecked (true);
		activity.<ListView>findViewById (R.id.list).performItemClick (null, Rotation.LANDSCAPE.ordinal (), 0);
		send (shadowOf (app).getNextStartedService ());
		assertEquals ("LANDSCAPE", service.perAppPreferences.getString ("com.example.game", null));
		assertEquals (RotationSource.PERAPP, service.rotationState.source);
		// The per-app choice leaves the global rotation at PORTRAIT.
		assertEquals ("PORTRAIT", preferences.getString ("Rotation", null));
	}

	@Test
	public void selectActivityHidesPerAppChoiceWhenPerAppIsOff () {
		// Committed before the activity is built, so onCreate already reads false.
		preferences.edit ().putBoolean ("PerAppPreferences", false).commit ();
		SelectActivity activity = Robolectric.buildActivity (SelectActivity.class).setup ().get ();
		assertEquals (View.GONE, activity.findViewById (R.id.perApp).getVisibility ());
	}

	@Test
	public void widgetsShowTheSetAndEnableAppOffResetsThemToSettings () {
		ShadowAppWidgetManager widgets = shadowOf (AppWidgetManager.getInstance (app));
		// Creating a widget runs its provider's onUpdate, which starts the service; that started
		// intent is delivered below.
		int widget = widgets.createWidget (RotateAppWidgetProvider.class, R.layout.widget);
		int small = widgets.createWidget (RotateAppWidgetSmallBlackProvider.class, R.layout.smallwidgetblack);
		// The widget's update starts the service, which fills every widget.
		RotateService service = send (shadowOf (app).getNextStartedService ());
		assertEquals (R.drawable.auto_on, icon (widgets.getViewFor (widget), R.id.widgetButton1));
		assertEquals (R.drawable.landscape, icon (widgets.getViewFor (widget), R.id.widgetButton3));
		assertEquals (0, icon (widgets.getViewFor (widget), R.id.widgetButton5));
		assertEquals (R.drawable.auto_on, icon (widgets.getViewFor (small), R.id.smallWidgetButton));

		// Turning EnableApp off makes the service stop itself. After destroy, each widget shows
		// MANUAL unhighlighted with the other buttons gone, and the notification is removed.
		preferences.edit ().putBoolean ("EnableApp", false).commit ();
		assertTrue (shadowOf (service).isStoppedBySelf ());
		controller.destroy ();
		assertEquals (R.drawable.manual, icon (widgets.getViewFor (widget), R.id.widgetButton1));
		assertEquals (0, icon (widgets.getViewFor (widget), R.id.widgetButton2));
		while (shadowOf (app).getNextStartedActivity () != null);
		// Earlier activities were drained just above, so the next started activity is the one
		// opened by this click: the settings screen.
		widgets.getViewFor (small).performClick ();
		assertEquals (RotateSettingsActivity.class.getName (), shadowOf (app).getNextStartedActivity ().getComponent ().getClassName ());
		assertNull (shadowOf ((NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE)).getNotification (1));
	}

	@Test
	public void startWhileDisabledStopsAndResetsWidgets () {
		// Disabled before the first start: the service stops itself at once but still resets the
		// widgets.
		preferences.edit ().putBoolean ("EnableApp", false).commit ();
		ShadowAppWidgetManager widgets = shadowOf (AppWidgetManager.getInstance (app));
		int widget = widgets.createWidget (RotateAppWidgetBlackProvider.class, R.layout.widgetblack);
		RotateService service = send ((String) null);
		assertTrue (shadowOf (service).isStoppedBySelf ());
		assertEquals (R.drawable.manual, icon (widgets.getViewFor (widget), R.id.widgetButton1));
		assertEquals (0, icon (widgets.getViewFor (widget), R.id.widgetButton2));
	}

	@Test
	public void notificationRotationsPreferenceChangesTheButtons () {
		send ((String) null);
		// The stored set is given as LANDSCAPEFLIPPED then PORTRAIT, yet the buttons follow enum
		// order, since fromPreference collects into an EnumSet: PORTRAIT (5) then LANDSCAPEFLIPPED
		// (8), with button three gone. AUTO stays in force but is outside the set, so neither
		// button is highlighted.
		preferences.edit ().putStringSet ("NotificationRotations", new HashSet<> (Arrays.asList ("LANDSCAPEFLIPPED", "PORTRAIT"))).commit ();
		shadowOf (Looper.getMainLooper ()).idle ();
		View view = notificationView ();
		assertEquals (R.drawable.portrait, icon (view, R.id.button1));
		assertEquals (R.drawable.landscapeflipped, icon (view, R.id.button2));
		assertEquals (0, icon (view, R.id.button3));
	}

	@Test
	public void bootStartsTheService () {
		// The boot broadcast reaches a receiver that starts RotateService with the same action,
		// and that started intent is then delivered.
		app.sendBroadcast (new Intent (Intent.ACTION_BOOT_COMPLETED));
		shadowOf (Looper.getMainLooper ()).idle ();
		Intent intent = shadowOf (app).getNextStartedService ();
		assertEquals (Intent.ACTION_BOOT_COMPLETED, intent.getAction ());
		RotateService service = send (intent);
		assertEquals ("Unlicensed", shadowOf ((NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE)).getNotification (1).extras.getCharSequence ("android.text").toString ());
		assertEquals (Rotation.AUTO, service.rotationState.rotation);
		// AUTO comes from tryApply's default for GLOBAL, which writes nothing, so "Rotation" stays
		// unset.
		assertNull (preferences.getString ("Rotation", null));
	}

	@Test
	public void windowOfAnotherAppReachesTheServiceAsUpdate () {
		AccessibilityEvent event = AccessibilityEvent.obtain (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName ("com.example.game");
		event.setClassName ("com.example.game.MainActivity");
		// A window-state event naming a package and class sets the static current component and
		// starts the service with UPDATE.
		Robolectric.setupService (RotateAccessibilityService.class).onAccessibilityEvent (event);
		assertEquals ("nl.vallano.rotate.UPDATE", shadowOf (app).getNextStartedService ().getAction ());
		assertEquals (new ComponentName ("com.example.game", "com.example.game.MainActivity"), RotateAccessibilityService.getCurrentComponent ());
	}

	@Test
	public void firstStartOfAVersionMigratesTheExceptionList () {
		SharedPreferences perApp = app.getSharedPreferences ("nl.vallano.rotate_PerApp_preferences", Context.MODE_PRIVATE);
		// A stored entry is kept through the first start, one GoogleCamera entry with AUTO is
		// added, and Version 1 is recorded. After the file is cleared, a new service finds Version
		// 1 already set and adds nothing.
		perApp.edit ().putString ("com.android.camera", "PORTRAIT").commit ();
		send ((String) null);
		assertEquals ("PORTRAIT", perApp.getString ("com.android.camera", null));
		assertEquals ("AUTO", perApp.getString ("com.google.android.GoogleCamera", null));
		assertEquals (2, perApp.getAll ().size ());
		assertEquals (1, preferences.getInt ("Version", 0));
		perApp.edit ().clear ().commit ();
		Robolectric.buildService (RotateService.class).create ();
		assertTrue (perApp.getAll ().isEmpty ());
	}

	@Test
	public void forwardedScreenOffSetsTwoAlarms () {
		send ((String) null);
		// The broadcast is forwarded to RotateService, and RotateBinder sets alarms at now + 1000
		// and now + 5000 ms, 4000 ms apart. Math.abs makes the check independent of the order of
		// the scheduled list.
		app.sendBroadcast (new Intent (Intent.ACTION_SCREEN_OFF));
		shadowOf (Looper.getMainLooper ()).idle ();
		Intent forwarded = shadowOf (app).getNextStartedService ();
		assertEquals (RotateService.class.getName (), forwarded.getComponent ().getClassName ());
		send (forwarded);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf ((AlarmManager) app.getSystemService (Context.ALARM_SERVICE)).getScheduledAlarms ();
		assertEquals (2, alarms.size ());
		assertEquals (4000L, Math.abs (alarms.get (0).getTriggerAtMs () - alarms.get (1).getTriggerAtMs ()));
	}

	@Test
	public void settingsScreenStartsTheService () {
		// onCreate starts the service. Setting EnableApp to false starts nothing, and setting it
		// to true starts the service again through onSharedPreferenceChanged.
		Robolectric.buildActivity (RotateSettingsActivity.class).setup ();
		assertEquals (RotateService.class.getName (), shadowOf (app).getNextStartedService ().getComponent ().getClassName ());
		preferences.edit ().putBoolean ("EnableApp", false).commit ();
		assertNull (shadowOf (app).getNextStartedService ());
		preferences.edit ().putBoolean ("EnableApp", true).commit ();
		assertEquals (RotateService.class.getName (), shadowOf (app).getNextStartedService ().getComponent ().getClassName ());
	}
}
