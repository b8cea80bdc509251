/*
 * Static bridge between native code and Android: the native methods carry events into native code,
 * and the static methods serve requests by reading system properties, files and package data, or
 * by forwarding to BaseService.s_activity. Most methods check that s_activity is set and return a
 * default ("", "0", 0, -1, false or nothing) when it is not. The camera path has a required order:
 * setupExternalCamera opens the shared camera, captureExternalImage stores the target path and
 * takes a picture, photoCallback starts a SavePhotoTask that writes the file and calls
 * onPictureSaved, and releaseExternalCamera frees the camera. installApk streams a file into a
 * PackageInstaller session and commits it.
 */
package dk.pelvovia.codrive;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.tomtom.navapp.Routeable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class NativeFunctionsService {
	/**
	 * Target path of the last captureExternalImage call. Each SavePhotoTask takes its own copy
	 * when its picture arrives, so a later capture does not move an earlier picture.
	 */
	private static String pictureFileName;
	/*
	 *
	 * C++ functions to signal changes
	 *
	 */
	public static native void onFlightModeChanged(boolean aIsFlightMode);
	public static native void onBluetoothPowerStateChanged(boolean aState);
	public static native void onGpsStatusChanged(boolean aState);
	public static native void onInternetConnectivityChanged(boolean aConnected);	
	public static native void onPclConnectionChanged(boolean aConnected);
	public static native void onPclConnectionAlive();
	public static native void onBluetoothBondChanged(String aMessage);
	public static native void onReceiveNativeBatteryChanged(int plugged, int level,
	           int scale, int temperature, int voltage);
	public static native void onReceiveNativeMounted();
	public static native void onReceiveNativeUnmounted();
	public static native void onReverseGeocode(int id, List<Routeable> locations);
	public static native void onException(String errorString);
	public static native void onTomTomVideoAvailableChanged(boolean value);
	public static native void onReceivedIntentUri(String uri);
	public static native void onButtonAction(String name);
	public static native void onUsbDeviceAttached(UsbDevice aDevice );
	public static native void onUsbDeviceDetached(UsbDevice aDevice );
	public static native void onSignalStrengthChanged(int dbValue);
	/**
	 * Called by SavePhotoTask only after the picture file has been written and closed.
	 */
	public static native void onPictureSaved(String fname);
	 
	/**
	 * Holds the connection opened by openUsbDevice; each successful open replaces the reference.
	 */
	private static UsbDeviceConnection usbConnection;
	
	/**
	 * Returns the connection's file descriptor, or -1 when there is no activity or no permission
	 * yet. Without permission it only starts a request through usbPermissionIntent and opens
	 * nothing, so the caller has to call again once permission is granted.
	 */
	public static int openUsbDevice(UsbDevice aDevice) 
	{
		
		if (BaseService.s_activity==null)
		{
			return -1;
		}
		if (BaseService.s_activity.usbManager.hasPermission(aDevice)==false)
		{
			 BaseService.s_activity.usbManager.requestPermission(aDevice,BaseService.s_activity.usbPermissionIntent);
			 return -1;
		}
		else
		{
			usbConnection = BaseService.s_activity.usbManager.openDevice(aDevice); 
			return usbConnection.getFileDescriptor();
	    }
	}

	public static void onQtReady() {
		if (BaseService.s_activity!=null) BaseService.s_activity.onQtReady();
		
	}
	
	public static void openIngenicoBluetooth(String address) {
		if (BaseService.s_activity!=null) BaseService.s_activity.openIngenicoBluetooth(address);
		
	}
	
	public static void openIngenicoTcpBridge() {
		if (BaseService.s_activity!=null) BaseService.s_activity.openIngenicoTcpBridge();
		
	}
	
	
	/**
	 * Tries sources in a fixed order and stops at the first non-empty one: the first line of the
	 * serial file, then ANDROID_ID (API 29 and up, with an activity), then ro.serialno (below API
	 * 26), then sys.device.esn, then Build.getSerial(). For example, an empty file on API 29 with
	 * an activity gives ANDROID_ID.
	 */
	public static String getSerialNo()
	{
			String serial = "";
			try {
				File file = new File("/sdcard/pelvovia/serial");
				if(file.exists()) {
					try (BufferedReader in = new BufferedReader(new FileReader(file))) {
						serial = in.readLine();
					}
					// An empty file gives null; "" keeps the length checks below working.
					if (serial == null) serial = "";
				}
				// The reflective lookup runs even when the file already gave a value, so a
				// ClassNotFoundException or NoSuchMethodException here returns that file value
				// unchanged.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				if (serial.length() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && BaseService.s_activity != null) {
					serial = android.provider.Settings.Secure.getString(BaseService.s_activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				}
				if (serial.length() == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					serial = (String) get.invoke(c, "ro.serialno");
				}
				// This single exact value is replaced by another property instead of being used as
				// the serial.
				if (serial.equals("LenovoTAB2A8")) {
					serial = (String) get.invoke(c, "ro.lenovosn2");
				}
				if (serial.length() == 0) {
					serial = (String) get.invoke(c, "sys.device.esn");
				}
				if (serial.length() == 0) {
					serial = Build.getSerial();
				}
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
			return serial;
	}

	/**
	 * Reads any system property through the hidden SystemProperties.get by reflection; returns
	 * null if the reflective call fails.
	 */
	public static String getProperty(String property)
	{
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				return (String) get.invoke(c, property);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return null;
	}

	/**
	 * Returns "0" when there is no activity or the package lookup fails.
	 */
	public static String getAppVersion() {
		String versionName = "0" ;
		try {
			if (BaseService.s_activity!=null)
			{
				versionName = BaseService.s_activity.getPackageManager().getPackageInfo(BaseService.s_activity.getPackageName(), 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		return 	versionName;
	}
	
	/**
	 * Returns 0 when there is no activity or the package lookup fails.
	 */
	public static int getVersionCode() {
		int versionCode = 0;
		try {
			if (BaseService.s_activity!=null)
			{
				versionCode =BaseService.s_activity.getPackageManager().getPackageInfo(BaseService.s_activity.getPackageName(), 0).versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		return 	versionCode;
	}

	/**
	 * Plays the default notification sound once; any exception is only printed, so callers never
	 * see a failure.
	 */
	public static void playNotificationSound() {
		try {
			if (BaseService.s_activity!=null)
			{
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
				Ringtone r = RingtoneManager.getRingtone(BaseService.s_activity, notification);
				r.play();
			}

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public static String getBluetoothPairedDevice(int index) {
		if (BaseService.s_activity!=null) return BaseService.s_activity.getBluetoothPairedDevice(index);
		return "";
	}

	public static String getOSVersion() 
	{
		if (BaseService.s_activity!=null) return BaseService.s_activity.getOSVersion();
		return "";
	}

	public static void sendPhoneIntent(String phoneNumber)
	{
		if (BaseService.s_activity==null) return;
		BaseService.s_activity.sendPhoneIntent(phoneNumber);
	}
	
	public static void sendPagerSms(String pagerNo, String sms)
	{
		if (BaseService.s_activity==null) return;
		BaseService.s_activity.sendPagerSms(pagerNo, sms);
	}

	 public static String getDevice()
	 {
		 if (BaseService.s_activity!=null) return BaseService.s_activity.getDevice();
		 return "";
	 }
	 
	 /**
	  * Returns the incremental build property, or null if the reflective call fails.
	  */
	 public static String getDeviceOS()
	 {
		 String resultOS = null;
		 try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				resultOS = (String) get.invoke(c, "ro.build.version.incremental");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		 return resultOS;
	 }

	 public static String getModel()
	 {
		 if (BaseService.s_activity!=null) return BaseService.s_activity.getModel();
		 return "";
	 }
	 
	 /**
	  * The magnet reader calls do nothing here: query reports false and read returns null.
	  */
	 public static void openMagnetReader()
	 {
	 }
	 
	 public static boolean queryMagnetReader()
	 {
		 return false;
	 }

	 public static String readMagnetReader()
	 {
		 return null;
	 }
	 
	 public static void closeMagnetReader()
	 {
	 }
	 
	 static public void registerBroadcastReceiver()
	 {
	 }

	 public static boolean isTomTomBridge() {
		 if (BaseService.s_activity!=null) return BaseService.s_activity.isTomTomBridge();
		 return false;
	 }

	 public static boolean isLauncher() {
		 if (BaseService.s_activity!=null) return BaseService.s_activity.isLauncher();
		 return false;
	 }


	 public static void restartApp()
	 {
		 Log.d("NativeFunctions","restarting application");
		 BaseService.s_activity.restartApp();
	 }
	
	 /**
	  * Reports "UNKNOWN" when there is no activity to ask.
	  */
	 public static String getNetworkClass() 	
	 {
		 if (BaseService.s_activity==null)	 return "UNKNOWN";
		 return BaseService.s_activity.getNetworkClass();
	 }
	 
	 public static void setNotification(String title, String text,
			String subText, String ticker, String groupName) {
		 Log.d("NativeFunctions","setNotification");
		 if (BaseService.s_activity==null) return;
		 // The notification is built and posted in one step, so each call replaces what
		 // updateNotification last showed.
		 BaseService.s_activity.updateNotification(BaseService.s_activity.getNotification(title, text, subText, ticker, groupName));
	}
	 
	 public static void installApk(String apkPath) {
		 if (BaseService.s_activity==null) return;

		 PackageInstaller packageInstaller = BaseService.s_activity.getPackageManager().getPackageInstaller();
		 PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		 params.setAppPackageName(BaseService.s_activity.getPackageName());
		 PackageInstaller.Session session = null;
		 try {
		     int sessionId = packageInstaller.createSession(params);
			 session = packageInstaller.openSession(sessionId);

		     // Copy APK to PackageInstaller session.
		     byte[] buffer = new byte[1024];
			 Uri apkUri = Uri.parse("file://" + apkPath);
		     try (OutputStream packageInstallerOutputStream = session.openWrite("codrive install session", 0, -1);
		          InputStream downloadStream = BaseService.s_activity.getContentResolver().openInputStream(apkUri)) {
		         int length;
		         while ((length = downloadStream.read(buffer)) != -1) {
		             packageInstallerOutputStream.write(buffer, 0, length);
		         }
		         // fsync makes sure the copied bytes are on storage before commit hands the
		         // session to the installer.
		         session.fsync(packageInstallerOutputStream);
		     }

			 Intent intent = new Intent("dk.codrive.pelvovia.service.PACKAGE_INSTALL");
			 // Using sessionId as the request code gives each session its own PendingIntent
			 // instead of reusing one from an earlier install.
			 PendingIntent pi = PendingIntent.getBroadcast(BaseService.s_activity, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			 IntentSender sender = pi.getIntentSender();
			 session.commit(sender);
		 } catch (IOException e) {
		     Log.d("NativeFunctions", "installApk:", e);
		 } finally {
		     if (session != null) {
		         // Runs on success and failure alike, so the session handle is closed even when
		         // the copy or commit throws.
		         session.close();
		     }
		 }
	}
	 
     /**
      * Available memory in MiB (bytes divided by 1048576): 3221225472 bytes gives 3072. Returns -1
      * when there is no activity.
      */
     public static long getFreeMemory() {
    	 if (BaseService.s_activity==null) return -1;
    	 ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
         ActivityManager activityManager = (ActivityManager) BaseService.s_activity.getSystemService(Context.ACTIVITY_SERVICE);
         activityManager.getMemoryInfo(mi);
         return mi.availMem / 1048576L;
     }

     /**
      * Total memory in MiB, computed the same way; -1 when there is no activity.
      */
     public static long getTotalMemory() {
    	 if (BaseService.s_activity==null) return -1;
    	 ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
         ActivityManager activityManager = (ActivityManager) BaseService.s_activity.getSystemService(Context.ACTIVITY_SERVICE);
         activityManager.getMemoryInfo(mi);
         return mi.totalMem / 1048576L;
      }

     public static void sendIntent(String intentName)
     {
    	 if (BaseService.s_activity==null) return;
         Intent intent = new Intent(intentName);
         // NEW_TASK lets the activity start from a context that is outside an activity task.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     	 BaseService.s_activity.startActivity(intent);
     }
 
     public static void sendViewIntent(String filePath)
     {
    	 if (BaseService.s_activity==null) return;
         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(filePath));
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         BaseService.s_activity.startActivity(intent);
    }

    
	public static void reverseGeocode(int reverseGeocodeRequestId, double latitude, double longitude) {
		 if (BaseService.s_activity==null) return;
		 BaseService.s_activity.reverseGeocode(reverseGeocodeRequestId,latitude,longitude);
    }
	
	/**
	 * Hands the JPEG bytes to an AsyncTask so decoding and writing happen on a worker thread and
	 * not in the camera callback.
	 */
	static Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            new SavePhotoTask().execute(data);
        }
	};
	/**
	 * Shared by the setup, capture and release methods; null means no camera is open.
	 */
	private static Camera camera = null; 
	
	/**
	 * Returns true right away if a camera is already open. Otherwise it opens the first
	 * front-facing camera found and returns false when there is none or opening fails, in which
	 * case the failure goes to onException.
	 */
	public static boolean setupExternalCamera() {
		if (camera != null)
			return true;
		try {
			// Open front facing camera
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.CameraInfo ci = new Camera.CameraInfo();
				Camera.getCameraInfo(i, ci);
				
				if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					Log.d("BaseService", "Open camera");
					camera = Camera.open(i);
		            return true;
			    }
			}
		} catch (Exception e) {
			onException("setupExternalCamera: " + e.toString());
		}
		return false;
	}
	
	/**
	 * Always returns true and can be called repeatedly; clearing the field lets
	 * setupExternalCamera open a camera again.
	 */
	public static boolean releaseExternalCamera() {
		if (camera == null)
			return true;
		Log.d("BaseService", "Releasing camera");
		camera.release();
		camera = null;
		return true;
	}
	
	/**
	 * Does nothing if setupExternalCamera has not opened a camera. The path is stored before
	 * takePicture, so the SavePhotoTask created in the callback copies this path.
	 */
	public static void captureExternalImage(String filename) {
		if (camera == null)
			return;
		try {
            pictureFileName = filename;
			camera.takePicture(null, null, photoCallback);
		} catch (Exception e) {
			onException("captureExternalImage: " + e.toString());
		}
	}
	
    /**
     * Decodes the JPEG and re-encodes it at quality 85 to pictureFileName, then notifies native code.
     * Paths containing "DCIM" are passed to the media scanner. Nothing is saved when there is no
     * activity, and errors go to onException.
     */
    static class SavePhotoTask extends AsyncTask<byte[], String, String> {
        // The path of this picture, read on the worker thread below
        private final String pictureFileName = NativeFunctionsService.pictureFileName;

        @Override
        protected String doInBackground(byte[]... jpeg) {
        	if (BaseService.s_activity == null)
        		return null;
        	try {
	            // Every entry is written to the same pictureFileName, so with several entries the last one
	            // wins.
	            for (int i = 0; i < jpeg.length; i++) {
	       		    Log.d("NativeFunctionsService","Image: " + pictureFileName);
	                File photo = new File(pictureFileName);
	                FileOutputStream fos = new FileOutputStream(photo);
	                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg[i], 0, jpeg[i].length);
	                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
	                fos.flush();
	                fos.close();
	                
					// Opening ExifInterface on the written file and saving it rewrites the file's
					// metadata before native code is notified.
					ExifInterface exif = new ExifInterface(pictureFileName);
					exif.saveAttributes();
	  
	                onPictureSaved(pictureFileName);

	                // Only paths under DCIM are passed to the media scanner, so other saved
	                // pictures stay out of the media index.
	                if (pictureFileName.contains("DCIM"))
	            	{
	                	MediaScannerConnection.scanFile(BaseService.s_activity, new String[] { pictureFileName }, new String[] { "image/jpeg" },	null);
	            	}
	            }
        	} catch (Exception e) {
        		onException("Error saving picture: " + e.getMessage());
        	}
            return null;
        }
    }

	/**
	 * Returns a fixed value compiled into the class; nothing is read at run time.
	 */
	public static long getBuildTimestamp() {
		return 1643961656721L;
	}

	/**
	 * Always false in this class.
	 */
	public static boolean getIsPax() {
		return false;
	}
}
