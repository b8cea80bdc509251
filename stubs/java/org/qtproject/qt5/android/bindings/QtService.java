package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Qt's QtService. The Qt runtime is the host of this app and is not in this
 * repository: here the service is a plain Android Service that loads no Qt libraries.
 */
public class QtService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
