/*
 * Gives native code one static entry point into the running app and hands its results back through
 * the native callbacks declared below. Most methods go through the activity held in
 * BaseActivity.s_activity. They check it for null first and return a fallback (-1, "", "0", false,
 * null or nothing), so a call that arrives before the activity exists or after it is gone does not
 * throw. A few helpers, such as the memory, build-stamp and system-property readers, do not need
 * the activity at all. The native methods run the other way: Java calls them to pass events and
 * results into native code.
 */
package dk.pelvovia.codrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;

import com.tomtom.navapp.Routeable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class NativeFunctionsActivity {
  /**
   * Forwards the readiness signal to the activity; if no activity exists yet, the signal is
   * dropped and not queued.
   */
  public static void onQtReady() { if (BaseActivity.s_activity != null) BaseActivity.s_activity.onQtReady(); }

  /**
   * Implemented in native code; the request id comes back with the results, so the native side can
   * tell which request a result list belongs to.
   */
  public static native void onRoutable(int requestId, List<Routeable> results);

  public static native void onReverseGeocode(int requestId, List<Routeable> results);

  public static native void onDestination(double latitude, double longitude);

  public static native void onFirstFix(int timeToFirstFix);

  public static native void onGpsStatusChanged(boolean status);

  public static native void onSignalStrengthChanged(int strength);

  /**
   * Raw bytes read from the USB link go to native code through this method; sendUSBData below is
   * the outbound direction.
   */
  public static native void onUSBDataReceived(byte[] data);

  /**
   * Device, battery and storage events go to native code through these methods; they carry no
   * request id because no call from native code triggers them.
   */
  public static native void onReceiveNativeDeviceAttached();
  public static native void onReceiveNativeDeviceDetached();
  public static native void onReceiveNativeBatteryChanged(int level, int scale, int substate);
  public static native void onReceiveNativeMounted();
  public static native void onReceiveNativeUnmounted();

  /**
   * Posts the registration to the UI thread, so it runs later rather than before this method
   * returns; with no activity, nothing is registered.
   */
  public static void registerBroadcastReceiver()
  {
    if (BaseActivity.s_activity != null)
      BaseActivity.s_activity.runOnUiThread(new RegisterReceiverRunnable());
  }
  public static void setDestination(double dLatitude, double dLongitude) { if (BaseActivity.s_activity != null) BaseActivity.s_activity.setDestination(dLatitude, dLongitude); }
  public static void addWaypoint(double dLatitude, double dLongitude) { if (BaseActivity.s_activity != null) BaseActivity.s_activity.addWaypoint(dLatitude, dLongitude); }
  /**
   * Unlike the other forwarders, this one logs when the activity is missing, so a dropped trip
   * request can be seen in the log.
   */
  public static void planTrip() { Log.d("NativeFunctions", "Planning trip."); if (BaseActivity.s_activity != null) BaseActivity.s_activity.planTrip(); else Log.d("NativeFunctions", "null activity"); }
  public static void clearTrip() { if (BaseActivity.s_activity != null) BaseActivity.s_activity.clearTrip(); }
  public static void startDemoTrip() { if (BaseActivity.s_activity != null) BaseActivity.s_activity.startDemoTrip(); }
  public static void stopDemoTrip() { if (BaseActivity.s_activity != null) BaseActivity.s_activity.stopDemoTrip(); }
  public static void lookupAddress(int key, String address) { Log.d("NativeFunctions", "lookupAddress"); if (BaseActivity.s_activity != null) BaseActivity.s_activity.lookupAddress(key, address); }

  /**
   * Builds a serial by trying sources in order and stopping at the first non-empty one: the first
   * line of a file on external storage, the secure Android ID from Android Q on, the ro.serialno
   * property before Android O, sys.device.esn, then Build.getSerial. Any checked exception caught
   * below ends the chain and returns whatever value was reached, which may be "".
   */
  public static String getSerialNo()
  {
    FileReader fr;
    String strSerialNo = "";
    try {
      File file = new File("/sdcard/pelvovia/serial");
      if (file.exists()) {
        fr = new FileReader(file);
        try (BufferedReader br = new BufferedReader(fr)) {
          strSerialNo = br.readLine();
        }
        // readLine returns null for an empty file; resetting to "" keeps the length() checks below
        // from failing.
        if (strSerialNo == null) strSerialNo = "";
      }

      // The property lookup is resolved before any fallback is tried, so if reflection fails here
      // even a serial already read from the file is returned without further checks.
      @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class);

      if (strSerialNo.length() == 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && BaseActivity.s_activity != null) strSerialNo = Settings.Secure.getString(BaseActivity.s_activity.getContentResolver(), Settings.Secure.ANDROID_ID);

      if (strSerialNo.length() == 0 && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) strSerialNo = (String)get.invoke(c, "ro.serialno");

      // For one specific model string, the value is replaced by a different system property
      // instead of being used as it is.
      if (strSerialNo.equals("LenovoTAB2A8"))strSerialNo = (String)get.invoke(c, "ro.lenovosn2");

      if (strSerialNo.length() == 0) strSerialNo = (String)get.invoke(c, "sys.device.esn");

      if (strSerialNo.length() == 0) strSerialNo = android.os.Build.getSerial();

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    return strSerialNo;
  }

  public static String getAppVersion()
  {
    // The default "0" is returned when there is no activity or the package lookup fails.
    String strVersionNo = "0";
    try {
      if (BaseActivity.s_activity != null) strVersionNo = BaseActivity.s_activity.getPackageManager().getPackageInfo(BaseActivity.s_activity.getPackageName(), 0 ).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return strVersionNo;
  }

  public static void playNotificationSound()
  {

    // Any exception here, including one from a missing ringtone, is only printed, so a failed
    // sound never reaches the caller.
    try {
      if (BaseActivity.s_activity != null) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(BaseActivity.s_activity, notification);
        r.play();
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }


  public static void sendUSBData(byte[] btBuffer) { if (BaseActivity.s_activity != null) BaseActivity.s_activity.writeUSBData(btBuffer);}

  /**
   * -1 tells the caller that no activity exists; a real brightness comes from the activity.
   */
  public static int getBrightness() { return (BaseActivity.s_activity != null) ? BaseActivity.s_activity.getBrightness() : -1; }
  public static void setBrightness(int iBrightness) { if (BaseActivity.s_activity != null) BaseActivity.s_activity.setBrightness(iBrightness); }

  public static boolean isAutoBrightnessEnabled() { return (BaseActivity.s_activity != null) && BaseActivity.s_activity.isAutoBrightnessEnabled(); }
  public static void setAutoBrightness(boolean bAuto) { if (BaseActivity.s_activity != null) BaseActivity.s_activity.setAutoBrightness(bAuto); }

  public static boolean isRotationEnabled() { return (BaseActivity.s_activity != null) && BaseActivity.s_activity.isRotationEnabled(); }
  public static void enableRotation(boolean bEnable) { if (BaseActivity.s_activity != null) BaseActivity.s_activity.enableRotation(bEnable); }

  public static String getBluetoothPairedDevice() { if (BaseActivity.s_activity != null) return  BaseActivity.s_activity.getBluetoothPairedDevice(); return ""; }

  public static String getOSVersion() { return (BaseActivity.s_activity != null) ? BaseActivity.s_activity.getOSVersion() : ""; }

  public static String getDevice() { return (BaseActivity.s_activity != null) ? BaseActivity.s_activity.getDevice() : ""; }

  public static String getModel() { return (BaseActivity.s_activity != null) ? BaseActivity.s_activity.getModel() : ""; }

  /**
   * Falls back to "0" rather than "", unlike the other string getters.
   */
  public static String getMapInfo() { return (BaseActivity.s_activity != null) ? BaseActivity.s_activity.getMapInfo() : "0"; }

  public static boolean isTomTomBridge() { return (BaseActivity.s_activity != null) ? BaseActivity.s_activity.isTomTomBridge() : false; }
  public static boolean isLauncher() { return (BaseActivity.s_activity != null) ? BaseActivity.s_activity.isLauncher() : false; }
  public static boolean isGpsEnabled() { return (BaseActivity.s_activity != null) ? BaseActivity.s_activity.isGpsEnabled() : false; }

  /**
   * A fixed constant compiled into the class; it does not change at run time.
   */
  public static long getBuildTimestamp () { return 1643961656721L; }

  /**
   * Returns the first non-loopback IPv4 address found across all interfaces, in enumeration order.
   * It returns null when there is no activity, when no network is connected or connecting, when
   * only IPv6 or loopback addresses exist, or when the interface list cannot be read.
   */
  public static String getLocalIpAddress() {
    if(BaseActivity.s_activity == null) return null;

    try {
      NetworkInfo info = BaseActivity.s_activity.connectivityManager.getActiveNetworkInfo();
      if (info == null || !info.isConnectedOrConnecting()) return null;

      for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();)
      {
        NetworkInterface cur = interfaces.nextElement();

        for (final Enumeration<InetAddress> addrs = cur.getInetAddresses(); addrs.hasMoreElements();)
        {
          InetAddress addr = addrs.nextElement();
          if (addr.isLoopbackAddress()) continue;

          if (addr instanceof Inet4Address)
          {
            return addr.getHostAddress();
          }
        }
      }
    } catch(SocketException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static void say(String text) { if (BaseActivity.s_activity != null) BaseActivity.s_activity.say(text); }
  /**
   * The process is killed even when there is no activity to finish, so this call never returns
   * normally.
   */
  public static void restartApp() {
    Log.d("NativeFunctions", "restarting application");

    if (BaseActivity.s_activity != null) BaseActivity.s_activity.finish();
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public static String getNetworkClass() { if (BaseActivity.s_activity == null) return "UNKNOWN"; return BaseActivity.s_activity.getNetworkClass(); }
  /**
   * toArray with an empty array returns a new array, so later changes to the activity's list do
   * not show up in the returned value.
   */
  public static String[] getAppNames()  {
    if (BaseActivity.s_activity == null) return null;
    return BaseActivity.s_activity.appNames.toArray(new String[0]);
  }
  public static Drawable[] getAppIcons()  {
    if (BaseActivity.s_activity == null) return null;
    return BaseActivity.s_activity.appIcons.toArray(new Drawable[0]);
  }
  public static String[] getAppLaunchers()  {
    if (BaseActivity.s_activity == null) return null;
    return BaseActivity.s_activity.appLaunchers.toArray(new String[0]);
  }

  /**
   * Reads the incremental build property through reflection; the result stays null if any
   * reflective step fails.
   */
  public static String getDeviceOS() {
    String version = null;

    try {
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class);
      version = (String) get.invoke(c, "ro.build.version.incremental");
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    return version;
  }


  public static void forceStartService() {
    if (BaseActivity.s_activity == null) return;

    // Starts StartService explicitly by class, so only that component can receive the intent.
    Intent svc = new Intent(BaseActivity.s_activity, StartService.class);

    BaseActivity.s_activity.startService(svc);
  }

  /**
   * -1 means no activity; other values come straight from the activity.
   */
  public static long getEta() {
    if (BaseActivity.s_activity == null) return -1;
    return BaseActivity.s_activity.getEta();
  }

  public static void reverseGeocode(int iKey, double dLatitude, double dLongitude)
  {
    if (BaseActivity.s_activity != null) BaseActivity.s_activity.reverseGeocode(iKey, dLatitude, dLongitude);

  }

  //return memory usage in megabytes
  public static long getMemoryUsage()
  {
    // getPss reports kilobytes, so one division gives megabytes; for example, 51200 KB becomes 50.
    long memUsage = Debug.getPss(); //usage in KB
    memUsage = memUsage / 1024;
    // A result above 16384 is divided again, so 20971520 KB gives 20480, which is over the limit
    // and becomes 20; the return value is then no longer in megabytes.
    if (memUsage > (16 * 1024)) memUsage = memUsage / 1024;

    return memUsage;
  }

  //returns system ringtone volume 0.0 .. 1.0
  public static float getNotificationVolume()
  {
    if (BaseActivity.s_activity == null) return 0.0f;
    Context context = BaseActivity.s_activity;
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

    // The float cast makes this a fraction and not integer division; for example, volume 5 of a
    // maximum of 15 gives about 0.333.
    float volume = (float)currentVolume / maxVolume;

    return volume;
  }

  public static void setNotificationVolume(float fVolume)
  {
    if (BaseActivity.s_activity == null) return;
    Context context = BaseActivity.s_activity;
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    // The cast truncates, so 0.5 on a stream with a maximum of 15 sets 7, not 8; values outside
    // 0.0 to 1.0 are passed on unclamped.
    int iVolume = (int)(fVolume * maxVolume);

    // FLAG_PLAY_SOUND asks the system to play a sound at the new level.
    audioManager.setStreamVolume(AudioManager.STREAM_RING, iVolume, AudioManager.FLAG_PLAY_SOUND);
  }

  public static float getMusicVolume() {
    if (BaseActivity.s_activity == null) return 0.0f;
    Context context = BaseActivity.s_activity;
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    // Same ratio as the ring stream above, computed for the music stream's own maximum.
    float volume = (float)currentVolume / maxVolume;

    return volume;
  }
  public static void setMusicVolume(float fVolume) {
    if (BaseActivity.s_activity == null) return;
    Context context = BaseActivity.s_activity;
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Truncates like the ring setter, so the level set can be one step below the rounded value.
    int iVolume = (int)(fVolume * maxVolume);

    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iVolume, AudioManager.FLAG_PLAY_SOUND);
  }

  public static float getSystemVolume()
  {
    if (BaseActivity.s_activity == null) return 0.0f;
    Context context = BaseActivity.s_activity;
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

    // System stream fraction; 0.0 is also the fallback when there is no activity, so callers
    // cannot tell that case from a muted stream.
    float volume = (float)currentVolume / maxVolume;

    return volume;
  }

  public static void setSystemVolume(float fVolume) {
    if (BaseActivity.s_activity == null) return;

    Context context = BaseActivity.s_activity;
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    int iVolume = (int)(fVolume * maxVolume);

    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, iVolume, AudioManager.FLAG_PLAY_SOUND);
  }

  /**
   * Returns nothing itself; the activity's getDestination is what produces the result.
   */
  public static void getDestination() {
    if (BaseActivity.s_activity == null) return;
    BaseActivity.s_activity.getDestination();
  }

  /**
   * With no activity the request is dropped and not remembered, so it must be sent again once an
   * activity exists.
   */
  public static void setKeepScreenOn(boolean bKeepOn) {
    if (BaseActivity.s_activity == null) return;
    BaseActivity.s_activity.setKeepScreenOn(bKeepOn);
  }
}
