/*
 * Exercises the static NativeFunctionsService calls against a created and started StartService
 * under Robolectric, with Android state set through shadows, including the stub
 * ShadowInstallSession and ShadowUsbPermissionManager. Calls into native code are checked through
 * NativeSide's record, which each test starts empty. Several tests compare service-side answers
 * with NativeFunctionsActivity's, and the last clears BaseService.s_activity to check the
 * service-less defaults. The camera is released after every test so one test's open camera does
 * not reach the next.
 */
package dk.pelvovia.codrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import stubs.android.ShadowInstallSession;
import stubs.android.ShadowUsbPermissionManager;
import stubs.nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class NativeFunctionsServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private StartService service;

    @Before
    public void start() {
        NativeSide.clear();
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(StartService.class).create().startCommand(0, 1).get();
    }

    @After
    public void releaseCamera() {
        // Releases any camera a test opened, and runs even when the test fails.
        NativeFunctionsService.releaseExternalCamera();
    }

    @Test
    public void externalCameraSavesJpegAndTellsNative() throws Exception {
        // With no cameras registered, setup fails.
        assertFalse(NativeFunctionsService.setupExternalCamera());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        assertTrue(NativeFunctionsService.setupExternalCamera());
        // Of a back camera at 0 and a front camera at 1, setup opens 1, the front-facing one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        File dcim = new File(folder.newFolder("DCIM"), "shot.jpg");
        // Running AsyncTask work inline makes the save finish before captureExternalImage returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NativeFunctionsService.captureExternalImage(dcim.getPath());

        byte[] saved = Files.readAllBytes(dcim.toPath());
        // FF D8 is the JPEG start-of-image marker, so a JPEG was written to the given path.
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
        // Once saved, the path is reported to native code through onPictureSaved and handed to the
        // media scanner.
        assertEquals(Arrays.asList(Arrays.asList(dcim.getPath())), NativeSide.received("onPictureSaved"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dcim.getPath()));

        // Two pictures taken before either is saved keep their own paths
        List<Runnable> saves = new ArrayList<>();
        // Queueing the saves and running them only after both captures shows each pending save
        // holds its own path instead of one shared with the later capture.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        File first = new File(dcim.getParentFile(), "first.jpg");
        File second = new File(dcim.getParentFile(), "second.jpg");
        NativeFunctionsService.captureExternalImage(first.getPath());
        NativeFunctionsService.captureExternalImage(second.getPath());
        saves.forEach(Runnable::run);
        assertTrue(first.exists());
        assertTrue(second.exists());
        assertTrue(NativeFunctionsService.releaseExternalCamera());
    }

    @Test
    public void deviceFacts() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setManufacturer("Nexus");
        ShadowBuild.setModel("Nexus 5");
        ShadowSystemProperties.override("ro.build.version.incremental", "4711");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1610612736 bytes divided by 1048576 is 1536 and 4294967296 bytes is 4096, so
        // getFreeMemory and getTotalMemory report mebibytes.
        memory.availMem = 1610612736L;
        memory.totalMem = 4294967296L;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        assertEquals("a1b2c3", NativeFunctionsService.getSerialNo());
        assertEquals("1.0", NativeFunctionsService.getAppVersion());
        assertEquals(1, NativeFunctionsService.getVersionCode());
        // getProperty reads any system property by name, and getDeviceOS returns the same
        // incremental build value.
        assertEquals("4711", NativeFunctionsService.getProperty("ro.build.version.incremental"));
        assertEquals("4711", NativeFunctionsService.getDeviceOS());
        assertEquals(Build.VERSION.RELEASE, NativeFunctionsService.getOSVersion());
        assertEquals(Build.DEVICE, NativeFunctionsService.getDevice());
        // When the model already starts with the manufacturer, as "Nexus 5" does with "Nexus", the
        // manufacturer is not added again; compare "Acme X1" in the activity test.
        assertEquals("Nexus 5", NativeFunctionsService.getModel());
        assertTrue(NativeFunctionsService.isLauncher());
        assertFalse(NativeFunctionsService.isTomTomBridge());
        assertEquals(1536, NativeFunctionsService.getFreeMemory());
        assertEquals(4096, NativeFunctionsService.getTotalMemory());
    }

    @Test
    public void serialNumberFileComesFirst() throws Exception {
        // An activity is set up so NativeFunctionsActivity.getSerialNo can be checked against the
        // same file.
        Robolectric.buildActivity(StartActivity.class).setup();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        File sdcard = new File("/sdcard");
        File folder = new File(sdcard, "pelvovia");
        File serial = new File(folder, "serial");
        // Only directories this test creates are deleted afterwards, so an existing /sdcard and
        // folder are left in place.
        boolean madeSdcard = !sdcard.exists();
        boolean madeFolder = !folder.exists();
        folder.mkdirs();
        // The trailing newline is trimmed from the file's content before it is returned.
        Files.write(serial.toPath(), "PV-0042\n".getBytes());
        try {
            assertEquals("PV-0042", NativeFunctionsService.getSerialNo());
            assertEquals("PV-0042", NativeFunctionsActivity.getSerialNo());
            // An empty serial file counts as none, so ANDROID_ID is used instead.
            Files.write(serial.toPath(), new byte[0]);
            assertEquals("a1b2c3", NativeFunctionsService.getSerialNo());
            assertEquals("a1b2c3", NativeFunctionsActivity.getSerialNo());
        } finally {
            serial.delete();
            if (madeFolder)
                folder.delete();
            if (madeSdcard)
                sdcard.delete();
        }
        // With the file gone, both sides fall back to ANDROID_ID.
        assertEquals("a1b2c3", NativeFunctionsService.getSerialNo());
        assertEquals("a1b2c3", NativeFunctionsActivity.getSerialNo());
    }

    @Test
    public void pairedDeviceIsFoundByHardwarePrefix() {
        // Bonded devices are listed in a different order from the indices that find them: index 0
        // matches the third name, 1 the first, 2 the second and 3 the fourth, each by how its name
        // starts.
        String[][] bonded = {{"HALE-TPD-02 7", "00:00:00:00:00:01"}, {"SEI03-12", "00:00:00:00:00:02"},
                {"Pelvovia-9", "00:00:00:00:00:03"}, {"SerialAD 4", "00:00:00:00:00:04"}};
        Set<BluetoothDevice> devices = new HashSet<>();
        for (String[] device : bonded) {
            BluetoothDevice bluetooth = ShadowBluetoothDevice.newInstance(device[1]);
            shadowOf(bluetooth).setName(device[0]);
            devices.add(bluetooth);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);

        assertEquals("00:00:00:00:00:03", NativeFunctionsService.getBluetoothPairedDevice(0));
        assertEquals("00:00:00:00:00:01", NativeFunctionsService.getBluetoothPairedDevice(1));
        assertEquals("00:00:00:00:00:02", NativeFunctionsService.getBluetoothPairedDevice(2));
        assertEquals("00:00:00:00:00:04", NativeFunctionsService.getBluetoothPairedDevice(3));
        // An index with no prefix of its own, such as 9, gets the same device as index 0.
        assertEquals("00:00:00:00:00:03", NativeFunctionsService.getBluetoothPairedDevice(9));
        devices.removeIf(device -> device.getAddress().equals("00:00:00:00:00:03"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        // Without the index-0 device, index 0 gives an empty string rather than any other bonded
        // device.
        assertEquals("", NativeFunctionsService.getBluetoothPairedDevice(0));
    }

    @Test
    public void notificationIsUpdatedAndSoundPlays() {
        // Shares the activity test's notification sound setup, so the first MediaPlayer created is
        // the one playing the sound.
        List<MediaPlayer> players = NativeFunctionsActivityTest.notificationSound(context);

        NativeFunctionsService.setNotification("Trip 12 waiting", "Pickup 10:30", "", "Accept", "Decline");
        NativeFunctionsService.playNotificationSound();

        // The notification is looked up under id 1337; its title is fixed rather than taken from
        // any argument.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1337);
        assertEquals("CoDrive", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Trip 12 waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pickup 10:30", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The fourth and fifth arguments become the two action buttons, in order.
        assertEquals("Accept", notification.actions[0].title);
        assertEquals("Decline", notification.actions[1].title);
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void handOffsReachOtherApps() throws Exception {
        NativeFunctionsService.sendIntent("android.settings.SETTINGS");
        NativeFunctionsService.sendViewIntent("https://pelvovia.dk/trip/12");
        NativeFunctionsService.sendPhoneIntent("+4512345678");
        NativeFunctionsService.sendPagerSms("1234", "Trip 12 accepted");

        // Newest first
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The phone intent is ACTION_VIEW with a tel: uri, not a call action.
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+4512345678"), call.getData());
        assertEquals(Uri.parse("https://pelvovia.dk/trip/12"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.SETTINGS", settings.getAction());
        // sendIntent adds FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
        // started from a non-activity context such as the service.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The pager message goes out as one text SMS through the default SmsManager.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("1234", sms.getDestinationAddress());
        assertEquals("Trip 12 accepted", sms.getText());

        NativeFunctionsService.restartApp();
        // From the service side, restartApp stops the service itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void installApkWritesSessionAndCommits() throws Exception {
        File apk = folder.newFile("update.apk");
        // 3000 seeded random bytes give a file whose copy into the install session can be checked
        // byte for byte.
        byte[] bytes = new byte[3000];
        new Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        List<Intent> results = new ArrayList<>();
        // The install result comes back as a broadcast with this action; the receiver collects
        // each one.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("dk.codrive.pelvovia.service.PACKAGE_INSTALL"));

        NativeFunctionsService.installApk(apk.getPath());

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // The install session belongs to the service package checked below; only the first of the
        // app's sessions is looked at.
        PackageInstaller.SessionInfo info = installer.getMySessions().get(0);
        assertEquals("dk.pelvovia.codrive.service", info.getAppPackageName());
        ShadowInstallSession session = Shadow.extract(installer.openSession(info.getSessionId()));
        assertArrayEquals(bytes, session.getWrittenBytes());
        // Committed: the result comes back to the app's own broadcast
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    @Test
    public void openUsbDeviceGivesDescriptorOrAsksPermission() {
        UsbManager usb = context.getSystemService(UsbManager.class);
        // usbDevice builds a device with the given path, vendor id and product id.
        UsbDevice held = StartServiceTest.usbDevice("/dev/bus/usb/001/002", 0x145f, 0x019f);
        UsbDevice unasked = StartServiceTest.usbDevice("/dev/bus/usb/001/003", 0x0c45, 0x6369);
        shadowOf(usb).addOrUpdateUsbDevice(held, true);
        shadowOf(usb).addOrUpdateUsbDevice(unasked, false);

        // A device with permission gives a file descriptor of zero or more; one without gives -1
        // and leads to one permission request for that device.
        assertTrue(NativeFunctionsService.openUsbDevice(held) >= 0);
        assertEquals(-1, NativeFunctionsService.openUsbDevice(unasked));
        assertEquals(Arrays.asList(unasked), ((ShadowUsbPermissionManager) Shadow.extract(usb)).getPermissionRequests());
    }

    @Test
    public void callsFallBackWithoutService() {
        // Clearing BaseService.s_activity sends every call down its no-service branch.
        BaseService.s_activity = null;

        assertEquals(-1, NativeFunctionsService.openUsbDevice(StartServiceTest.usbDevice("/dev/bus/usb/001/002", 0x145f, 0x019f)));
        assertEquals("0", NativeFunctionsService.getAppVersion());
        assertEquals(0, NativeFunctionsService.getVersionCode());
        assertEquals("", NativeFunctionsService.getModel());
        assertEquals("UNKNOWN", NativeFunctionsService.getNetworkClass());
        assertEquals(-1, NativeFunctionsService.getFreeMemory());
        assertFalse(NativeFunctionsService.isLauncher());
        assertEquals("", NativeFunctionsService.getBluetoothPairedDevice(0));
        // As on the activity side, the serial falls back to Build.getSerial.
        assertEquals(Build.getSerial(), NativeFunctionsService.getSerialNo());
        // sendIntent without a service starts nothing and does not throw.
        NativeFunctionsService.sendIntent("android.settings.SETTINGS");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
