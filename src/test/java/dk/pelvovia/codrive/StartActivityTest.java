/*
 * Drives StartActivity under Robolectric and checks what it hands to the native side, which
 * NativeSide records in static state. Each test launches a fresh activity through launch(), then
 * triggers either a native-facing entry point of NativeFunctionsActivity or a system event. It
 * then compares the calls recorded under each native callback name with the expected argument
 * lists.
 */
package dk.pelvovia.codrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;

import stubs.android.ShadowGpsStatusLocationManager;
import stubs.nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Before
    public void clear() {
        // The record is static and outlives a test, so without this reset a received(...) list
        // would still hold calls from an earlier test.
        NativeSide.clear();
    }

    /**
     * setup() runs the whole start-up lifecycle (create, start, postCreate, resume, visible), so
     * the window flags, listeners and text-to-speech engine exist before any assertion.
     */
    private StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void launchRunsFullScreenKeepsScreenOnAndListsApps() {
        StartActivity activity = launch();

        // Window flags and system UI visibility are bit masks, so each check isolates one bit:
        // keep-screen-on on the window attributes, fullscreen on the decor view.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // Launchers are listed in package/class short form; the app's own entry has the package
        // dk.pelvovia.codrive.service with the class dk.pelvovia.codrive.StartActivity.
        assertTrue(Arrays.asList(NativeFunctionsActivity.getAppLaunchers()).contains("dk.pelvovia.codrive.service/dk.pelvovia.codrive.StartActivity"));
        assertEquals("CoDrive", NativeFunctionsActivity.getAppNames()[0]);
        assertEquals(1, NativeFunctionsActivity.getAppIcons().length);
        // Back is consumed twice over: onKeyDown reports it handled, and onBackPressed leaves the
        // activity running rather than finishing it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The activity itself receives the text-to-speech engine's initialisation callback.
        assertSame(activity, shadowOf(activity.tts).getOnInitListener());
    }

    @Test
    public void qtReadyStartsServiceAndForwardsGpsAndSignal() {
        StartActivity activity = launch();

        // Called as the native side would call it once ready; only after this does the activity
        // start StartService and register its GPS and signal listeners.
        NativeFunctionsActivity.onQtReady();

        assertEquals(new ComponentName(activity, StartService.class), shadowOf(activity).getNextStartedService().getComponent());
        // This shadow keeps the GPS status listeners so the test can fire them by hand; index 0 is
        // the first one registered.
        ShadowGpsStatusLocationManager gps = Shadow.extract(activity.getSystemService(LocationManager.class));
        gps.getGpsStatusListeners().get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        gps.getGpsStatusListeners().get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        gps.getGpsStatusListeners().get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        // Started and stopped become true and false, while first fix adds no entry here, so three
        // events give two entries.
        assertEquals(Arrays.asList(Arrays.asList(true), Arrays.asList(false)), NativeSide.received("activity.onGpsStatusChanged"));
        // onFirstFix, however, is called for every one of the three events, not only for
        // GPS_EVENT_FIRST_FIX.
        assertEquals(3, NativeSide.received("activity.onFirstFix").size());

        // An LTE strength with RSRP -80 gives a SignalStrength whose level is above zero, checked
        // below, so the value forwarded is a real level, not the default.
        SignalStrength strong = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(-80).build())).build();
        // Setting the strength on the TelephonyManager shadow notifies the activity's listener,
        // which passes strong.getLevel() on as its only argument.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSignalStrength(strong);
        assertEquals(Arrays.asList(Arrays.asList(strong.getLevel())), NativeSide.received("activity.onSignalStrengthChanged"));
        assertTrue(strong.getLevel() > 0);
    }

    @Test
    public void storageMountedAndUnmountedReachNative() {
        StartActivity activity = launch();

        NativeFunctionsActivity.registerBroadcastReceiver();
        // Idling lets any work the registration posted to the main thread run, so the receiver is
        // in place before the broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/usb0")));
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/usb0")));
        // Broadcasts are delivered on the main looper, so it must be idled before the record is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // all() lists each recorded call as its name plus arguments: both storage events arrive
        // argument-free and in the order sent, and nothing else reached the native side.
        assertEquals(Arrays.asList("onReceiveNativeMounted[]", "onReceiveNativeUnmounted[]"), NativeSide.all());
    }
}
