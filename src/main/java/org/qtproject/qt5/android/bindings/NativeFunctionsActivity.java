/*
 * Static bridge between native code and the Android side. Plain Java methods are called from
 * native code and forward to the current StartActivity, or for one method StartService, instance.
 * The native methods let Java push events back. Most forwarders first check
 * StartActivity.s_activity for null and then either do nothing or return a fixed fallback such as
 * false, -1, "", "0", "UNKNOWN" or null, so callers must accept these defaults while no activity
 * exists. Device identity, build properties, audio levels and the network address are read here
 * directly from platform services.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class NativeFunctionsActivity
{
    public static native void onReceiveNativeMounted();
    public static native void onReceiveNativeUnmounted();

    /**
     * Registration is posted to the UI thread; without an activity this call registers nothing.
     */
    public static void registerBroadcastReceiver() {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.runOnUiThread(new RegisterReceiverRunnable());
    }

    public static void setDestination(double latitude, double longitude)
    {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.setDestination(latitude, longitude);
    }

    public static void addWaypoint(double latitude, double longitude)
    {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.addWaypoint(latitude, longitude);
    }

    /**
     * Unlike the other forwarders, this one logs when the activity is missing instead of skipping
     * silently.
     */
    public static void planTrip()
    {
        Log.d("NativeFunctionsActivity", "Planning trip.");
        if (StartActivity.s_activity != null) {
            StartActivity.s_activity.planTrip();
        } else {
            Log.d("NativeFunctionsActivity", "null activity");
        }
    }

    public static void clearTrip()
    {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.clearTrip();
    }

    public static void startDemoTrip()
    {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.startDemoTrip();
    }

    public static void stopDemoTrip()
    {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.stopDemoTrip();
    }

    public static void lookupAddress(int uid, String address)
    {
        Log.d("NativeFunctionsActivity", "lookupAddress");
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.lookupAddress(uid, address);
    }

    /**
     * Above API level P (28), returns the secure ANDROID_ID, or null when there is no activity.
     * Older levels read system properties by reflection, falling back in this order: ro.serialno;
     * a vendor property when ro.serialno equals one particular model string; sys.device.esn when
     * the value is empty; then Build.getSerial(). A reflection failure is logged and leaves res at
     * its last value.
     */
    public static String getSerialNo()
    {
        String res = null;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (StartActivity.s_activity != null) {
                res = Settings.Secure.getString(StartActivity.s_activity.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } else {
            try {
                // SystemProperties is a hidden platform class, so it is reached through
                // reflection; get is static, so the receiver passed to invoke is ignored.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get",String.class);
                res = (String) get.invoke(c, "ro.serialno");
                if (res.equals("LenovoTAB2A8"))
                    res = (String) get.invoke(c, "ro.lenovosn2");
                if (res.length() == 0)
                    res = (String) get.invoke(c, "sys.device.esn");
                if (res.length() == 0)
                    res = Build.getSerial();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Returns versionName, or "0" when there is no activity or the package lookup fails.
     */
    public static String getAppVersion()
    {
        String ver = "0";
        try {
            if (StartActivity.s_activity != null) {
                ver = StartActivity.s_activity.getPackageManager().getPackageInfo(StartActivity.s_activity.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Unlike getAppVersion, reads through StartService.s_activity, so it can answer while only the
     * service is running; otherwise it returns 0.
     */
    public static int getVersionCode()
    {
        int ver = 0;
        try {
            if (StartService.s_activity != null) {
                ver = StartService.s_activity.getPackageManager().getPackageInfo(StartService.s_activity.getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Plays the user's default notification sound; any exception is logged and swallowed.
     */
    public static void playNotificationSound()
    {
        try {
            if (StartActivity.s_activity != null) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(StartActivity.s_activity, notification);
                r.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constant compiled into the class; it does not change at run time.
     */
    public static long getBuildTimestamp()
    {
        return 1589194984759L;
    }

    /**
     * Bytes go to the activity's USB writer; they are dropped without notice when no activity
     * exists.
     */
    public static void sendUSBData(byte[] data) {
        if (StartActivity.s_activity != null) {
            StartActivity.s_activity.writeUSBData(data);
        }
    }

    /**
     * -1 means no activity was available to query.
     */
    public static int getBrightness() {
        int brightness = -1;
        if (StartActivity.s_activity != null)
            brightness = StartActivity.s_activity.getBrightness();
        return brightness;
    }

    public static void setBrightness(int brightness) {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.setBrightness(brightness);
    }

    /**
     * false is also returned when there is no activity, which callers cannot tell apart from
     * "disabled".
     */
    public static boolean isAutoBrightnessEnabled() {
        boolean enabled = false;
        if (StartActivity.s_activity != null)
            enabled = StartActivity.s_activity.isAutoBrightnessEnabled();
        return enabled;
    }

    public static void setAutoBrightness(boolean enable) {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.setAutoBrightness(enable);
    }

    public static boolean isRotationEnabled() {
        boolean enabled = false;
        if (StartActivity.s_activity != null)
            enabled = StartActivity.s_activity.isRotationEnabled();
        return enabled;
    }

    public static void enableRotation(boolean enable) {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.enableRotation(enable);
    }

    /**
     * These device-info getters return an empty string when there is no activity.
     */
    public static String getBluetoothPairedDevice() {
        if (StartActivity.s_activity != null)
            return StartActivity.s_activity.getBluetoothPairedDevice();
        return "";
    }

    public static String getOSVersion()
    {
        if (StartActivity.s_activity != null)
            return StartActivity.s_activity.getOSVersion();
        return "";
    }

    public static String getDevice()
    {
        if (StartActivity.s_activity != null)
            return StartActivity.s_activity.getDevice();
        return "";
    }

    public static String getModel()
    {
        if (StartActivity.s_activity != null)
            return StartActivity.s_activity.getModel();
        return "";
    }

    /**
     * Returns the activity's mapInfo field as is, or "0" when there is no activity.
     */
    public static String getMapInfo() {
        if (StartActivity.s_activity != null)
            return StartActivity.s_activity.mapInfo;
        return "0";
    }

    /**
     * Both of these flags always return false.
     */
    public static boolean isTomTomBridge() {
        return false;
    }

    public static boolean isLauncher() {
        return false;
    }

    public static boolean isGpsEnabled()
    {
        if (StartActivity.s_activity != null)
            return StartActivity.s_activity.isGpsEnabled();
        return false;
    }

    /**
     * Returns the first non-loopback IPv4 address found across all network interfaces, in
     * enumeration order, and only when the active network is connected or connecting; IPv6
     * addresses are skipped. Returns null when there is no activity, no active network or no IPv4
     * match, or when a socket error occurs.
     */
    public static String getLocalIpAddress() {
        if (StartActivity.s_activity != null) {
            try {
                ConnectivityManager cm = StartActivity.s_activity.connectivityManager;
                NetworkInfo net = cm.getActiveNetworkInfo();
                if (net != null && net.isConnectedOrConnecting()) {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                if (inetAddress instanceof Inet4Address) {
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public static void say(String sentence)
    {
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.say(sentence);
    }

    /**
     * Finishes the activity if there is one, then kills this process even when no activity exists.
     */
    public static void restartApp()
    {
        Log.d("NativeFunctionsActivity", "restarting application");
        if (StartActivity.s_activity != null)
            StartActivity.s_activity.finish();
        Process.killProcess(Process.myPid());
    }

    public static String getNetworkClass()
    {
        // "UNKNOWN" stands in for the network class while there is no activity.
        if (StartActivity.s_activity == null) {
            return "UNKNOWN";
        } else {
            return StartActivity.s_activity.getNetworkClass();
        }
    }

    /**
     * Reads ro.build.version.incremental by the same reflection as getSerialNo; returns null if
     * reflection fails.
     */
    public static String getDeviceOS() {
        String res = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get",String.class);
            res = (String) get.invoke(c, "ro.build.version.incremental");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void forceStartService()
    {
        // Without an activity there is no context to start from, so the service is not started.
        if (StartActivity.s_activity != null) {
            // An explicit intent to StartService that carries the start action.
            Intent intent = new Intent("dk.pelvovia.codrive.START", null, StartActivity.s_activity, StartService.class);
            StartActivity.s_activity.startService(intent);
        }
    }

    /**
     * Fixed at -1; no ETA is computed here.
     */
    public static long getEta() {
        return -1L;
    }

    /**
     * Implemented in native code and called from Java to deliver events; the native library must
     * be loaded before any of these is called.
     */
    public static native void onGpsStatusChanged(boolean enabled);
    public static native void onSignalStrengthChanged(int strength);
    public static native void onReceiveNativeBatteryChanged(int level, int scale, int status);
    public static native void onFirstFix(int timeToFirstFix);
    public static native void onReceiveNativeDeviceAttached();
    public static native void onReceiveNativeDeviceDetached();
	public static native void onUSBDataReceived(byte[] data);
    public static native void onDestination(double latitude, double longitude);

    /**
     * Empty body: no lookup is started and onReverseGeocode is not called from here.
     */
    public static void reverseGeocode(int uid, double latitude, double longitude)
    {
    }

    /**
     * Empty inner class that appears only as the element type of the lists passed to onRoutable
     * and onReverseGeocode.
     */
    public class Routeable {
    }

    public static native void onRoutable(int type, List<Routeable> routeables);
    public static native void onReverseGeocode(int ignore, List<Routeable> places);

    /**
     * Debug.getPss() reports kilobytes, so dividing by 1024 gives megabytes, and any result above
     * 16384 is divided by 1024 again. For example, 2,097,152 KB gives 2048 and is kept, while
     * 20,971,520 KB gives 20480, which exceeds 16384 and becomes 20.
     */
    public static long getMemoryUsage()
    {
        long pss = Debug.getPss() / 1024;
        if (pss > 16384)
            pss /= 1024;
        return pss;
    }

    /**
     * Returns the ring stream's volume as a fraction of its maximum: index 5 of a maximum of 7
     * gives about 0.714. Returns 0.0 when there is no activity.
     */
    public static float getNotificationVolume()
    {
        if (StartActivity.s_activity == null) return 0.0f;

        AudioManager audioManager = (AudioManager) StartActivity.s_activity.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        return actualVolume / maxVolume;
    }

    /**
     * Converts the fraction back to an index by truncation: with a maximum of 7, 0.5 gives 3, not
     * 4. FLAG_PLAY_SOUND makes the system play a feedback sound at the new level.
     */
    public static void setNotificationVolume(float value)
    {
        if (StartActivity.s_activity == null) return;

        AudioManager audioManager = (AudioManager) StartActivity.s_activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * value), AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Same fraction-of-maximum scaling as getNotificationVolume, applied to the music stream.
     */
    public static float getMusicVolume()
    {
        if (StartActivity.s_activity == null) return 0.0f;

        AudioManager audioManager = (AudioManager) StartActivity.s_activity.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return actualVolume / maxVolume;
    }

    /**
     * Same truncating conversion as setNotificationVolume, applied to the music stream.
     */
    public static void setMusicVolume(float value)
    {
        if (StartActivity.s_activity == null) return;

        AudioManager audioManager = (AudioManager) StartActivity.s_activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value), AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Same scaling again, applied to the system stream.
     */
    public static float getSystemVolume()
    {
        if (StartActivity.s_activity == null) return 0.0f;

        AudioManager audioManager = (AudioManager) StartActivity.s_activity.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        return actualVolume / maxVolume;
    }

    /**
     * Same truncating conversion, applied to the system stream.
     */
    public static void setSystemVolume(float value)
    {
        if (StartActivity.s_activity == null) return;

        AudioManager audioManager = (AudioManager) StartActivity.s_activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * value), AudioManager.FLAG_PLAY_SOUND);
    }
}
