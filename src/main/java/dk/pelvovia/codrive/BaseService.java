/*
 * Runs a long-lived foreground service on Qt's service binding that turns Android system
 * broadcasts into calls on NativeFunctionsService, covering battery, Bluetooth, USB, flight mode,
 * connectivity, GPS, notification buttons and install prompts. onCreate registers most receivers
 * and stores the instance in the static s_activity, which the receivers use to reach the service.
 * onQtReady, run later through the Handler made in onCreate, adds GPS and network callbacks and
 * replays USB devices already attached. USB devices are filtered, then either reported at once or
 * sent through a permission request whose reply returns to the same receiver.
 */
package dk.pelvovia.codrive;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alnolix.pclservice.BluetoothService;
import com.alnolix.pclservice.PclService;

import dk.pelvovia.codrive.service.R;

import org.qtproject.qt5.android.bindings.QtService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply the two abstract flags; each construction loads the native libraries below, so
 * a missing library stops the service from being created at all.
 */
public abstract class BaseService extends QtService
{
	/**
	 * Level and scale are passed separately, so level 45 with scale 100 means 45 percent; every
	 * missing extra arrives as 0, scale included.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{  
		@Override  
		public void onReceive(Context arg0, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{	NativeFunctionsService.onReceiveNativeBatteryChanged(
					intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
					intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0),
					intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0),
					intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0),
					intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
					);
			}
		}  
	};

	/**
	 * Reacts to install-session status broadcasts by opening the confirmation screen the platform
	 * supplies when the user must approve; 9999 is only the fallback when STATUS is absent and
	 * never equals STATUS_PENDING_USER_ACTION, so such intents are ignored.
	 */
	BroadcastReceiver packageReceiver = new BroadcastReceiver()
	{
		@Override  
		public void onReceive(Context context, Intent intent)
		{
			Log.d("BaseService", "package intent: "+intent.getIntExtra("android.content.pm.extra.STATUS", 9999));

			if(intent.getIntExtra("android.content.pm.extra.STATUS", 9999) == PackageInstaller.STATUS_PENDING_USER_ACTION)
			{
				Intent intent2 = intent.getParcelableExtra("android.intent.extra.INTENT");
				if(intent2 == null)
					return;
				// Clearing the selector before resolving and then pinning the resolved component
				// means the package check below and the launch both apply to one concrete
				// activity; unresolvable targets and targets inside this app's own package are
				// dropped.
				intent2.setSelector(null);
				ComponentName target = intent2.resolveActivity(context.getPackageManager());
				if(target == null  ||  target.getPackageName().equals(context.getPackageName()))
				{
					Log.d("BaseService", "package intent ignored: "+target);
					return;
				}
				intent2.setComponent(target);
				// A service has no task of its own, so NEW_TASK is needed; the launch goes through
				// s_activity and so needs onCreate to have run.
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				s_activity.startActivity(intent2);
			}
		}
	};

	/**
	 * Forwards the raw action string of the notification buttons built in getNotification, either
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	BroadcastReceiver buttonListener = new BroadcastReceiver()
	{
		@Override  
		public void onReceive(Context arg0, Intent intent)
		{
			NativeFunctionsService.onButtonAction(intent.getAction());
		}
	};

	/**
	 * The three actions are tested by separate ifs on the same action string, so at most one block
	 * runs per broadcast.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
	{  
		@Override  
		public void onReceive(Context context, Intent intent)
		{  
			String action = intent.getAction();  
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{  
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);  
				// Only the transitional TURNING_ON and TURNING_OFF states are reported, so the
				// native side hears of a switch before it completes; STATE_ON, STATE_OFF and the
				// ERROR default produce no call.
				switch (state)
				{  
					case BluetoothAdapter.STATE_TURNING_ON:
						NativeFunctionsService.onBluetoothPowerStateChanged(true);  
						break;  
					case BluetoothAdapter.STATE_TURNING_OFF:
						NativeFunctionsService.onBluetoothPowerStateChanged(false);  
						break;  
				}  
			}
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			{
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);  
				// Any other bond value, including the ERROR default, produces no call; the message
				// text carries the device name, so a device without a name appears as "null".
				switch (state)
				{
					case BluetoothDevice.BOND_NONE:
						NativeFunctionsService.onBluetoothBondChanged("Unpaired with " + btDevice.getName());
						break;
					case BluetoothDevice.BOND_BONDING:
						NativeFunctionsService.onBluetoothBondChanged("Pairing with " + btDevice.getName());
						break;
					case BluetoothDevice.BOND_BONDED:
						NativeFunctionsService.onBluetoothBondChanged("Paired with " + btDevice.getName());
						break;
				}
			}
			if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
			{
				BluetoothDevice receivedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
				// Only PIN-type requests from devices named with the same prefix that
				// getBluetoothPairedDevice uses for hardware 0 are answered here; all other
				// requests are left to the system pairing dialog. abortBroadcast only works
				// because the pairing request is an ordered broadcast and onCreate gives this
				// filter priority 999.
				if(receivedDevice.getName() != null && receivedDevice.getName().startsWith("Pelvovia-")  &&  pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN)
				{
					NativeFunctionsService.onBluetoothBondChanged("Auto pin for " + receivedDevice.getName());
					// Answer the PIN request automatically and keep it from other receivers
					receivedDevice.setPin("4321".getBytes());
					abortBroadcast();
				}
			}
		}  
	};

	/**
	 * Registered only below Lollipop. A broadcast without EXTRA_NO_CONNECTIVITY counts as
	 * connected, so it reports true.
	 */
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean hasInternet = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			NativeFunctionsService.onInternetConnectivityChanged(hasInternet);
		}
	};
	
	private BroadcastReceiver flightModeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The airplane-mode broadcast carries the new setting in "state"; a missing extra
			// reads as off.
			boolean flightMode = intent.getBooleanExtra("state", false);
			NativeFunctionsService.onFlightModeChanged(flightMode);
		}
	};
	
	/**
	 * One receiver handles attach, detach and the permission reply sent through
	 * usbPermissionIntent. Every branch writes s_activity.device, the single shared device slot
	 * that onQtReady also writes.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			UsbDevice deviceIntent = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			Log.d("BaseService", "usb intent received: "+intent+", vendorId: "+deviceIntent.getVendorId()+", productId: "+deviceIntent.getProductId()+", device: "+deviceIntent.toString());

			// Devices failing the filter are dropped before any branch, so detaching such a device
			// is not reported either.
			if(deviceIntent != null  &&  allowedToUseUsbCam(deviceIntent) == false)
				return;

			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
			{
				s_activity.device = deviceIntent;
				Log.d("BaseService", "USB attached: "+s_activity.device.getDeviceName()+" ("+s_activity.device.getVendorId()+", "+s_activity.device.getProductId()+") "+s_activity.device.getDeviceId()+", "+s_activity.device.getDeviceClass()+", "+s_activity.device.getDeviceSubclass());

				if(allowedToUseUsbCam(s_activity.device) == false)
					return;
				
				// With permission the device is reported at once; otherwise the user's answer
				// arrives later as ACTION_USB_PERMISSION in this same receiver.
				if(usbManager.hasPermission(s_activity.device)) 
					NativeFunctionsService.onUsbDeviceAttached(s_activity.device);
				else 
					usbManager.requestPermission(s_activity.device, usbPermissionIntent);
			}
			else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
			{
				s_activity.device = deviceIntent;
				Log.d("BaseService", "USB detached: "+s_activity.device.getDeviceName()+", "+s_activity.device.getDeviceId()+", "+s_activity.device.getDeviceClass()+", "+s_activity.device.getDeviceSubclass());
				NativeFunctionsService.onUsbDeviceDetached(s_activity.device);
				// The slot is cleared only after the native side has been told, so readers after a
				// detach find no device.
				s_activity.device = null;
			}
			else if (action.equals(ACTION_USB_PERMISSION))
			{
				synchronized (this)
				{
					s_activity.device = deviceIntent;
					// A denied request is only logged; the device stays in the slot but is never
					// reported as attached.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						Log.d("BaseService", "USB granted/attached: "+s_activity.device.getDeviceName()+", "+s_activity.device.getDeviceId()+", "+s_activity.device.getDeviceClass()+", "+s_activity.device.getDeviceSubclass());
						NativeFunctionsService.onUsbDeviceAttached(s_activity.device);
					}
					else
					{
						Log.d("BaseService", "usb permission denied");
					}
				}
			}
		}
	};

	BroadcastReceiver cameraListener = new BroadcastReceiver()
	{
		@Override  
		public void onReceive(Context arg0, Intent intent)
		{
			Log.d("BaseService", "tomtom video intent "+intent.getAction());
			// Any action other than the video-available one, including the unavailable action or a
			// null action, reports false.
			NativeFunctionsService.onTomTomVideoAvailableChanged(
				intent.getAction() != null  &&  intent.getAction().equals("tomtom.intent.action.VIDEO_AVAILABLE"));
		}
	};

	/**
	 * Must match both the filter registered in onCreate and the intent wrapped in
	 * usbPermissionIntent, or permission replies never reach usbReceiver.
	 */
	public static final String ACTION_USB_PERMISSION = "dk.pelvovia.codrive.USB_PERMISSION";
	public PendingIntent usbPermissionIntent;
	/**
	 * Last device seen by the USB paths, always written and read through s_activity rather than
	 * this.
	 */
	UsbDevice device;
	public UsbManager usbManager;

	// Native libraries of the Ingenico PCL
	public BaseService()
	{
		System.loadLibrary("tlvtree");
		System.loadLibrary("pcltools");
		System.loadLibrary("pclnetwork");
		System.loadLibrary("pclapi");
		System.loadLibrary("pcl_serial_port");
		System.loadLibrary("pclutilapi");
	}
	
	// Only the listed USB devices are handled
	private boolean allowedToUseUsbCam(UsbDevice device)
	{
		// Pairs are checked in order and the first match wins; for example vendor 0x0c45 with
		// product 0x6369 returns true, while the same vendor with any other product falls through
		// to false. The first pair is rejected outright, and the all-zero pair is accepted.
		if(device.getVendorId() == 0x0572  &&  device.getProductId() == 0x5A3C)
			return false;

		if(device.getVendorId() == 0x145f  &&  device.getProductId() == 0x019f)
			return true;

		if(device.getVendorId() == 0x0c45  &&  device.getProductId() == 0x6369)
			return true;

		if(device.getVendorId() == 0x0000  &&  device.getProductId() == 0x0000)
			return true;
		
		return false;
	}

	public void onCreate()
	{
		Log.d("BaseService", "onCreate");

		// The Handler binds to the looper of the thread running onCreate, the main thread, and
		// runOnUiThread posts there.
		handler = new Handler();

		super.onCreate();
		s_activity = this;

		// Empty strings make getNotification skip every optional part; id 1337 is the same one
		// updateNotification uses, so later updates replace this notification.
		startForeground(1337,  getNotification("", "", "", "", ""));

		IntentFilter buttonFilter = new IntentFilter();
		buttonFilter.addAction("codrive.intent.action.BUTTON_POSITIVE");
		buttonFilter.addAction("codrive.intent.action.BUTTON_NEGATIVE");
		registerReceiver(buttonListener, buttonFilter);

		// Register for broadcasts when bluetooth is switched
		IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		btFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		btFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		// Priority 999 lets this receiver see ordered pairing requests before lower-priority
		// receivers, which abortBroadcast in bluetoothReceiver depends on.
		btFilter.setPriority(999);
		registerReceiver(bluetoothReceiver, btFilter);
		
		// Register for broadcasts when flight mode is switched
		IntentFilter flightModeFilter = new IntentFilter("android.intent.action.AIRPLANE_MODE");
		flightModeFilter.addAction("android.intent.action.AIRPLANE_MODE");
		registerReceiver(flightModeReceiver, flightModeFilter);
		
		IntentFilter filter = new IntentFilter();// Register for broadcasts when usb is switched
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		registerReceiver(usbReceiver, filter);

		IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(receiver, iFilter);

		IntentFilter packageFilter = new IntentFilter();
		// Receives the install-session status broadcasts that packageReceiver acts on.
		packageFilter.addAction("dk.codrive.pelvovia.service.PACKAGE_INSTALL");
		registerReceiver(packageReceiver, packageFilter);

		// Below Lollipop connectivity comes from this broadcast; from Lollipop on, onQtReady
		// registers a NetworkCallback instead, so only one of the two paths is ever active.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			IntentFilter netFilter = new IntentFilter();
			netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkChangeReceiver, netFilter);
		}
		
		usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
		// The intent carries only the action; the system adds EXTRA_DEVICE and
		// EXTRA_PERMISSION_GRANTED to the reply that usbReceiver reads.
		usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);

		// Register for broadcasts when TomTom video becomes available or unavailable
		IntentFilter cameraFilter = new IntentFilter();
		cameraFilter.addAction("tomtom.intent.action.VIDEO_AVAILABLE");
		cameraFilter.addAction("tomtom.intent.action.VIDEO_UNAVAILABLE");
		registerReceiver(cameraListener, cameraFilter);
		
		Log.d("BaseService", "onCreate ends");
	}
		
	private Handler handler;

	GpsStatus.Listener gpsStatusListener;
	public LocationManager locationManager;
	public ConnectivityManager connectivityManager;
	
	public void onQtReady()
	{
		// Work is posted to the Handler, so it needs onCreate to have set handler, usbManager and
		// usbPermissionIntent first.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				
				gpsStatusListener = new GpsStatus.Listener()
				{
					@Override
					public void onGpsStatusChanged(int event)
					{
						// Only start and stop events are reported; first-fix and satellite-status
						// events are ignored.
						switch(event)
						{
							case GpsStatus.GPS_EVENT_STARTED:
								NativeFunctionsService.onGpsStatusChanged(true);
								break;
								
							case GpsStatus.GPS_EVENT_STOPPED:
								NativeFunctionsService.onGpsStatusChanged(false);
								break;
						}
					}
				};
				locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				locationManager.addGpsStatusListener(gpsStatusListener);
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// An empty NetworkRequest uses default capabilities, and each matching network
					// fires its own onAvailable and onLost.
					connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), new NetworkWatcherClassToNotCrashOnAndroid4());
				}

				// Devices already plugged in sent their attach broadcasts before usbReceiver was
				// registered, so they are replayed here with the same filter and permission logic.
				HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
				Iterator<UsbDevice> deviceListIterator = deviceList.values().iterator();
				while(deviceListIterator.hasNext())
				{
					UsbDevice device = deviceListIterator.next();
					Log.d("BaseService", "USB on boot: "+device.getDeviceName()+", "+device.getDeviceId()+", "+device.getDeviceClass()+", "+device.getDeviceSubclass());
					if(allowedToUseUsbCam(device) == false)
						continue;
						
					// Each allowed device overwrites the shared slot, so with several devices the
					// last one iterated is what remains.
					s_activity.device = device;
					if(usbManager.hasPermission(s_activity.device)) 
					{
						NativeFunctionsService.onUsbDeviceAttached(s_activity.device);
					}
					else 
					{
						usbManager.requestPermission(s_activity.device, s_activity.usbPermissionIntent);
					}
				}
			}
		});
	}
	
	// Separate class so that Android < 5 (which doesn't have NetworkCallback) does not crash
	class NetworkWatcherClassToNotCrashOnAndroid4 extends ConnectivityManager.NetworkCallback
	{
		@Override
		public void onAvailable(Network network)
		{
			NativeFunctionsService.onInternetConnectivityChanged(true);
		}
		@Override
		public void onLost(Network network)
		{
			NativeFunctionsService.onInternetConnectivityChanged(false);
		}
	};
	
	/**
	 * Runs r later on the main looper through the Handler created in onCreate; calling it before
	 * onCreate finds no Handler.
	 */
	protected void runOnUiThread(Runnable r)
	{
		handler.post(r);
	}

	/**
	 * Only stops the service; onDestroy then ends the whole process through System.exit.
	 */
	public void restartApp()
	{
		stopSelf();
	}
	
	/**
	 * Below Android O channels do not exist, so the id is returned unused. For an id that already
	 * exists, creating it again does not change its sound, light or vibration settings.
	 */
	String createNotificationChannel(String channelId, String channelName, int importance, boolean noSound)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return channelId;
		
		NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
		mChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
		if(noSound)
		{
			mChannel.setSound(null, null);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
		}
		else
		{
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
		}
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(mChannel);
		return channelId;
	}
	
	/**
	 * foreground starts true and turns false only when a foreground process lists the package
	 * "dk.pelvovia.codrive.service". On Android O and later that false value selects the silent
	 * low-importance channel, and true selects the high-importance one.
	 */
	public Notification getNotification(String title, String subText, String tickerValue, String positive, String negative)
	{
		boolean foreground = true;//app has priority to show sound and visual notification alerts
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		// The break below leaves only the inner loop; later processes can only set the same false
		// value again.
		for(ActivityManager.RunningAppProcessInfo process : processes)
		{
			if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				for(String processName : process.pkgList)
				{
					if(processName.equals("dk.pelvovia.codrive.service") == true)
					{
						foreground = false;
						break;
					}
				}
			}
		}

		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_HOME);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);//HOME will bring launcher to front
		// CANCEL_CURRENT replaces any earlier activity PendingIntent with request code 0, so only
		// the newest notification's tap works, and ONE_SHOT allows that tap once.
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

		// Both channels are created on every call, since the choice between them depends on the
		// process check above.
		final String mainNotification = "codrive", silentNotification = "codriveSilent";
		String mainChannel = createNotificationChannel(mainNotification, "CoDrive", NotificationManager.IMPORTANCE_HIGH, false);
		String silentChannel = createNotificationChannel(silentNotification, "CoDrive silent", NotificationManager.IMPORTANCE_LOW, true);

		Notification.Builder builder;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if(foreground)
				builder = new Notification.Builder(this, mainChannel);
			else
				builder = new Notification.Builder(this, silentChannel);
		}
		else
		{
			// Before Android O the builder has no channel, and alerting follows the priority set
			// below.
			@SuppressWarnings("deprecation")
			Notification.Builder constr = new Notification.Builder(this);
			builder = constr;
		}
		builder.setAutoCancel(false);
		if(tickerValue.length() > 0)
			builder.setTicker(tickerValue);
		builder.setContentTitle("CoDrive");
		if(title.length() > 0)
		{
			builder.setContentText(title);
			builder.setStyle(new Notification.BigTextStyle().bigText(title));
		}
		builder.setSmallIcon(R.drawable.icon);
		if(intent != null)
			builder.setContentIntent(intent);
		builder.setOngoing(true);

		if(subText.length() > 0)
			builder.setSubText(subText);

		// An empty label hides its button. Both button PendingIntents use request code 0 but
		// different actions, so they stay distinct and reach buttonListener.
		if(positive.length() > 0)
			builder.addAction(R.drawable.action_positive, positive, PendingIntent.getBroadcast(this, 0, new Intent("codrive.intent.action.BUTTON_POSITIVE"), 0));
		if(negative.length() > 0)
			builder.addAction(R.drawable.action_negative, negative, PendingIntent.getBroadcast(this, 0, new Intent("codrive.intent.action.BUTTON_NEGATIVE"), 0));

		// Rebuilding with id 1337 through updateNotification does not alert again.
		builder.setOnlyAlertOnce(true);

		builder.setPriority(Notification.PRIORITY_MAX);
		builder.setWhen(System.currentTimeMillis());
		builder.build();
		return builder.getNotification();
	}

	/**
	 * Replaces the foreground notification posted in onCreate because both use id 1337.
	 */
	public void updateNotification(Notification notification)
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(1337, notification);
	}
	
	/**
	 * Returns a label for the active network: HSPA gives "3G", a mobile subtype not listed gives
	 * "?", a network that is neither Wi-Fi nor mobile gives "UNKNOWN", and no connected network
	 * gives "NOT CONNECTED".
	 */
	public String getNetworkClass()
	{
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    if (info==null || !info.isConnected())
	        return "NOT CONNECTED";
	    if (info.getType() == ConnectivityManager.TYPE_WIFI)
	        return "WIFI";
	    if (info.getType() == ConnectivityManager.TYPE_MOBILE)
	    {
	        int networkType = info.getSubtype();
	        switch(networkType)
	        {
		        case TelephonyManager.NETWORK_TYPE_GPRS:
	            case TelephonyManager.NETWORK_TYPE_EDGE:
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	            case TelephonyManager.NETWORK_TYPE_1xRTT:
	            case TelephonyManager.NETWORK_TYPE_IDEN: //api<8 : replace by 11
	                return "2G";
	            case TelephonyManager.NETWORK_TYPE_UMTS:
	            case TelephonyManager.NETWORK_TYPE_EVDO_0:
	            case TelephonyManager.NETWORK_TYPE_EVDO_A:
	            case TelephonyManager.NETWORK_TYPE_HSDPA:
	            case TelephonyManager.NETWORK_TYPE_HSUPA:
	            case TelephonyManager.NETWORK_TYPE_HSPA:
	            case TelephonyManager.NETWORK_TYPE_EVDO_B: //api<9 : replace by 12
	            case TelephonyManager.NETWORK_TYPE_EHRPD:  //api<11 : replace by 14
	            case TelephonyManager.NETWORK_TYPE_HSPAP:  //api<13 : replace by 15
	                return "3G";
	            case TelephonyManager.NETWORK_TYPE_LTE:    //api<11 : replace by 13
	                return "4G";
	            default:
	                return "?";
	        }
	    }
	    return "UNKNOWN";
	}

	public String getOSVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

	public String getDeviceName()
	{
	  String manufacturer = android.os.Build.MANUFACTURER;
	  String model = android.os.Build.MODEL;
	  // The prefix test is case-sensitive: manufacturer "maker" with model "maker X1" gives "Maker
	  // X1", and with model "X1" also gives "Maker X1".
	  if (model.startsWith(manufacturer))
	    return capitalize(model);
	  else
	    return capitalize(manufacturer) + " " + model;
	}
	/**
	 * Only the first character changes; null or empty input returns an empty string.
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

	public String getDevice()
	{
		return android.os.Build.DEVICE;
	}
	/**
	 * Returns the same combined text as getDeviceName.
	 */
	public String getModel()
	{
		return getDeviceName();
	}

	/**
	 * ACTION_VIEW only hands the tel: URI to a matching activity; it is started through s_activity
	 * with NEW_TASK because a service has no task.
	 */
	public void sendPhoneIntent(String number)
	{
		Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+number));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		BaseService.s_activity.startActivity(callIntent);
	}

	/**
	 * No sent or delivery PendingIntents are passed, so the caller gets no result; sending
	 * requires the SEND_SMS permission.
	 */
	public void sendPagerSms(String number, String text)
	{
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(number, null, text, null, null);
	}

	public void reverseGeocode(int requestId, double lat, double lng)
	{
		Log.d("BaseService", "reverseGeocode");
	}
	
	public abstract boolean isTomTomBridge();
	public abstract boolean isLauncher();
	
	/**
	 * Set in onCreate and cleared in onDestroy; the receivers, onQtReady and sendPhoneIntent reach
	 * the service through it, and it is null outside that window.
	 */
	public static BaseService s_activity;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// If the system kills the process, START_STICKY has the service recreated and
		// onStartCommand called again with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Log.d("BaseService", "onDestroy");
		super.onDestroy();
		s_activity = null;
		// Ends the whole process after teardown, so static state such as s_activity and the loaded
		// native libraries start fresh on the next start.
		System.exit(0);
	}

	/**
	 * At most one instance is held; each openIngenicoBluetooth call replaces it.
	 */
	private PclService pclService;

	public void openIngenicoBluetooth(String deviceAddress) {
		Log.d("BaseService", "pcl service opening");
		if (pclService != null) {
			// Kill before restart..
			Log.d("BaseService", "Stopping pcl service before starting it");
			// The stop calls run in the reverse order of the start calls below.
			pclService.StopPCLFromJNI();
			pclService.stopServiceC();
		}

		//Start Bluetooth service
		Intent intent = new Intent(this, BluetoothService.class);
		intent.putExtra("BT_ADDRESS", deviceAddress);

		// Stopping first makes the start create the Bluetooth service again with this address
		// rather than pass the intent to an instance already running.
		stopService(intent);
		startService(intent);

		pclService = new PclService();
		boolean boolSAC_Param, boolXMLState;
		int intUseLdt;
		String strOtherPort;

		// Fixed start parameters: two false flags, 0 and an empty port string.
		boolSAC_Param = false;
		boolXMLState = false;
		intUseLdt = 0;
		strOtherPort = "";

		// StartPCLFromJNI must come before startServiceC, mirroring the stop order above.
		pclService.StartPCLFromJNI(boolSAC_Param, boolXMLState, intUseLdt, strOtherPort);
		pclService.startServiceC(true, false, false);
		pclService.enableLogC(true);
	}

	/**
	 * Needs openIngenicoBluetooth to have created pclService first; otherwise it logs an error and
	 * adds no bridge.
	 */
	public void openIngenicoTcpBridge() {
		if (pclService == null) {
			Log.e("BaseService", "pcl service is null when opening tcp bridge");
			return;
		}
		Log.d("BaseService", "pcl service opening tcp bridge");
		// Adds a bridge on port 6001 to the running service.
		pclService.AddDynamicBridge(6001, 1);
	}

	public String getBluetoothPairedDevice(int hardware) {
		Log.d("BaseService", "getBluetoothPairedDevice, type: " + hardware);
		final String deviceBeginsWith;
		switch(hardware)
		{
			// default shares case 0, so any unknown code, such as 7 or -1, uses the same prefix as
			// 0.
			default:
			case 0:
				deviceBeginsWith = "Pelvovia-";
				break;
			case 1:
				deviceBeginsWith = "HALE-TPD-02";
				break;
			case 2:
				deviceBeginsWith = "SEI03-";
				break;
			case 3:
				deviceBeginsWith = "SerialAD";
				break;
		}

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			// The first bonded device whose name starts with the prefix wins; bonded-set order is
			// not defined, so with several matches any one of them may be returned.
			for (BluetoothDevice device : pairedDevices) {
				String deviceName = device.getName();
				if (deviceName != null && deviceName.startsWith(deviceBeginsWith)) {
					return device.getAddress();
				}
			}
		}
		// Returned when there is no adapter or no bonded name matches.
		return "";
	}
}
