/*
 * Wraps Android device services in plain public methods on a QtActivity subclass: text-to-speech,
 * network class, screen brightness and rotation, device names, the first paired Bluetooth address,
 * keep-screen-on, and a list of launchable apps. onCreate sets the static s_activity, creates the
 * TTS engine and fills the launcher lists. Once onQtReady runs, it starts StartService and then,
 * on the UI thread, registers GPS-status and signal-strength listeners that forward events to
 * NativeFunctionsActivity. The navigation, USB and demo-trip methods here only log or return fixed
 * values, and the class leaves two boolean queries abstract for subclasses.
 */
package dk.pelvovia.codrive;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.qtproject.qt5.android.bindings.QtActivity;

//:-----------------------------------------------------------------------------------------------
public abstract class BaseActivity extends QtActivity implements TextToSpeech.OnInitListener {
    /**
     * Static handle to the live activity, set after super.onCreate and cleared in onDestroy; the
     * GPS listener reaches the system service through it.
     */
    public static  BaseActivity s_activity;

    public TextToSpeech tts;

    /**
     * Assigned only inside onQtReady's UI runnable, so it is null until that runnable has run.
     */
    public ConnectivityManager connectivityManager;
    /**
     * Also set only in onQtReady's runnable; isGpsEnabled depends on it, so it must not be called
     * before onQtReady has finished on the UI thread.
     */
    public LocationManager locationManager;

    private PackageManager manager;
    /**
     * appNames, appLaunchers and appIcons are parallel lists filled in one pass, so the same index
     * refers to the same launcher activity in all three.
     */
    public  List<String>    appNames;
    public  List<String>    appLaunchers;
    public  List<Drawable>  appIcons;

    /**
     * Last value passed to setKeepScreenOn; the UI-thread runnable reads this field when it runs
     * rather than a captured copy.
     */
    public boolean screenOn;

    public UsbManager        usbManager;
    public PendingIntent     usbPermissionIntent;

    //:-------------------------------------------------------------------------------------------
    // Overrides QtActivity
    //:-------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("BaseActivity", "onCreate");
        super.onCreate(savedInstanceState);

        //
        // Set static instance for access from the listeners
        //
        s_activity = this;

        //
        // Setup TTS
        //
        tts = new TextToSpeech(this, this);

        //
        // Get apps with launchers
        //
        loadAppLaunchers();

        Log.d("BaseActivity", "onCreate ends");
    }

    //:-------------------------------------------------------------------------------------------
    public abstract boolean isLauncher();
    public abstract boolean isTomTomBridge();

    //:-------------------------------------------------------------------------------------------
    public void onQtReady()
    {
        // The service is started before the listener setup is queued, so it runs whether or not
        // the UI runnable has executed yet.
        startService(new Intent(this, StartService.class));

        // Listener registration and the system-service lookups are posted to the UI thread, so the
        // fields set here are not ready when onQtReady returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("BaseActivity", "onQtReady starts");

                //
                // ConnectivityManager
                //
                connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

                //
                // GPS Listener
                //
                gpsStatusListener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        // The first-fix time is fetched and forwarded on every status event, not
                        // only on a first-fix event, so the native side may receive it repeatedly.
                        NativeFunctionsActivity.onFirstFix( ((LocationManager)s_activity.getSystemService(LOCATION_SERVICE)).getGpsStatus(null).getTimeToFirstFix() );

                        // Only start and stop events change the reported on/off state; other event
                        // codes fall through the switch with no further call.
                        switch (event) {
                            case GpsStatus.GPS_EVENT_STARTED:
                                NativeFunctionsActivity.onGpsStatusChanged(true);
                                break;
                            case GpsStatus.GPS_EVENT_STOPPED:
                                NativeFunctionsActivity.onGpsStatusChanged(false);
                                break;
                        }
                    }
                };

                locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                locationManager.addGpsStatusListener(gpsStatusListener);

                //
                // Signal change listener
                //
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrengths) {
                        int level = 0;

                        // From API level M the platform's own 0 to 4 level is used; older devices
                        // fall back to bucketing the raw GSM value.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            level = signalStrengths.getLevel();
                        }
                        else {
                            // Raw values 0 and 99 leave level at 0. Otherwise a reading of 10
                            // gives 3, 6 gives 2, and 3 gives 1.
                            if (0 != signalStrengths.getGsmSignalStrength()
                            &&  99 != signalStrengths.getGsmSignalStrength()) {
                                if (signalStrengths.getGsmSignalStrength() >= 12) {
                                    level = 4;
                                }
                                else if (signalStrengths.getGsmSignalStrength() >= 8) {
                                    level = 3;
                                }
                                else if (signalStrengths.getGsmSignalStrength() >= 5) {
                                    level = 2;
                                }
                                else if (signalStrengths.getGsmSignalStrength() < 5) {
                                    level = 1;
                                }
                            }
                        }

                        // The level is forwarded on every callback, including a 0 when the raw
                        // value is filtered out or not mapped.
                        NativeFunctionsActivity.onSignalStrengthChanged(level);
                    }
                };

                TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                // Subscribes only to signal-strength changes; other phone-state callbacks on this
                // listener are not requested.
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

                Log.d("BaseActivity", "onQtReady ends");
            }
        });
    }

    //:-------------------------------------------------------------------------------------------
    public void restartApp() {
        // Finishes the activity and then ends the whole process.
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //:-------------------------------------------------------------------------------------------
    // Constant	            Description	              Value
    // NETWORK_TYPE_1xRTT	    Current network is 1xRTT	7
    // NETWORK_TYPE_CDMA	    Current network is CDMA	  4
    // NETWORK_TYPE_EDGE	    Current network is EDGE	  2
    // NETWORK_TYPE_EHRPD	    Current network is eHRPD	14
    // NETWORK_TYPE_EVDO_0	    Current network is EVDO	  5
    // NETWORK_TYPE_EVDO_A	    Current network is EVDO	  6
    // NETWORK_TYPE_EVDO_B	    Current network is EVDO	  12
    // NETWORK_TYPE_GPRS	    Current network is GPRS	  1
    // NETWORK_TYPE_HSDPA	    Current network is HSDPA	8
    // NETWORK_TYPE_HSPA	    Current network is HSPA	  10
    // NETWORK_TYPE_HSPAP	    Current network is HSPA+	15
    // NETWORK_TYPE_HSUPA	    Current network is HSUPA	9
    // NETWORK_TYPE_IDEN	    Current network is iDen	  11
    // NETWORK_TYPE_LTE	        Current network is LTE	  13
    // NETWORK_TYPE_UMTS	    Current network is UMTS	  3
    // NETWORK_TYPE_UNKNOWN	    Unknown network class	  0
    //:-------------------------------------------------------------------------------------------
    public String getNetworkClass() {
        // Queries the service afresh instead of using the connectivityManager field, so it works
        // before onQtReady has run.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info == null || !info.isConnected()) return "NOT CONNECTED"; //not-connected
        if(info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        // For a mobile connection, the subtype decides the label: EDGE gives "2G", HSPA+ gives
        // "3G", LTE gives "4G", and any subtype not listed gives "?".
        if(info.getType() == ConnectivityManager.TYPE_MOBILE){
            switch(info.getSubtype()){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                     return "2G";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                     return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                     return "4G";
                default:
                     return "?";
            }
        }
        // Reached for a connected network that is neither Wi-Fi nor mobile.
        return "UNKNOWN";
    }

    //:-------------------------------------------------------------------------------------------
    public void say(String words) {
        // QUEUE_ADD appends to whatever is already being spoken instead of cutting it off. The
        // init status is ignored, so a call made before the engine is ready is passed to speak
        // unchecked.
        tts.speak(words, TextToSpeech.QUEUE_ADD, null);
    }

    //:-------------------------------------------------------------------------------------------
    @Override
    public void onInit(int status) {
        // do nothing
    }

    /**
     * Left empty so that back presses that reach the activity never close it; onKeyDown also stops
     * the back key before it gets here.
     */
    @Override
    public void onBackPressed() {

    }

    //:-------------------------------------------------------------------------------------------
    public int getBrightness() {
        Log.d("BaseActivity", "getBrightness");

        // Stays -1 when the brightness setting does not exist, so callers can tell a missing value
        // from a real level.
        int mode = -1;

        try {
            mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Settings.SettingNotFoundException e) {
        }

        return mode;
    }

    //:-------------------------------------------------------------------------------------------
    public void setBrightness(int value) {
        Log.d("BaseActivity", "setBrightness");

        // Writes the global system brightness setting, not just this window's brightness, so the
        // value outlasts the app.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
    }

    //:-------------------------------------------------------------------------------------------
    public boolean isAutoBrightnessEnabled() {
        Log.d("BaseActivity", "isAutoBrightnessEnabled");

        // Defaults to false when the mode setting is missing.
        boolean enabled = false;

        try {
            int mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

            enabled = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
        catch (Settings.SettingNotFoundException e) {
        }

        return enabled;
    }

    //:-------------------------------------------------------------------------------------------
    public void setAutoBrightness(boolean enabled) {
        Log.d("BaseActivity", "setAutoBrightness");

        // Changes the system-wide brightness mode setting.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, enabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    //:-------------------------------------------------------------------------------------------
    public boolean isRotationEnabled() {
        Log.d("BaseActivity", "isRotationEnabled");

        // True only for the sensor orientation that enableRotation(true) sets; any other requested
        // orientation counts as disabled.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    //:-------------------------------------------------------------------------------------------
    public void enableRotation(boolean b) {
        Log.d("BaseActivity", "enableRotation");

        // Disabling rotation locks the screen to landscape rather than restoring any earlier
        // orientation.
        setRequestedOrientation(b ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    //:-------------------------------------------------------------------------------------------
    public String getOSVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    //:-------------------------------------------------------------------------------------------
    public String getDeviceName(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "maker" with model "maker P5" gives "Maker
        // P5", while model "Phone 5" gives "Maker Phone 5".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    //:-------------------------------------------------------------------------------------------
    private String capitalize(String s) {
        // Null or empty input yields an empty string, so the caller never concatenates "null".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character is changed; the rest of the string is kept as is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    //:-------------------------------------------------------------------------------------------
    public String getDevice() {
        return android.os.Build.DEVICE;
    }

    //:-------------------------------------------------------------------------------------------
    public String getModel() {
        // Returns the combined manufacturer-and-model name, not the raw model string.
        return getDeviceName();
    }

    //:-------------------------------------------------------------------------------------------
    public boolean isGpsEnabled() {
        Log.d("BaseActivity", "isGpsEnabled");

        // Checks only the GPS provider; network-based location is not considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void onDestroy() {
        Log.d("BaseActivity", "onDestroy");

        super.onDestroy();

        // Cleared after super.onDestroy, so code that reads the static handle sees null from then
        // on.
        s_activity = null;

        finish();

        // Kills the process after finishing, so nothing from this activity, its listeners or its
        // TTS engine outlives destruction.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //:-------------------------------------------------------------------------------------------
    GpsStatus.Listener  gpsStatusListener;
    /**
     * Stored in fields by onQtReady, which keeps the registered listener objects referenced by the
     * activity.
     */
    PhoneStateListener  phoneStateListener;

    //:-------------------------------------------------------------------------------------------
    public void setDestination(double lat, double lon) {
        Log.d("BaseActivity", "Setting destination.");
    }

    //:-------------------------------------------------------------------------------------------
    public void getDestination() {
    }

    //:-------------------------------------------------------------------------------------------
    public void addWaypoint(double lat, double lon) {
        Log.d("BaseActivity", "Adding waypoint.");
    }

    //:-------------------------------------------------------------------------------------------
    public void planTrip() {
        Log.d("BaseActivity", "Planning trip.");
    }

    //:-------------------------------------------------------------------------------------------
    public void clearTrip() {
        Log.d("BaseActivity", "clearTrip");
    }

    //:-------------------------------------------------------------------------------------------
    public void reverseGeocode(int reverseGeocodeRequestID, double lat, double lon) {
        Log.d("BaseActivity", "reverseGeocode");
    }

    //:-------------------------------------------------------------------------------------------
    public void lookupAddress(int searchRequestID, String address) {
    }

    //:-------------------------------------------------------------------------------------------
    public long getEta() {
        // -1 means no ETA is available in this base implementation.
        return -1;
    }

    //:-------------------------------------------------------------------------------------------
    public String getBluetoothPairedDevice() {
        Log.d("BaseActivity", "getBluetoothPairedDevice");

        String device = "";

        // Returns an empty string when the device has no Bluetooth adapter or no bonded devices.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // Takes the first element and stops. The bonded set has no defined order, so with
            // several paired devices which address comes back is not fixed.
            for (BluetoothDevice bt : pairedDevices) {
                device = bt.getAddress(); // MAC address
                break;
            }
        }

        return device;
    }

    //:-------------------------------------------------------------------------------------------
    public void setKeepScreenOn(boolean b) {
        screenOn = b;

        // Window flags are changed on the UI thread. If two calls arrive before the runnable runs,
        // both runnables apply the later screenOn value.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (screenOn) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    //:-------------------------------------------------------------------------------------------
    public void writeUSBData(byte[] data) {

    }

    //:-------------------------------------------------------------------------------------------
    public void startDemoTrip() {

    }

    //:-------------------------------------------------------------------------------------------
    public void stopDemoTrip() {

    }

    //----------------------------------------------------------------------------------------------
    private void loadAppLaunchers() {
        // Called from onCreate, so every label and icon is loaded at startup.
        manager = getPackageManager();

        appNames     = new ArrayList<String>();
        appIcons     = new ArrayList<Drawable>();
        appLaunchers = new ArrayList<String>();

        // MAIN plus LAUNCHER matches the activities that appear in the home-screen app list.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);
        for (ResolveInfo ri : availableActivities) {
            appNames.add(ri.loadLabel(manager).toString());
            // Stored as "package/class", the flattened component form that Intent and
            // ComponentName helpers can parse back.
            appLaunchers.add(ri.activityInfo.packageName + "/" + ri.activityInfo.name);
            appIcons.add(ri.activityInfo.loadIcon(manager));
        }
    }

    //:-------------------------------------------------------------------------------------------
    public String getMapInfo() {
        // Fixed value; this base class supplies no map information.
        return "0";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //:-------------------------------------------------------------------------------------------
    // The back key is swallowed
    //:-------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key before super can dispatch it to onBackPressed;
        // every other key goes through the normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
