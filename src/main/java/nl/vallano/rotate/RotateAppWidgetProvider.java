package nl.vallano.rotate;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

// RotateService fills every widget when it starts or changes the rotation.
public class RotateAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The ids are not used, since the started service fills every widget.
		context.startService (new Intent (context, RotateService.class));
	}
}
