/*
 * Runs as a long-lived foreground service that watches device state and reports it through static
 * calls on NativeFunctionsService. The state covered is network, GPS, USB serial devices,
 * notification button presses, Bluetooth power, bonding and pairing, and battery. onCreate
 * publishes the instance in the static s_activity, which onDestroy clears, so code outside the
 * instance can reach the managers and the PendingIntent held in its fields. getNotification builds
 * the notification shown first by startForeground; updateNotification later replaces it under the
 * same id, and its buttons broadcast actions that buttonListener passes on. Query methods such as
 * getNetworkClass and getDeviceName return plain strings.
 */
package org.qtproject.qt5.android.bindings;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pax.dal.IDAL;
import com.pax.neptunelite.api.NeptuneLiteUser;
import com.physicaloid.lib.Physicaloid;
import com.physicaloid.lib.usb.driver.uart.UartConfig;

import dk.pelvovia.codrive.service.R;

import java.util.List;
import java.util.Set;

public class StartService extends QtService
{
    /**
     * Static handle to the running instance. It is null before onCreate and after onDestroy, so
     * callers that reach the service through the class must expect null.
     */
    public static StartService s_activity = null;

    /**
     * Stays null when obtaining the device layer throws in onCreate, and every use below checks
     * for null first.
     */
    public IDAL pax = null;

    public ConnectivityManager connectivityManager;
    public LocationManager locationManager;

    public UsbManager usbManager;
    public PendingIntent usbPermissionIntent;
    public Physicaloid mPhysicaloid;
    public UartConfig uartConfig = null;

    public int mapInfo;

    @Override
    public void onCreate() {
        Log.d("StartService" , "onCreate");

        // Runs before s_activity is assigned, so the instance is published only after the base
        // service has been set up.
        super.onCreate ();

        s_activity = this;

        // The all-empty arguments give the default title and PRIORITY_MIN in getNotification. Id
        // 1337 matches updateNotification, so later updates replace this notification instead of
        // adding a second one.
        startForeground(1337, getNotification("","","","",""));

        // Monitor network state
        connectivityManager = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);

        // Monitor GPS state
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // GPS start and stop events reach gpsStatusListener, which reports them as true or false.
        locationManager.addGpsStatusListener(gpsStatusListener);

        // Monitor USB events
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // This PendingIntent is passed to requestPermission below, so the system reports the
        // user's answer as a broadcast carrying this custom action.
        usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("dk.pelvovia.codrive.USB_PERMISSION"), 0);
        mPhysicaloid = new Physicaloid(this);
        // The serial settings (115200 baud first) are applied before the loop below, which may
        // call IntentReceiver.openUSB at once for a device that is already permitted.
        uartConfig = new UartConfig(115200,8,0,0,false,false);
        mPhysicaloid.setConfig(uartConfig);
        // Scans only the devices attached right now for one vendor and product id pair. Each match
        // either gets a permission request or, if it is already permitted, goes straight to
        // IntentReceiver.openUSB.
        for(UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == 1003 && device.getProductId() == 24869) {
                // s_activity was set to this a few lines above, so these calls act on this same
                // instance.
                if (!s_activity.usbManager.hasPermission(device)) {
                    s_activity.usbManager.requestPermission(device, s_activity.usbPermissionIntent);
                } else {
                    IntentReceiver.openUSB();
                }
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("codrive.intent.action.BUTTON_POSITIVE");
        intentFilter.addAction("codrive.intent.action.BUTTON_NEGATIVE");
        registerReceiver(buttonListener, intentFilter);

        // Bluetooth
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // The high priority puts this receiver early for the ordered pairing-request broadcast, so
        // abortBroadcast in bluetoothReceiver can keep later receivers from seeing it.
        filter.setPriority(999);
        registerReceiver(bluetoothReceiver,filter);

        // Battery levels
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiver, ifilter);

        // The device layer may be missing on other hardware. Any exception is swallowed and pax
        // stays null.
        try {
            pax = NeptuneLiteUser.getInstance().getDal(this);
            pax.getSys().showNavigationBar(false);
        } catch (Exception e) { }
    }

    /**
     * Only stops the service; the resulting onDestroy then ends the process with System.exit.
     */
    public void restartApp() {
        stopSelf();
    }

    /**
     * Returns the package name of the top activity of the first running task, not an activity
     * name, and an empty string when no task is listed.
     */
    private String getCurrentActivityName() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // Newer Android lists only the caller's own tasks, so there may be none
        if (tasks.isEmpty()) return "";
        ComponentName componentInfo = tasks.get(0).topActivity;

        return componentInfo.getPackageName();
    }

    /**
     * All five arguments must be non-null, and an empty string means "leave this part out". For
     * example, ("Hello","","","OK","") gives the title "Hello", the fixed app name as text, one
     * positive button and PRIORITY_MAX.
     */
    public Notification getNotification(String aMsg, String aSubText, String aTicker, String aPositiveAction, String aNegativeAction) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        PendingIntent pendingIntentHome = PendingIntent.getActivity(
                this,
                0,
                homeIntent,
                0
        );
        Notification.Builder n;
        n  = new Notification.Builder(this);

        // Sound, vibration and light defaults apply only when this app's own package is not in
        // front. They also apply when no task is listed, because the helper then returns "".
        if (!getCurrentActivityName().equals("dk.pelvovia.codrive.service")) {
            n.setDefaults(Notification.DEFAULT_ALL);
        }
        n.setAutoCancel(false);

        if (aTicker.length() > 0) {
            n.setTicker(aTicker);
        }
        if (aMsg.length() > 0) {
            n.setContentTitle(aMsg);
        } else {
            n.setContentTitle("CoDrive");
        }
        // With a message, the title carries it and the text shows the fixed app name. Without one,
        // the fixed name becomes the title and no text is set.
        if (aMsg.length() > 0) {
            n.setContentText("CoDrive");
        }

        n.setSmallIcon(R.drawable.icon);
        if (pendingIntentHome != null) {
            n.setContentIntent(pendingIntentHome);
        }

        n.setOngoing(true);
        if (aSubText.length() > 0) {
            n.setSubText(aSubText);
        }
        // Both buttons use request code 0 and flags 0 but different actions, so the system keeps
        // two separate PendingIntents, and buttonListener receives either one.
        if (aPositiveAction.length() > 0) {
            n.addAction(R.drawable.action_positive,
                    aPositiveAction,
                    PendingIntent.getBroadcast(this, 0, new Intent("codrive.intent.action.BUTTON_POSITIVE"), 0));
        }
        if (aNegativeAction.length() > 0) {
            n.addAction(R.drawable.action_negative,
                    aNegativeAction,
                    PendingIntent.getBroadcast(this, 0, new Intent("codrive.intent.action.BUTTON_NEGATIVE"), 0));
        }

        n.setOnlyAlertOnce(false);
        n.setWhen(System.currentTimeMillis());

        // Not include empty notification in the notification center.
        if ((aMsg.length() == 0) && (aSubText.length() == 0) && (aTicker.length() == 0)) {
            n.setPriority(Notification.PRIORITY_MIN);
        } else {
            n.setPriority(Notification.PRIORITY_MAX);
        }
        // The result of build() is discarded; the notification is returned through the builder's
        // getNotification call.
        n.build();
        return n.getNotification();
    }

    /**
     * Posts under the foreground id used in onCreate, which replaces the visible service
     * notification.
     */
    public void updateNotification(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1337, notification);
    }

    /**
     * Maps the active network to a label. Wi-Fi gives "WIFI", a mobile LTE subtype gives "4G", and
     * a mobile subtype not listed gives "?". Any other connected type gives "UNKNOWN", and no
     * connected network gives "NOT CONNECTED".
     */
    public String getNetworkClass() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        String networkType;
        
        if (active != null && active.isConnected()) {
            if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI";
            } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                int networkTypeNumber = active.getSubtype();
                switch (networkTypeNumber) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;
                    default:
                        networkType = "?";
                }
            } else {
                networkType = "UNKNOWN";
            }
        } else {
            networkType = "NOT CONNECTED";
        }
        return networkType;
    }

    /**
     * Writes the whole array through the serial link configured in onCreate.
     */
    public void writeUSBData(byte[] aArray) {
        mPhysicaloid.write(aArray, aArray.length);
    }

    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * The prefix check is case-sensitive. Manufacturer "maker" with model "maker M1" gives "Maker
     * M1", while model "Z5" gives "Maker Z5".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input and only ever changes the first character.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getDevice() {
        return android.os.Build.DEVICE;
    }

    /**
     * Returns the combined manufacturer and model string from getDeviceName, not Build.MODEL
     * alone.
     */
    public String getModel() {
        return getDeviceName();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service. Only intents carrying a
        // data URI are forwarded, and the navigation bar is hidden again each time one is.
        if (intent != null)
        if (intent.getData() != null) {
            NativeFunctionsService.onReceivedIntentUri(intent.getData().toString());
            if (pax != null) {
                pax.getSys().showNavigationBar(false);
            }
        }
        // The service returns START_STICKY whatever the superclass returns.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("StartService" , "onDestroy");
        // Shows the navigation bar again before the process ends, undoing the hiding done in
        // onCreate and onStartCommand.
        if (pax != null) {
            pax.getSys().showNavigationBar(true);
        }
        super.onDestroy ();
        s_activity = null;
        // Ends the whole process after s_activity has been cleared.
        System.exit(0);
    }

    // Battery state updates
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            	// Each missing extra becomes 0. The raw values are passed unscaled, and plugged
            	// comes first in the argument order.
            	int level = intent.getIntExtra("level", 0);
            	int plugged = intent.getIntExtra("plugged", 0);
                int scale = intent.getIntExtra("scale", 0);
                int temp = intent.getIntExtra("temperature", 0);
                int vol = intent.getIntExtra("voltage", 0);
                
                NativeFunctionsService.onReceiveNativeBatteryChanged(plugged, level, scale, temp, vol);
            }
        }
    };

    /**
     * Buckets the GSM strength (0 to 31, with 99 meaning unknown) into 0 to 4 bars. 0 or 99 gives
     * 0, 12 or more gives 4, 8 to 11 gives 3, 5 to 7 gives 2, and 1 to 4 gives 1; for example, 10
     * gives 3.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int signalStrengthInt = 0;

            if ((signalStrength.getGsmSignalStrength() == 0) || (signalStrength.getGsmSignalStrength() == 99)) {
                signalStrengthInt = 0;
            } else if (signalStrength.getGsmSignalStrength() >= 12) {
                signalStrengthInt = 4;
            } else if (signalStrength.getGsmSignalStrength() >= 8) {
                signalStrengthInt = 3;
            } else if (signalStrength.getGsmSignalStrength() >= 5) {
                signalStrengthInt = 2;
            } else if (signalStrength.getGsmSignalStrength() < 5) {
                signalStrengthInt = 1;
            }

            NativeFunctionsService.onSignalStrengthChanged(signalStrengthInt);
        }
    };

    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Only start and stop events are reported; all other GPS events are ignored.
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    NativeFunctionsService.onGpsStatusChanged(true);
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    NativeFunctionsService.onGpsStatusChanged(false);
                    break;
            }
        }
    };

    BroadcastReceiver buttonListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Passes the raw action string, which is one of the two button actions registered in
            // onCreate.
            NativeFunctionsService.onButtonAction(intent.getAction());
        }
    };

    // Bluetooth BroadcastReceiver
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only the TURNING_OFF and TURNING_ON states are reported, so a power change is
                // signalled as it begins; the settled ON and OFF states are ignored.
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        NativeFunctionsService.onBluetoothPowerStateChanged(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        NativeFunctionsService.onBluetoothPowerStateChanged(true);
                        break;
                }
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                // A device without a name yields text such as "Pairing with null", because string
                // concatenation turns null into "null".
                switch (bond) {
                    case BluetoothDevice.BOND_BONDING:
                        NativeFunctionsService.onBluetoothBondChanged("Pairing with " + device.getName());
                        break;
                    case BluetoothDevice.BOND_NONE:
                        NativeFunctionsService.onBluetoothBondChanged("Unpaired with " + device.getName());
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        NativeFunctionsService.onBluetoothBondChanged("Paired with " + device.getName());
                }
            }

            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                // Answers only PIN-variant requests from devices whose name starts with a fixed
                // prefix. It sets the stored PIN and aborts the ordered broadcast so
                // lower-priority receivers never get it.
                if (device.getName() != null && device.getName().startsWith("Pelvovia-") && type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    NativeFunctionsService.onBluetoothBondChanged("Auto pin for " + device.getName());
                    device.setPin("4321".getBytes());
                    abortBroadcast();
                }
            }
        }
    };

    /**
     * Returns the address of the first bonded device, in the set's iteration order, whose name has
     * the same fixed prefix. It returns "" when there is no adapter or no match.
     */
    public String getBluetoothPairedDevice() {
        Log.d("StartService" , "getBluetoothPairedDevice");
        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices;
        if (mBTAdapter != null) {
            pairedDevices = mBTAdapter.getBondedDevices();
            for (BluetoothDevice dev : pairedDevices) {
                if (dev.getName() != null && dev.getName().startsWith("Pelvovia-")) {
                    return dev.getAddress();
                }
            }
        }
        return "";
    }
}
