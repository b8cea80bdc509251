/*
 * Full-screen launcher activity that keeps the screen on and hides the navigation and status bars
 * in immersive mode. It sets these flags again on every resume, and it reports true to isLauncher
 * and false to isTomTomBridge.
 */
package dk.pelvovia.codrive;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class StartActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("StartActivity","onCreate");
		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_IMMERSIVE);
		Log.d("StartActivity","onCreate ends");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The hidden-bar flags are set again here because the system can show the bars while the
		// activity is away.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE);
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
