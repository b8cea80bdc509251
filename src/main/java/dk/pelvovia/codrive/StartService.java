/*
 * BaseService subclass that logs around creation and reports true to isLauncher and false to
 * isTomTomBridge.
 */
package dk.pelvovia.codrive;

import android.util.Log;

public class StartService extends BaseService {


	@Override
	public void onCreate() {
		Log.d("StartService","onCreate");
		super.onCreate();
		Log.d("StartService","onCreate ends");
	}

	@Override
	public boolean isLauncher()
	{
		return true;
	}
	
	@Override
	public boolean isTomTomBridge()
	{
		return false;
	}

	
}
