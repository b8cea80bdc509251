/*
 * Starts StartService as Android would and checks what each kind of system event makes it pass to
 * the native side, as recorded by NativeSide. Most tests send a broadcast through broadcast(),
 * which idles the main looper so the service's receivers have run before the assertions. Others
 * call NativeFunctionsService.onQtReady or fire registered callbacks directly. USB cameras come
 * from usbDevice, and permissionRequests reads which of them the service asked permission for. One
 * test covers the older classes in org.qtproject.qt5.android.bindings, and one covers the
 * package-install status broadcast.
 */
package dk.pelvovia.codrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.pelvovia.codrive.service.R;
import stubs.android.ShadowGpsStatusLocationManager;
import stubs.android.ShadowUsbPermissionManager;
import stubs.nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class StartServiceTest {
    /**
     * The application context, through which the tests reach system services and send broadcasts.
     */
    private Context context;
    /**
     * Built anew before each test.
     */
    private StartService service;
    /** Allowed cameras, and one that is not */
    private final UsbDevice held = usbDevice("/dev/bus/usb/001/002", 0x145f, 0x019f);
    /**
     * Accepted by the service but given no permission on the USB manager, so the service has to
     * ask for it.
     */
    private final UsbDevice unasked = usbDevice("/dev/bus/usb/001/003", 0x0c45, 0x6369);
    /**
     * Holds permission in the tests yet never reaches native and is never asked for, since the
     * service does not accept this vendor and product pair.
     */
    private final UsbDevice refused = usbDevice("/dev/bus/usb/001/004", 0x0572, 0x5A3C);

    @Before
    public void start() {
        // The record is static, so each test starts from an empty one.
        NativeSide.clear();
        context = RuntimeEnvironment.getApplication();
        // As Android starts it; never destroyed here, as its onDestroy ends the process
        service = Robolectric.buildService(StartService.class).create().startCommand(0, 1).get();
    }

    /**
     * Devices differ only in name, vendor id and product id; every other field is zero, null,
     * empty or false, and no configuration is given.
     */
    static UsbDevice usbDevice(String name, int vendorId, int productId) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private List<UsbDevice> permissionRequests() {
        // The UsbManager shadow here keeps every device that requestPermission was called for, in
        // call order.
        return ((ShadowUsbPermissionManager) Shadow.extract(context.getSystemService(UsbManager.class))).getPermissionRequests();
    }

    /**
     * Receivers registered by the service run on the main looper, so without the idle the
     * NativeSide record would still be empty when the test reads it.
     */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsForegroundNotification() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service goes foreground under id 1337 with the app name as title and the app icon as
        // small icon.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("CoDrive", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // The icon must also resolve to a drawable, not merely exist as a resource id.
        assertNotNull(context.getDrawable(R.drawable.icon));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Both channels, codrive and codriveSilent, exist once the service has started.
        assertNotNull(manager.getNotificationChannel("codrive"));
        assertNotNull(manager.getNotificationChannel("codriveSilent"));
    }

    @Test
    public void qtReadyWatchesNetworkAndAllowedUsbCameras() {
        UsbManager usb = context.getSystemService(UsbManager.class);
        // The second argument says whether permission is already granted, so held and refused have
        // it and unasked does not.
        shadowOf(usb).addOrUpdateUsbDevice(held, true);
        shadowOf(usb).addOrUpdateUsbDevice(unasked, false);
        shadowOf(usb).addOrUpdateUsbDevice(refused, true);

        NativeFunctionsService.onQtReady();
        // Lets the work posted by onQtReady run, which registers the network callback, scans the
        // attached USB devices and adds the GPS listener.
        shadowOf(Looper.getMainLooper()).idle();

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Each registered network callback is told the active network is available; the service
        // turns this into onInternetConnectivityChanged(true).
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(connectivity.getActiveNetwork());
        assertEquals(Arrays.asList(Arrays.asList(true)), NativeSide.received("onInternetConnectivityChanged"));
        // Of the three attached devices only held goes to native: unasked lacks permission and is
        // asked for instead, and refused is not accepted at all.
        assertEquals(Arrays.asList(Arrays.asList(held)), NativeSide.received("onUsbDeviceAttached"));
        assertEquals(Arrays.asList(unasked), permissionRequests());
        ShadowGpsStatusLocationManager gps = Shadow.extract(context.getSystemService(LocationManager.class));
        gps.getGpsStatusListeners().get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        // Unlike the activity's GPS calls, the service's are recorded without the activity.
        // prefix.
        assertEquals(Arrays.asList(Arrays.asList(true)), NativeSide.received("onGpsStatusChanged"));
    }

    @Test
    public void batteryReachesNative() {
        // Extras are plugged, level, scale, temperature and voltage.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 2).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        // Native gets the five values as ints in that order and unconverted: 80 of 100 stays 80
        // and 100, and 250 is not turned into 25.0.
        assertEquals(Arrays.asList(Arrays.asList(2, 80, 100, 250, 4100)), NativeSide.received("onReceiveNativeBatteryChanged"));
    }

    @Test
    public void bluetoothPowerAndBondsReachNative() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Pelvovia-7");
        // Only the turning states are forwarded, TURNING_ON as true and TURNING_OFF as false;
        // STATE_ON adds nothing, so three broadcasts give two entries.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Each bond state becomes a text holding the device name: bonding gives "Pairing with",
        // bonded "Paired with" and none "Unpaired with".
        for (int state : new int[] {BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE})
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));

        assertEquals(Arrays.asList(Arrays.asList(true), Arrays.asList(false)), NativeSide.received("onBluetoothPowerStateChanged"));
        assertEquals(Arrays.asList(Arrays.asList("Pairing with Pelvovia-7"), Arrays.asList("Paired with Pelvovia-7"),
                Arrays.asList("Unpaired with Pelvovia-7")), NativeSide.received("onBluetoothBondChanged"));
    }

    @Test
    public void pinRequestOfPelvoviaDeviceIsAnsweredAndAborted() {
        List<Intent> later = new ArrayList<>();
        // A receiver of the same action registered by the test, which collects the requests that
        // are not aborted.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                later.add(intent);
            }
        }, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        BluetoothDevice pelvovia = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(pelvovia).setName("Pelvovia-7");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(other).setName("Headset");
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");

        for (BluetoothDevice device : new BluetoothDevice[] {pelvovia, other, unnamed}) {
            // Sent ordered so that the service's receiver can answer and abort it; a plain
            // broadcast could not be stopped from reaching the test's receiver.
            context.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Only the first device gets a PIN, 4321, and one "Auto pin for" message to native; the
        // other two get neither.
        assertEquals("4321", new String(shadowOf(pelvovia).getPin()));
        assertNull(shadowOf(other).getPin());
        assertNull(shadowOf(unnamed).getPin());
        // The two unanswered requests pass on, the headset's first; the answered one is aborted
        // and never seen here.
        assertEquals(2, later.size());
        assertEquals(other, later.get(0).getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        assertEquals(Arrays.asList(Arrays.asList("Auto pin for Pelvovia-7")), NativeSide.received("onBluetoothBondChanged"));
    }

    @Test
    public void olderVersionStartsItsServiceWhichGoesForeground() {
        // create() alone is enough for the older activity to start the older service.
        org.qtproject.qt5.android.bindings.StartActivity older =
                Robolectric.buildActivity(org.qtproject.qt5.android.bindings.StartActivity.class).create().get();
        ComponentName olderService = new ComponentName(context, org.qtproject.qt5.android.bindings.StartService.class);
        // getNextStartedService removes each intent it returns, so this and the next check read
        // two separate start requests.
        assertEquals(olderService, shadowOf(older).getNextStartedService().getComponent());
        // Forcing queues one more start of the same service.
        org.qtproject.qt5.android.bindings.NativeFunctionsActivity.forceStartService();
        assertEquals(olderService, shadowOf(older).getNextStartedService().getComponent());

        // Android lists no task of the app here
        org.qtproject.qt5.android.bindings.StartService started =
                Robolectric.buildService(org.qtproject.qt5.android.bindings.StartService.class).create().get();
        // Created without any start command, the older service still goes foreground under 1337.
        assertEquals(1337, shadowOf(started).getLastForegroundNotificationId());
    }

    @Test
    public void flightModeButtonsAndVideoReachNative() {
        // The flight-mode state extra is passed on as it is.
        broadcast(new Intent("android.intent.action.AIRPLANE_MODE").putExtra("state", true));
        // Button actions are forwarded with their full action text as the only argument.
        broadcast(new Intent("codrive.intent.action.BUTTON_POSITIVE"));
        broadcast(new Intent("codrive.intent.action.BUTTON_NEGATIVE"));
        // Video available and unavailable become true and false.
        broadcast(new Intent("tomtom.intent.action.VIDEO_AVAILABLE"));
        broadcast(new Intent("tomtom.intent.action.VIDEO_UNAVAILABLE"));

        assertEquals(Arrays.asList(Arrays.asList(true)), NativeSide.received("onFlightModeChanged"));
        assertEquals(Arrays.asList(Arrays.asList("codrive.intent.action.BUTTON_POSITIVE"),
                Arrays.asList("codrive.intent.action.BUTTON_NEGATIVE")), NativeSide.received("onButtonAction"));
        assertEquals(Arrays.asList(Arrays.asList(true), Arrays.asList(false)), NativeSide.received("onTomTomVideoAvailableChanged"));
    }

    @Test
    public void onlyAllowedUsbCamerasReachNative() {
        // unasked is left off the manager here, so it has no permission.
        UsbManager usb = context.getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(held, true);
        shadowOf(usb).addOrUpdateUsbDevice(refused, true);

        // Each device is attached and then detached, giving six broadcasts before any permission
        // result.
        for (UsbDevice device : new UsbDevice[] {held, unasked, refused}) {
            broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
        // A granted result for unasked makes the service report it as attached, after its detach
        // has already been reported.
        broadcast(new Intent(BaseService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, unasked)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // A grant for refused changes nothing, as the service does not accept it.
        broadcast(new Intent(BaseService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, refused)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // A denial for held sends nothing further to native.
        broadcast(new Intent(BaseService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, held)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));

        // held comes from its attach broadcast and unasked from the grant above; refused is in
        // neither list.
        assertEquals(Arrays.asList(Arrays.asList(held), Arrays.asList(unasked)), NativeSide.received("onUsbDeviceAttached"));
        // Detaches are forwarded in loop order for held and for unasked, even though unasked had
        // no permission yet when it was detached.
        assertEquals(Arrays.asList(Arrays.asList(held), Arrays.asList(unasked)), NativeSide.received("onUsbDeviceDetached"));
        // unasked is asked for once, on its attach; the grant result needs no new request.
        assertEquals(Arrays.asList(unasked), permissionRequests());
    }

    @Test
    public void installNeedingTheUserOpensTheInstallerButNotThisApp() {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // The package manager gets an activity that answers the confirm-install action in the
        // default category, so starting that intent resolves to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter confirm = new IntentFilter("android.content.pm.action.CONFIRM_INSTALL");
        confirm.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(installer, confirm);

        // Status -1 is PackageInstaller's pending-user-action value, on which the service starts
        // the wrapped intent.
        broadcast(new Intent("dk.codrive.pelvovia.service.PACKAGE_INSTALL").putExtra("android.content.pm.extra.STATUS", -1)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent resolved to the installer activity registered above.
        assertEquals(installer, started.getComponent());

        // With the same status, a wrapped intent that points at this app's own StartActivity is
        // not started.
        broadcast(new Intent("dk.codrive.pelvovia.service.PACKAGE_INSTALL").putExtra("android.content.pm.extra.STATUS", -1)
                .putExtra(Intent.EXTRA_INTENT, new Intent(context, StartActivity.class)));
        // Status 0, success, starts nothing, even when an installer intent is wrapped.
        broadcast(new Intent("dk.codrive.pelvovia.service.PACKAGE_INSTALL").putExtra("android.content.pm.extra.STATUS", 0)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        // The first started activity was already taken from the queue above, so an empty queue
        // means neither of the last two broadcasts started one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
