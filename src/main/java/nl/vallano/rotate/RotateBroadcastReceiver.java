package nl.vallano.rotate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands every broadcast it gets to RotateService, whose binder handles it.
public class RotateBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive (Context context, Intent intent) {
		// The copy keeps the action and extras and is only redirected to RotateService.
		context.startService (new Intent (intent).setClass (context, RotateService.class));
	}
}
