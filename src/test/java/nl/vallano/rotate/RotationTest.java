/*
 * Unit tests, run on Robolectric, for how a Rotation is chosen, parsed, read from preferences and
 * turned into a surface rotation on natural-portrait and natural-landscape displays. They also
 * test how a RotationState, built on a created RotateService, takes its rotation from a
 * RotationSource. The last test changes the service's preferences and current package between
 * calls, so its steps depend on the order they run in.
 */
package nl.vallano.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {
	/**
	 * The Robolectric application, which each test uses as the Context for Rotation lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication ();

	@Test
	public void nextTakesTheFollowingMemberWrappingAround () {
		EnumSet<Rotation> set = EnumSet.of (Rotation.AUTO, Rotation.LANDSCAPE);
		assertEquals (Rotation.LANDSCAPE, Rotation.AUTO.next (set));
		// PORTRAIT is not in the set, yet it still gets LANDSCAPE.
		assertEquals (Rotation.LANDSCAPE, Rotation.PORTRAIT.next (set));
		assertEquals (Rotation.AUTO, Rotation.LANDSCAPE.next (set));
		assertEquals (Rotation.AUTO, Rotation.AUTO.next (EnumSet.of (Rotation.AUTO)));
		// With an empty set, the receiver is returned unchanged.
		assertEquals (Rotation.LOCK, Rotation.LOCK.next (EnumSet.noneOf (Rotation.class)));
	}

	@Test
	public void parseTakesOnlyExactNames () {
		assertEquals (Rotation.PORTRAITFLIPPED, Rotation.parse ("PORTRAITFLIPPED"));
		// Case matters, and "None" is not a constant name, so both give null, as null input does.
		assertNull (Rotation.parse ("portrait"));
		assertNull (Rotation.parse ("None"));
		assertNull (Rotation.parse (null));
	}

	@Test
	public void fromPreferenceDefaultsAndSkipsUnknownNames () {
		// With nothing stored, the result is four rotations, AUTO, PORTRAIT, LANDSCAPE and LOCK.
		assertEquals (EnumSet.of (Rotation.AUTO, Rotation.PORTRAIT, Rotation.LANDSCAPE, Rotation.LOCK), Rotation.fromPreference (app, "NotificationRotations"));
		PreferenceManager.getDefaultSharedPreferences (app).edit ().putStringSet ("NotificationRotations", new HashSet<> (Arrays.asList ("MANUAL", "GONE"))).commit ();
		// "GONE" is not a Rotation, so it is dropped and only MANUAL remains.
		assertEquals (EnumSet.of (Rotation.MANUAL), Rotation.fromPreference (app, "NotificationRotations"));
	}

	@Test
	public void naturalPortraitTable () {
		assertEquals (Surface.ROTATION_0, Rotation.PORTRAIT.getSurfaceRotation (app));
		assertEquals (Surface.ROTATION_90, Rotation.LANDSCAPE.getSurfaceRotation (app));
		assertEquals (Surface.ROTATION_180, Rotation.PORTRAITFLIPPED.getSurfaceRotation (app));
		assertEquals (Surface.ROTATION_270, Rotation.LANDSCAPEFLIPPED.getSurfaceRotation (app));
		assertEquals (Rotation.PORTRAIT, Rotation.getCurrent (app));
		// AUTO gives ROTATION_0 here, the same as PORTRAIT, the current rotation.
		assertEquals (Surface.ROTATION_0, Rotation.AUTO.getSurfaceRotation (app));
		// Angles close to 0, such as 350, count as portrait, while a reading of 90 maps to the
		// flipped landscape.
		assertEquals (Rotation.PORTRAIT, Rotation.fromOrientation (app, 350));
		assertEquals (Rotation.LANDSCAPEFLIPPED, Rotation.fromOrientation (app, 90));
		assertEquals (Rotation.PORTRAITFLIPPED, Rotation.fromOrientation (app, 200));
		assertEquals (Rotation.LANDSCAPE, Rotation.fromOrientation (app, 280));
	}

	@Test
	@Config(qualifiers = "land")
	public void naturalLandscapeTable () {
		// A landscape screen a quarter turn from natural is on a natural-portrait device.
		assertEquals (Rotation.LANDSCAPE, Rotation.getCurrent (app));
		assertEquals (Surface.ROTATION_90, Rotation.MANUAL.getSurfaceRotation (app));
		// A landscape screen at ROTATION_0 is a natural-landscape display, so each value in the
		// table moves a quarter turn: PORTRAIT goes from 0 to 270.
		shadowOf (((WindowManager) app.getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ()).setRotation (Surface.ROTATION_0);
		assertEquals (Rotation.LANDSCAPE, Rotation.getCurrent (app));
		assertEquals (Surface.ROTATION_90, Rotation.PORTRAITFLIPPED.getSurfaceRotation (app));
		assertEquals (Surface.ROTATION_180, Rotation.LANDSCAPEFLIPPED.getSurfaceRotation (app));
		assertEquals (Surface.ROTATION_270, Rotation.PORTRAIT.getSurfaceRotation (app));
	}

	@Test
	public void tryApplyReadsTheSourceAndKeepsStateWhenNothingIsStored () {
		RotateService service = Robolectric.buildService (RotateService.class).create ().get ();
		RotationState state = new RotationState (service);
		state.rotation = Rotation.LANDSCAPE;
		// GLOBAL succeeds with nothing stored and sets AUTO.
		assertTrue (state.tryApply (RotationSource.GLOBAL));
		assertEquals (Rotation.AUTO, state.rotation);
		service.preferences.edit ().putString ("DockedRotation", "None").putString ("KeyguardRotation", "PORTRAIT").commit ();
		// "None" does not parse, so DOCKED fails just as HEADPHONE does with no stored value, and
		// source stays GLOBAL.
		assertFalse (state.tryApply (RotationSource.DOCKED));
		assertFalse (state.tryApply (RotationSource.HEADPHONE));
		assertEquals (RotationSource.GLOBAL, state.source);
		assertTrue (state.tryApply (RotationSource.KEYGUARD));
		assertEquals (Rotation.PORTRAIT, state.rotation);
		service.currentPackage = "com.example.game";
		service.perAppPreferences.edit ().putString ("com.example.game", "LANDSCAPEFLIPPED").commit ();
		// PERAPP looks up the current package's entry in perAppPreferences.
		assertTrue (state.tryApply (RotationSource.PERAPP));
		// A state built from another state counts as the same.
		assertTrue (new RotationState (service, state).sameAs (state));
		assertEquals (Rotation.LANDSCAPEFLIPPED, state.rotation);
		service.currentPackage = "com.example.other";
		// The other package has no entry, so the call fails and the earlier PERAPP source is kept.
		assertFalse (state.tryApply (RotationSource.PERAPP));
		assertEquals (RotationSource.PERAPP, state.source);
	}
}
