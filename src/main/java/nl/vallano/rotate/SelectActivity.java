/*
 * Offers the rotation labels as a list, with a per-app check box that stays hidden while
 * PerAppPreferences is off (on when unset). A tap sends the rotation at that row as an action to
 * RotateService, with the check box state as the PERAPP extra, and closes the popup. RotateBinder
 * stores a choice with PERAPP true for the current app.
 */
package nl.vallano.rotate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

// The popup of the notification and the widgets: a choice is sent to RotateService.
public class SelectActivity extends Activity implements AdapterView.OnItemClickListener {
	private CheckBox perApp;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.select);
		perApp = (CheckBox) findViewById (R.id.perApp);
		// The default true shows the check box when the preference was never set.
		if (!PreferenceManager.getDefaultSharedPreferences (this).getBoolean ("PerAppPreferences", true))
			perApp.setVisibility (View.GONE);
		ListView list = (ListView) findViewById (R.id.list);
		// Row positions index Rotation.values() in onItemClick, so this array must list the labels
		// in enum order and be no longer than the enum.
		list.setAdapter (new ArrayAdapter<> (this, android.R.layout.simple_list_item_1, getResources ().getStringArray (R.array.rotation_labels)));
		list.setOnItemClickListener (this);
	}

	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		// A hidden check box stays unchecked, so the extra is false and the choice is handled as
		// global.
		startService (new Intent (Rotation.values ()[position].name (), null, this, RotateService.class)
				.putExtra ("nl.vallano.rotate.PERAPP", perApp.isChecked ()));
		// Closed right after the choice, so the popup never stays behind the app.
		finish ();
	}
}
