/*
 * Forwards storage media mounted and unmounted broadcasts to NativeFunctionsService; every action
 * received is logged first, and any other action gets no further handling.
 */
package dk.pelvovia.codrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class IntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("IntentReceiver", "onReceive: "+intent.getAction());
		
		if(intent.getAction().equals("android.intent.action.MEDIA_MOUNTED"))
			NativeFunctionsService.onReceiveNativeMounted();
		else if(intent.getAction().equals("android.intent.action.MEDIA_UNMOUNTED"))
			NativeFunctionsService.onReceiveNativeUnmounted();
   }
}
