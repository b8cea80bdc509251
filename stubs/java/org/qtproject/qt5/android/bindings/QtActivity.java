package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's QtActivity. The Qt runtime is the host of this app and is not in this
 * repository: here the activity is a plain Android Activity that loads no Qt libraries.
 */
public class QtActivity extends Activity {
}
