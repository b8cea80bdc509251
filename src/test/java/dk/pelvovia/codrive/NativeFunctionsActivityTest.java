/*
 * Exercises the static NativeFunctionsActivity calls against a Robolectric StartActivity, setting
 * device state through shadows and checking what each call reports or changes. Each test starts
 * from an empty native-call record and a fully set-up activity, after onQtReady and a drained main
 * looper. Network class cases run through NativeFunctionsService as well, so both sides are held
 * to one table. The last test clears BaseActivity.s_activity to check the defaults the calls fall
 * back to when no activity is registered.
 */
package dk.pelvovia.codrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class NativeFunctionsActivityTest {
    private StartActivity activity;

    @Before
    public void launch() {
        NativeSide.clear();
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        NativeFunctionsActivity.onQtReady();
        // Runs everything posted to the main looper so far, including anything onQtReady posted,
        // before a test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the first non-loopback IPv4 address of the machine running the test, or null when
     * there is none; getLocalIpAddress is expected to agree with it, so that address comes from
     * the host's real interfaces.
     */
    private static String firstHostIpv4() throws Exception {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                    return address.getHostAddress();
        return null;
    }

    @Test
    public void deviceFacts() throws Exception {
        // getSerialNo is expected to return ANDROID_ID when no serial file exists.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        ShadowSystemProperties.override("ro.build.version.incremental", "4711");
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));

        assertEquals("a1b2c3", NativeFunctionsActivity.getSerialNo());
        assertEquals("1.0", NativeFunctionsActivity.getAppVersion());
        assertEquals(Build.VERSION.RELEASE, NativeFunctionsActivity.getOSVersion());
        assertEquals(Build.DEVICE, NativeFunctionsActivity.getDevice());
        // Manufacturer "acme" comes back capitalized and joined to the model with a space, giving
        // "Acme X1".
        assertEquals("Acme X1", NativeFunctionsActivity.getModel());
        // getDeviceOS reports the ro.build.version.incremental property overridden above.
        assertEquals("4711", NativeFunctionsActivity.getDeviceOS());
        assertEquals("0", NativeFunctionsActivity.getMapInfo());
        assertTrue(NativeFunctionsActivity.isLauncher());
        assertFalse(NativeFunctionsActivity.isTomTomBridge());
        assertTrue(NativeFunctionsActivity.isGpsEnabled());
        // With one bonded device, its address is what getBluetoothPairedDevice returns.
        assertEquals("00:11:22:33:44:55", NativeFunctionsActivity.getBluetoothPairedDevice());
        assertEquals(firstHostIpv4(), NativeFunctionsActivity.getLocalIpAddress());
        // Memory usage depends on the host, so only a non-negative value is checked.
        assertTrue(NativeFunctionsActivity.getMemoryUsage() >= 0);
    }

    @Test
    public void deviceSettingsAreWrittenAndReadBack() {
        NativeFunctionsActivity.setBrightness(123);
        NativeFunctionsActivity.setAutoBrightness(true);
        NativeFunctionsActivity.enableRotation(true);
        assertEquals(123, NativeFunctionsActivity.getBrightness());
        assertTrue(NativeFunctionsActivity.isAutoBrightnessEnabled());
        assertTrue(NativeFunctionsActivity.isRotationEnabled());

        NativeFunctionsActivity.setAutoBrightness(false);
        NativeFunctionsActivity.enableRotation(false);
        assertFalse(NativeFunctionsActivity.isAutoBrightnessEnabled());
        assertFalse(NativeFunctionsActivity.isRotationEnabled());
        // Turning rotation off leaves the activity locked to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // setKeepScreenOn changes the window on the UI thread, so the looper is idled before
        // FLAG_KEEP_SCREEN_ON is read.
        NativeFunctionsActivity.setKeepScreenOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NativeFunctionsActivity.setKeepScreenOn(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void volumesAreFractionsOfTheirStreamsMaximum() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int ring = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        int music = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int system = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

        // Setters take a fraction of each stream's maximum, and getters return the current volume
        // over that maximum.
        NativeFunctionsActivity.setNotificationVolume(1.0f);
        NativeFunctionsActivity.setMusicVolume(0.99f);
        NativeFunctionsActivity.setSystemVolume(0.5f);

        assertEquals(ring, audio.getStreamVolume(AudioManager.STREAM_RING));
        // The stored volume is the fraction times the maximum, rounded down: with a maximum of 15,
        // 0.99 gives 14.85 and so 14, and getMusicVolume then reads back 14/15 rather than 0.99.
        assertEquals(music - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Half of an odd maximum such as 7 is 3.5, stored as 3 and read back as 3/7.
        assertEquals(system / 2, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(1.0f, NativeFunctionsActivity.getNotificationVolume(), 0);
        assertEquals((float) (music - 1) / music, NativeFunctionsActivity.getMusicVolume(), 0);
        assertEquals((float) (system / 2) / system, NativeFunctionsActivity.getSystemVolume(), 0);
    }

    /** A default notification sound that plays, and the players made from now on */
    static List<MediaPlayer> notificationSound(Context context) {
        // The create listener is set before any player exists, so every MediaPlayer the code under
        // test makes afterwards lands in the returned list.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The default notification uri gets a MediaInfo of 500 ms duration and no preparation
        // delay, so a player made on it can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, Uri.parse("file:///system/media/ding.ogg"));
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        return players;
    }

    @Test
    public void sayQueuesSpeechAndNotificationSoundPlays() {
        List<MediaPlayer> players = notificationSound(activity);

        NativeFunctionsActivity.say("Turn left");
        NativeFunctionsActivity.say("Arrived");
        NativeFunctionsActivity.playNotificationSound();

        // Both phrases are spoken in call order; QUEUE_ADD queues the second behind the first
        // instead of replacing it.
        assertEquals(Arrays.asList("Turn left", "Arrived"), shadowOf(activity.tts).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(activity.tts).getQueueMode());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void forceStartServiceAndRestartApp() {
        // Services started while setting up the activity are cleared, so the next started service
        // is the one forceStartService asked for.
        shadowOf(activity).clearStartedServices();
        NativeFunctionsActivity.forceStartService();
        assertEquals(new ComponentName(activity, StartService.class), shadowOf(activity).getNextStartedService().getComponent());

        NativeFunctionsActivity.restartApp();
        // restartApp both finishes the activity and kills the app's own process.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void networkClassByTypeAndSubtype() {
        // Without a created StartService the service-side getNetworkClass reports UNKNOWN, as
        // callsFallBackWithoutService in the service test checks.
        Robolectric.buildService(StartService.class).create();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Each row holds network type, mobile subtype and expected class; a subtype with no class,
        // as in the fifth row, gives "?", and a type that is neither Wi-Fi nor mobile gives
        // UNKNOWN.
        Object[][] cases = {
            {ConnectivityManager.TYPE_WIFI, 0, "WIFI"},
            {ConnectivityManager.TYPE_MOBILE, 2, "2G"},   // EDGE
            {ConnectivityManager.TYPE_MOBILE, 15, "3G"},  // HSPA+
            {ConnectivityManager.TYPE_MOBILE, 13, "4G"},  // LTE
            {ConnectivityManager.TYPE_MOBILE, 20, "?"},   // NR
            {ConnectivityManager.TYPE_ETHERNET, 0, "UNKNOWN"},
        };
        for (Object[] c : cases) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    (Integer) c[0], (Integer) c[1], true, NetworkInfo.State.CONNECTED));
            assertEquals(c[2], NativeFunctionsActivity.getNetworkClass());
            assertEquals(c[2], NativeFunctionsService.getNetworkClass());
        }
        // A disconnected active network gives NOT CONNECTED, and no local IP address is reported
        // then.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("NOT CONNECTED", NativeFunctionsActivity.getNetworkClass());
        assertEquals("NOT CONNECTED", NativeFunctionsService.getNetworkClass());
        assertNull(NativeFunctionsActivity.getLocalIpAddress());
    }

    @Test
    public void callsFallBackWithoutActivity() {
        // Clearing the static activity sends every call down its no-activity branch, where numbers
        // fall back to -1 or 0, strings to "0", UNKNOWN or empty, and launchers and address to
        // null.
        BaseActivity.s_activity = null;

        assertEquals(-1, NativeFunctionsActivity.getBrightness());
        assertFalse(NativeFunctionsActivity.isLauncher());
        assertEquals("0", NativeFunctionsActivity.getMapInfo());
        assertEquals("0", NativeFunctionsActivity.getAppVersion());
        assertEquals("UNKNOWN", NativeFunctionsActivity.getNetworkClass());
        assertEquals("", NativeFunctionsActivity.getBluetoothPairedDevice());
        assertEquals(Build.getSerial(), NativeFunctionsActivity.getSerialNo());
        assertNull(NativeFunctionsActivity.getAppLaunchers());
        assertNull(NativeFunctionsActivity.getLocalIpAddress());
        assertEquals(0.0f, NativeFunctionsActivity.getMusicVolume(), 0);
    }
}
