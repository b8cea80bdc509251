package dk.pelvovia.codrive;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers this package's IntentReceiver on the running activity for the storage actions it
 * handles. Posted to the UI thread by NativeFunctionsActivity.registerBroadcastReceiver.
 */
class RegisterReceiverRunnable implements Runnable
{
	@Override
	public void run()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media intents carry the volume as a file: uri
		filter.addDataScheme("file");
		BaseActivity.s_activity.registerReceiver(new IntentReceiver(), filter);
	}
}
