/*
 * Static methods that give the rest of the program access to Android features, mostly by
 * forwarding to the object held in StartService.s_activity. When that reference is null they
 * return a neutral value: "", 0, -1, false or null. Device identity and firmware strings come from
 * the hidden SystemProperties class through reflection, or from secure settings on newer releases.
 * Printer and magnetic-card calls go through the IDAL handle in the pax field, and each of them
 * logs and swallows its own exceptions. The native declarations at the end run the other way,
 * carrying events from Java into native code.
 */
package org.qtproject.qt5.android.bindings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.pax.dal.IDAL;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class NativeFunctionsService
{
    /**
     * Has an empty body, so calling it registers nothing.
     */
    static public void registerBroadcastReceiver()
    {
    }

    /**
     * Picks an identifier by OS release. Above Android 9 it returns the secure ANDROID_ID, which
     * needs the activity's content resolver, so it yields null without an activity. On 9 and below
     * it walks a chain of system properties and moves to the next source only when the previous
     * one came back as an empty string.
     */
    static public String getSerialNo() {
        String processed;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if(StartService.s_activity != null) {
                processed = Settings.Secure.getString(StartService.s_activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            else {
                processed = null;
            }
        }
        else {
            String serial = null;
            try {

                // SystemProperties is a hidden framework class, so it is reached by reflection.
                // Its get method is static, so the px passed to invoke as receiver is ignored.
                Class px = Class.forName("android.os.SystemProperties");
                Method get = px.getMethod("get", String.class);
                serial = (String) get.invoke(px, "ro.serialno");
                // One specific value of ro.serialno is replaced by the value of a second,
                // vendor-specific property.
                if (serial.equals("LenovoTAB2A8"))
                    serial = (String) get.invoke(px, "ro.lenovosn2");

                if (serial.length() == 0)
                    serial = (String) get.invoke(px, "sys.device.esn");

                // The public Build.getSerial() is the last fallback, used only when both
                // properties came back empty.
                if (serial.length() == 0)
                    serial = Build.getSerial();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // Reflection failures above are only printed. So serial can be null if the first
            // lookup failed, or it keeps the last property value read before the failure.
            processed = serial;
        }
        return processed;
    }

    /**
     * Generic form of the reflective lookup. It returns the property string for key, or null when
     * any reflection step throws; the failure is printed, not rethrown.
     */
    static public String getProperty(String key)
    {
        String serial = null;
        try {
            Class px = Class.forName("android.os.SystemProperties");
            Method get = px.getMethod("get", String.class);
            serial = (String) get.invoke(px, key);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return serial;
    }

    /**
     * Falls back to "0" when no activity is set or the package manager cannot find this package.
     * Otherwise it returns the manifest's versionName, which is null if none is declared.
     */
    static public String getAppVersion() {
        String version = "0";
        try {
            if(StartService.s_activity != null) {
                version = StartService.s_activity.getPackageManager().getPackageInfo(StartService.s_activity.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Same lookup as getAppVersion, but for the integer versionCode, with 0 as the fallback.
     */
    static public int getVersionCode() {
        int versionCode = 0;
        try {
            if(StartService.s_activity != null) {
                versionCode = StartService.s_activity.getPackageManager().getPackageInfo(StartService.s_activity.getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Plays the default notification sound once. Any exception along the way is printed and
     * swallowed, so callers never see a failure; without an activity nothing plays.
     */
    static public void playNotificationSound() {
        try {
            if(StartService.s_activity != null) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(StartService.s_activity, notification);
                r.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a constant compiled into the class; the value does not change at runtime.
     */
    static public long getBuildTimestamp() {
        return 1589194984759L;
    }

    /**
     * Hands the bytes to the activity's writeUSBData. Without an activity the data is dropped
     * without any signal to the caller.
     */
    static public void sendUSBData(byte[] data) {
        if(StartService.s_activity != null) {
            StartService.s_activity.writeUSBData(data);
        }
    }

    /**
     * This getter and the next two share one pattern: delegate to the activity, or return an empty
     * string when none is set.
     */
    static public String getBluetoothPairedDevice() {
        return StartService.s_activity != null ? StartService.s_activity.getBluetoothPairedDevice() : "";
    }

    static public String getOSVersion() {
        return StartService.s_activity != null ? StartService.s_activity.getOSVersion() : "";
    }

    static public String getDevice() {
        return StartService.s_activity != null ? StartService.s_activity.getDevice() : "";
    }

    /**
     * Equivalent to getProperty("ro.build.version.incremental"). It returns the incremental build
     * string, or null when reflection fails.
     */
    static public String getDeviceOS() {
        String firmware = null;
        try {
            Class px = Class.forName("android.os.SystemProperties");
            Method get = px.getMethod("get", String.class);
            firmware = (String) get.invoke(px, "ro.build.version.incremental");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return firmware;
    }

    static public String getModel() {
        return StartService.s_activity != null ? StartService.s_activity.getModel() : "";
    }

    static public int getMapInfo() {
        return  StartService.s_activity != null ? StartService.s_activity.mapInfo : 0;
    }

    static public boolean isTomTomBridge() {
        return false;
    }

    static public boolean isLauncher() {
        return false;
    }

    /**
     * Requires s_activity to be non-null when called.
     */
    static public void restartApp() {
        Log.d("NativeFunctions", "restarting application");
        StartService.s_activity.restartApp();
    }

    /**
     * Returns "UNKNOWN" when no activity is set; otherwise it returns whatever the activity's
     * getNetworkClass reports.
     */
    static public String getNetworkClass() {
        return StartService.s_activity == null ? "UNKNOWN" : StartService.s_activity.getNetworkClass();
    }

    /**
     * The notification is built by the activity's getNotification from all five arguments,
     * including the two callback strings, and then passed to updateNotification. Without an
     * activity nothing is shown.
     */
    static public void setNotification(String title, String text, String actionText, String positiveActionCallback, String negativeActionCallback) {
        Log.d("NativeFunctions", "setNotification");
        if(StartService.s_activity != null) {
            StartService.s_activity.updateNotification(StartService.s_activity.getNotification(title, text, actionText, positiveActionCallback, negativeActionCallback));
        }
    }

    /**
     * Opens the package installer for a local APK. The path becomes a file URI typed with the APK
     * MIME type, and NEW_TASK lets the installer start in a task of its own.
     */
    static public void installApk(String apks) {
        if (StartService.s_activity != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apks)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StartService.s_activity.startActivity(intent);
        }
    }

    /**
     * Reports available system memory in whole MiB, or -1 when no activity is set. availMem is in
     * bytes, so 1,610,612,736 / 1,048,576 gives 1536, and any remainder is truncated.
     */
    static public long getFreeMemory() {
            if(StartService.s_activity == null) {
                return -1;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) StartService.s_activity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return mi.availMem / 1048576L;
    }

    /**
     * Same as getFreeMemory but for totalMem, the device's total RAM, with the same -1 sentinel
     * and the same truncation to whole MiB.
     */
    static public long getTotalMemory() {
            if(StartService.s_activity == null) {
                return -1;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) StartService.s_activity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return mi.totalMem / 1048576L;
    }

    /**
     * Has an empty body: no lookup happens, and onReverseGeocode is not called from here.
     */
    static public void reverseGeocode(int uid, double latitude, double longitude)
    {
    }

    /**
     * Always returns false; captureExternalImage below likewise has an empty body.
     */
    static public boolean setupExternalCamera()
    {
        return false;
    }

    static public void captureExternalImage(String car, String driver, String event)
    {
    }

    /**
     * Starts an activity for a bare action string with no data attached. NEW_TASK is added to
     * whatever flags the intent already carries.
     */
    static public void sendIntent(String intent) {
        if(StartService.s_activity != null) {
            Intent i = new Intent(intent);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StartService.s_activity.startActivity(i);
        }
    }

    /**
     * Parses data as a URI and opens it with ACTION_VIEW. CLEAR_TASK combined with NEW_TASK wipes
     * any existing task of the handling activity before the activity starts.
     */
    static public void sendViewIntent(String data) {
        if(StartService.s_activity != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            StartService.s_activity.startActivity(intent);
        }
    }

    /**
     * True only when both the activity and its pax handle exist. The printer and card-reader
     * methods below use the same test and do nothing otherwise.
     */
    static public boolean getIsPax() {
        return StartService.s_activity != null && StartService.s_activity.pax != null;
    }

    /**
     * Prints one string as a single job, in this order: init, queue the text, step(192), then
     * start. Any exception from the printer is logged under the StartService tag and dropped.
     */
    static public void printStr(String str) {
        if(StartService.s_activity != null && StartService.s_activity.pax != null) {
            try {
                IDAL idal = StartService.s_activity.pax;
                idal.getPrinter().init();
                idal.getPrinter().printStr(str, null);
                idal.getPrinter().step(192);
                idal.getPrinter().start();
            } catch (Exception e) {
                Log.d("StartService", "Exception: " + e.toString());
            }
        }
    }

    /**
     * Opens the reader that queryMagnetReader and readMagnetReader then poll and read;
     * closeMagnetReader closes it again.
     */
    static public void openMagnetReader() {
        if(StartService.s_activity != null && StartService.s_activity.pax != null) {
            try {
                StartService.s_activity.pax.getMag().open();
            } catch (Exception e) {
                Log.d("StartService", "Exception: " + e.toString());
            }
        }
    }

    /**
     * Returns true once a swipe is reported. It returns false when there is no device or the call
     * throws.
     */
    static public boolean queryMagnetReader() {
        boolean ret = false;
        if(StartService.s_activity != null && StartService.s_activity.pax != null) {
            try {
                ret = StartService.s_activity.pax.getMag().isSwiped();
            } catch (Exception e) {
                Log.d("StartService", "Exception: " + e.toString());
            }
        }
        return ret;
    }

    /**
     * Returns only the track 2 data of the swipe, then resets the reader for the next card. If
     * read throws, the reset is skipped and null is returned.
     */
    static public String readMagnetReader() {
        String ret = null;
        if(StartService.s_activity != null && StartService.s_activity.pax != null) {
            try {
                ret = StartService.s_activity.pax.getMag().read().getTrack2();
                StartService.s_activity.pax.getMag().reset();
            } catch (Exception e) {
                Log.d("StartService", "Exception: " + e.toString());
            }
        }
        return ret;
    }

    static public void closeMagnetReader() {
        if(StartService.s_activity != null && StartService.s_activity.pax != null) {
            try {
                StartService.s_activity.pax.getMag().close();
            } catch (Exception e) {
                Log.d("StartService", "Exception: " + e.toString());
            }
        }
    }

    /**
     * These are declared native, so their bodies live in a loaded native library. Java code calls
     * them to deliver events such as geocode results, signal strength, GPS state, battery, USB and
     * mount changes into native code.
     */
    static public native void onReverseGeocode(int uid, List<Routeable> locationsFound);
    static public native void onBluetoothBondChanged(String message);
    static public native void onSignalStrengthChanged(int signalStrength);
    static public native void onGpsStatusChanged(boolean isOn);
    static public native void onButtonAction(String action);
    static public native void onBluetoothPowerStateChanged(boolean bluetooth);
    static public native void onPictureSaved(String picturePath);
    static public native void onReceiveNativeBatteryChanged(int plugged, int level, int scale, int temperature, int voltage);
    static public native void onReceiveNativeDeviceAttached();
    static public native void onReceiveNativeDeviceDetached();
    static public native void onReceiveNativeMounted();
    static public native void onReceiveNativeUnmounted();
    static public native void onReceivedIntentUri(String data);
    static public native void onUSBDataReceived(byte[] data);
    static public native void onException(String message);

    /**
     * Has no members; its only use here is as the element type of onReverseGeocode's list.
     */
    private class Routeable
    {
    }
}
