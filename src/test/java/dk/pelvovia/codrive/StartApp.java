/*
 * Runs the app's start-up sequence end to end and prints what came back instead of asserting it.
 * The activity is launched and signalled ready with NativeFunctionsActivity.onQtReady, and the
 * service intent it queued is used to build and start StartService, which is then signalled ready
 * through NativeFunctionsService. Only after the main looper is idled are the foreground
 * notification, app and device details, network class and NativeSide's record read.
 */
package dk.pelvovia.codrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.nativeside.NativeSide;

/**
 * The start, not a test (Surefire leaves it out unless named): `mvn test -Dtest=StartApp` starts
 * the app under Robolectric as Android and the native side do, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Empties the static record so the last line prints only this run's calls.
        NativeSide.clear();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        NativeFunctionsActivity.onQtReady();
        // getNextStartedService removes the intent from the queue, so it is read once here and
        // reused both to build the service and for the printout.
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        // startCommand(0, 1) delivers flags 0 and start id 1, as a first start.
        StartService service = Robolectric.buildService(StartService.class, serviceIntent).create().startCommand(0, 1).get();
        NativeFunctionsService.onQtReady();
        // Runs the main-thread work queued by both ready calls, so the notification and record
        // below are complete.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("started service:   " + serviceIntent.getComponent().flattenToShortString());
        System.out.println("notification:      " + shadowOf(service).getLastForegroundNotificationId()
                + " " + notification.extras.getString(Notification.EXTRA_TITLE));
        System.out.println("launchable apps:   " + Arrays.toString(NativeFunctionsActivity.getAppLaunchers()));
        System.out.println("app version:       " + NativeFunctionsService.getAppVersion() + " (" + NativeFunctionsService.getVersionCode() + ")");
        System.out.println("model, OS:         " + NativeFunctionsService.getModel() + ", Android " + NativeFunctionsService.getOSVersion());
        System.out.println("launcher, bridge:  " + NativeFunctionsActivity.isLauncher() + ", " + NativeFunctionsActivity.isTomTomBridge());
        System.out.println("network:           " + NativeFunctionsService.getNetworkClass());
        System.out.println("native side got:   " + NativeSide.all());
    }
}
