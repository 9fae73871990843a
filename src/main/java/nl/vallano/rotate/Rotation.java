/*
 * Lists the rotation modes, each with an ActivityInfo orientation and a label, an icon and a
 * highlighted icon. An enum name serves as an intent action: getPendingIntent sends it to
 * RotateService and parse turns it back into a constant. The declaration order also fixes next's
 * cycle and the list positions of SelectActivity. The fixed rotations are mapped to Surface
 * rotations and sensor angles through fixedRotations, which builds its table from the display's
 * rotation and configuration at call time.
 */
package nl.vallano.rotate;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.WindowManager;

import java.util.EnumSet;
import java.util.Set;

public enum Rotation {
	/**
	 * SelectActivity takes values()[position], so reordering constants changes which rotation a
	 * list row picks, and it also changes the order of next. MANUAL, AUTO and LOCK share
	 * SCREEN_ORIENTATION_UNSPECIFIED, so the orientation alone cannot tell them apart.
	 */
	MANUAL (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, R.string.manual, R.drawable.manual, R.drawable.manual_on),
	AUTO (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, R.string.auto, R.drawable.auto, R.drawable.auto_on),
	AUTOPORTRAIT (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, R.string.autoportrait, R.drawable.autoportrait, R.drawable.autoportrait_on),
	AUTOLANDSCAPE (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, R.string.autolandscape, R.drawable.autolandscape, R.drawable.autolandscape_on),
	FORCEDAUTO (ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, R.string.forcedauto, R.drawable.forcedauto, R.drawable.forcedauto_on),
	PORTRAIT (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, R.string.portrait, R.drawable.portrait, R.drawable.portrait_on),
	PORTRAITFLIPPED (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, R.string.portraitflipped, R.drawable.portraitflipped, R.drawable.portraitflipped_on),
	LANDSCAPE (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, R.string.landscape, R.drawable.landscape, R.drawable.landscape_on),
	LANDSCAPEFLIPPED (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, R.string.landscapeflipped, R.drawable.landscapeflipped, R.drawable.landscapeflipped_on),
	LOCK (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, R.string.lock, R.drawable.lock, R.drawable.lock_on);

	private final int screenOrientation;
	private final int labelRes;
	private final int iconRes;
	private final int currentIconRes;

	Rotation (int screenOrientation, int labelRes, int iconRes, int currentIconRes) {
		this.screenOrientation = screenOrientation;
		this.labelRes = labelRes;
		this.iconRes = iconRes;
		this.currentIconRes = currentIconRes;
	}

	public int getScreenOrientation () {
		return screenOrientation;
	}

	public int getLabelRes () {
		return labelRes;
	}

	public int getIconRes () {
		return iconRes;
	}

	// The button of the rotation in force is highlighted.
	public int getNotificationIconRes (Rotation current) {
		return this == current ? currentIconRes : iconRes;
	}

	public int getWidgetIconRes (Rotation current) {
		return getNotificationIconRes (current);
	}

	public int getBlackWidgetIconRes (Rotation current) {
		return getNotificationIconRes (current);
	}

	/**
	 * Only AUTO counts; FORCEDAUTO, AUTOPORTRAIT and AUTOLANDSCAPE give false, even though they
	 * follow the sensor through their screen orientations.
	 */
	public boolean usesAutoRotation () {
		return this == AUTO;
	}

	public PendingIntent getPendingIntent (Context context) {
		// All rotations use request code 0, but each intent has a different action, so each
		// rotation gets its own PendingIntent rather than one that is reused.
		return PendingIntent.getService (context, 0, new Intent (name (), null, context, RotateService.class), 0);
	}

	public Rotation next (EnumSet<Rotation> rotations) {
		Rotation[] all = values ();
		// The scan starts one step after this rotation and wraps once round the ordinals, so this
		// rotation is returned only when it is the only member; e.g. from LANDSCAPE (7) over the
		// default set, 8 is skipped and 9 gives LOCK, and from LOCK, (9 + 1) % 10 = 0 and then 1
		// give AUTO.
		for (int i = 1; i <= all.length; i++) {
			Rotation rotation = all[(ordinal () + i) % all.length];
			if (rotations.contains (rotation))
				return rotation;
		}
		// Reached only when the set is empty; the rotation then stays unchanged.
		return this;
	}

	/**
	 * The comparison is exact and case-sensitive, and a null or unknown name gives null, which
	 * callers use as "not a rotation".
	 */
	public static Rotation parse (String name) {
		for (Rotation rotation : values ())
			if (rotation.name ().equals (name))
				return rotation;
		return null;
	}

	public static EnumSet<Rotation> fromPreference (Context context, String key) {
		// The default set is used only when the key is absent; a stored empty set gives an empty
		// result, and unknown names are dropped one by one.
		Set<String> names = PreferenceManager.getDefaultSharedPreferences (context).getStringSet (key, null);
		if (names == null)
			return EnumSet.of (AUTO, PORTRAIT, LANDSCAPE, LOCK);
		EnumSet<Rotation> rotations = EnumSet.noneOf (Rotation.class);
		for (String name : names) {
			Rotation rotation = parse (name);
			if (rotation != null)
				rotations.add (rotation);
		}
		return rotations;
	}

	public static Rotation getCurrent (Context context) {
		// The display rotation indexes the table, e.g. ROTATION_0 on a device whose natural
		// orientation is portrait gives PORTRAIT.
		return fixedRotations (context)[displayRotation (context)];
	}

	public static Rotation fromOrientation (Context context, int degrees) {
		return fixedRotations (context)[surfaceRotation (degrees)];
	}

	// The Surface.ROTATION_* nearest to an OrientationEventListener reading.
	static int surfaceRotation (int degrees) {
		// 360 - degrees reverses the angle's direction, + 45 rounds to the nearest quarter turn
		// through integer division, and % 4 folds 4 back to 0; e.g. 0 gives 405 / 90 = 4, so 0; 46
		// gives 359 / 90 = 3; 270 gives 135 / 90 = 1. Callers pass only non-negative angles.
		return ((360 - degrees + 45) / 90) % 4;
	}

	// The Surface.ROTATION_* that shows this rotation; the current one for rotations that are not fixed.
	public int getSurfaceRotation (Context context) {
		Rotation[] fixed = fixedRotations (context);
		for (int i = 0; i < fixed.length; i++)
			if (fixed[i] == this)
				return i;
		// MANUAL, AUTO, the sensor modes and LOCK are not in the table, so they report whatever
		// rotation the display has now.
		return displayRotation (context);
	}

	private static int displayRotation (Context context) {
		return ((WindowManager) context.getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ().getRotation ();
	}

	// The fixed rotations indexed by Surface.ROTATION_*, which depend on the device's natural orientation.
	private static Rotation[] fixedRotations (Context context) {
		// Both this call and displayRotation read the display live, so the table and its index are
		// built from the same moment only when nothing rotates in between.
		int rotation = displayRotation (context);
		boolean landscape = context.getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// A landscape configuration at 0 or 180 degrees, or a portrait one at 90 or 270, means the
		// natural orientation is landscape; e.g. a phone at ROTATION_90 in landscape gives false
		// == false... no, true vs false, so the second table and index 1 gives LANDSCAPE. Any
		// orientation other than landscape counts as portrait here.
		if (landscape == (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
			return new Rotation[] {LANDSCAPE, PORTRAITFLIPPED, LANDSCAPEFLIPPED, PORTRAIT};
		return new Rotation[] {PORTRAIT, LANDSCAPE, PORTRAITFLIPPED, LANDSCAPEFLIPPED};
	}
}
