/*
 * Main Qt activity of the program. It loads the native library, publishes itself in the static
 * s_activity while alive, keeps the screen on in immersive full-screen mode, and starts the
 * background StartService. Signal-strength and GPS-status listeners registered in onCreate turn
 * system callbacks into bar counts and on/off flags passed to NativeFunctionsActivity. Data URIs
 * that launch or relaunch the activity reach StartService through handleIntents, which onCreate
 * and every onResume call. Other methods read and write brightness, rotation, network type and
 * device names; the back key is swallowed, and destroying the activity ends the whole process.
 */
package org.qtproject.qt5.android.bindings;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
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
import android.view.View;
import android.view.WindowManager;

import java.util.Set;

public class StartActivity extends QtActivity implements TextToSpeech.OnInitListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this instance is
     * alive. gpsStatusListener reads it on every event.
     */
    static public StartActivity s_activity = null;

    public ConnectivityManager connectivityManager;
    public String mapInfo = "0";

    public TextToSpeech tts;

    public PendingIntent usbPermissionIntent;
    public UsbManager usbManager;

    public LocationManager locationManager;

    public StartActivity()
    {
        // Loads the native library as soon as the activity object is constructed, before onCreate
        // runs. Loading an already loaded library again has no effect.
        System.loadLibrary("codrive-qml");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("StartActivity", "onCreate");
        // s_activity is assigned only after super.onCreate has returned.
        super.onCreate(savedInstanceState);
        s_activity = this;

        //This disables lock screen timeout by making the window which this activity resides in always visible
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //This hides the android navigation/ status bars
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        // The activity also serves as the engine's init listener, but onInit does nothing with the
        // status it receives.
        tts = new TextToSpeech(this, this);

        //Look up system services.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // isGpsEnabled later relies on this locationManager field having been set here.
        locationManager.addGpsStatusListener(gpsStatusListener);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Subscribes only to signal-strength changes; phoneStateListener maps each one to a bar
        // count.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        //Start background service.
        Intent serviceIntent = new Intent("dk.pelvovia.codrive.START", null, this, StartService.class);
        startService(serviceIntent);

        // Forwards any data URI the activity was launched with; handleIntents then drops it, so
        // onResume forwards only a newer one.
        handleIntents();
    }

    @Override
    public void onInit(int status)
    {
    }

    /**
     * Returns "NOT CONNECTED", "WIFI", a generation for mobile, "?" for an unlisted mobile
     * subtype, or "UNKNOWN" for other transports.
     */
    public String getNetworkClass() {
        // Looks the service up again instead of using the connectivityManager field. The active
        // network decides the result.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return "NOT CONNECTED"; // not connected
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return "WIFI";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE){
            int networkType = info.getSubtype();
            // Case groups fall through to the return below them, so a GPRS subtype yields "2G" and
            // an HSPAP subtype yields "3G".
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                //discontinued
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                // ~ 10000Kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                // ~ 5 Mbps
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                // ~ 10+ Mbps
                    return "4G";
                // Any subtype not listed above, such as NR, lands here and yields "?".
                default:
                    return "?";
            }
        } else {
            return "UNKNOWN";
        }
    }

    public void say(String inputMessage)
    {
        // QUEUE_ADD appends to the speech queue, so a new message waits for earlier ones instead
        // of cutting them off.
        tts.speak(inputMessage, TextToSpeech.QUEUE_ADD, null);
    }

    public void writeUSBData(byte[] data)
    {
    }

    /**
     *
     * @return brightness, or -1 if not supported.
     */
    public int getBrightness()
    {
        Log.d("StartActivity", "getBrightness");
        int brightness = -1;
        try
        {
            // SCREEN_BRIGHTNESS is the system brightness value, in the range 0 to 255.
            brightness = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e)
        {
            //Brightness not available on this device.
        }
        return brightness;
    }

    public void setBrightness(int brightness)
    {
        Log.d("StartActivity", "setBrightness");
        // Writes the system setting directly, which requires permission to modify system settings.
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }


    public boolean isAutoBrightnessEnabled()
    {
        Log.d("StartActivity", "isAutoBrightnessEnabled");
        boolean autoBrightness = false;
        try
        {
            // Only the automatic mode counts as enabled; a missing setting also yields false.
            if(android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                autoBrightness = true;
        } catch (Settings.SettingNotFoundException e)
        {
        }
        return autoBrightness;
    }

    public void setAutoBrightness(boolean autoBrightness)
    {
        Log.d("StartActivity", "setAutoBrightness");
        // Maps true to automatic and false to manual; no other mode is ever written.
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, autoBrightness ? android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public boolean isRotationEnabled()
    {
        Log.d("StartActivity", "isRotationEnabled");
        // Only SCREEN_ORIENTATION_SENSOR counts as enabled. The landscape lock set by
        // enableRotation(false), or any other requested orientation, reads as disabled.
        return getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    public void enableRotation(boolean enable)
    {
        Log.d("StartActivity", "enableRotation");
        setRequestedOrientation(enable ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it. Maker "abc" with model
        // "abc X1" gives "Abc X1", and model "X1" also gives "Abc X1" through the else branch.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // Null or empty input gives "". Otherwise only the first character is upper-cased and the
        // rest is kept as is.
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
        return Build.DEVICE;
    }

    public String getModel() {
        return getDeviceName();
    }

    public boolean isGpsEnabled()
    {
        Log.d("StartActivity", "isGpsEnabled");
        // Depends on locationManager having been set in onCreate.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void lookupAddress(int uid, String address)
    {

    }

    @Override
    protected void onDestroy()
    {
        Log.d("StartActivity", "onDestroy");
        super.onDestroy();
        // Cleared before finishing, so code holding the static reference stops reaching a
        // destroyed activity.
        s_activity = null;
        // The process kill that follows ends everything running in this process, not just the
        // activity.
        finish();
        // Kill the process so the app exits completely.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The trip methods from here to stopDemoTrip only log a message or do nothing.
     */
    public void setDestination(double latitude, double longitude)
    {
        Log.d("StartActivity", "Setting destination.");
    }

    public void addWaypoint(double latitude, double longitude)
    {
        Log.d("StartActivity", "Adding waypoint.");
    }

    public void planTrip()
    {
        Log.d("StartActivity", "Planning trip.");
    }

    public void clearTrip()
    {
        Log.d("StartActivity", "clearTrip");
    }

    public void startDemoTrip()
    {
    }

    public void stopDemoTrip()
    {
    }





    /**
     * Returns the address of the first bonded device that the set yields, or "" when there is no
     * adapter or nothing is paired. The set has no defined order, so with several paired devices
     * which one is returned is not fixed.
     */
    public String getBluetoothPairedDevice()
    {
        Log.d("StartActivity", "getBluetoothPairedDevice");
        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBTAdapter != null)
        {
            Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();

            for (BluetoothDevice dev : pairedDevices)
            {
                return dev.getAddress();
            }
        }
        return "";
    }

    /**
     * Converts the GSM signal strength, in ASU 0 to 31 with 99 meaning unknown, into 0 to 4 bars
     * before forwarding it.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            int signal = 0;
            // Worked cases: 0 or 99 give 0 bars, 12 and above give 4, 8 to 11 give 3, 5 to 7 give
            // 2, and any other value below 5 gives 1. For example, ASU 10 gives 3 bars.
            if(signalStrength.getGsmSignalStrength() == 0 || signalStrength.getGsmSignalStrength() == 99)
                signal = 0; //0 bars
            else if(signalStrength.getGsmSignalStrength() >= 12)
                signal = 4; //4 bars
            else if(signalStrength.getGsmSignalStrength() >= 8)
                signal = 3; //3 bars
            else if(signalStrength.getGsmSignalStrength() >= 5)
                signal = 2; //2 bars
            else if(signalStrength.getGsmSignalStrength() < 5 )
                signal = 1; //1 bar

            NativeFunctionsActivity.onSignalStrengthChanged(signal);
        }
    };

    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener()
    {
        @Override
        public void onGpsStatusChanged(int event) {
        // Reaches the location service through s_activity rather than the field, so this relies on
        // s_activity being set when the event arrives.
        LocationManager locationManager = (LocationManager) StartActivity.s_activity.getSystemService(Context.LOCATION_SERVICE);
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        // Time to first fix is forwarded on every event, before the event type is examined.
        // getGpsStatus(null) builds a fresh status object each time.
        NativeFunctionsActivity.onFirstFix(gpsStatus.getTimeToFirstFix());

        // Only start and stop events change the on/off flag; first-fix and satellite-status events
        // pass through the switch with no further call.
        switch(event) {
        case GpsStatus.GPS_EVENT_STARTED:
            NativeFunctionsActivity.onGpsStatusChanged(true);
            break;
        case GpsStatus.GPS_EVENT_STOPPED:
            NativeFunctionsActivity.onGpsStatusChanged(false);
            break;
        }
        }
    };

    @Override public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The immersive flags are applied again on each resume, because onCreate runs once per
        // instance while the activity can be resumed many times.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        // Picks up a data URI delivered through onNewIntent, which runs before this onResume.
        handleIntents();
    }

    void handleIntents()
    {
        //Forward the intent data to the background service.
        if (getIntent() != null && getIntent().getData() != null) {
            // The URI travels as the data of an intent with the same action used in onCreate. If
            // the service is already running, startService delivers this as another start request.
            Intent serviceIntent = new Intent("dk.pelvovia.codrive.START", getIntent().getData(), this, StartService.class);
            startService(serviceIntent);
            getIntent().setData(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent would keep returning the launch intent, and handleIntents
        // in the following onResume would miss the new data.
        super.onNewIntent(intent);
        //getIntent() should always return the most recent
        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed and never reaches the default handler, so it cannot close the activity.
        // All other keys go through normally.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
