/*
 * Routes system broadcasts about storage media and one particular USB device, matched by vendor
 * and product ID, to native callbacks, and opens or closes the serial link to that device. When
 * the device is attached, the link opens at once if permission is already held. Otherwise a
 * permission request is issued, and its answer comes back to this same receiver as an
 * ACTION_USB_PERMISSION broadcast. openUSB and closeUSB work on the shared Physicaloid instance
 * and UART config held by StartService.s_activity, which must be set before any USB broadcast
 * arrives.
 */
package org.qtproject.qt5.android.bindings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.physicaloid.lib.usb.driver.uart.ReadLisener;

class IntentReceiver extends BroadcastReceiver
{
    /**
     * Custom action carried by the permission PendingIntent; the receiver must be registered for
     * it to see the grant or denial.
     */
    public static final String ACTION_USB_PERMISSION = "dk.pelvovia.codrive.USB_PERMISSION";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("IntentReceiver", "onReceive: " + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            NativeFunctionsService.onReceiveNativeMounted();
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            NativeFunctionsService.onReceiveNativeUnmounted();
        } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
        	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// Only this vendor/product pair is handled; any other USB device is ignored.
			if (device.getVendorId() == 0x03eb && device.getProductId() == 0x6125) {
				if (StartService.s_activity.usbManager.hasPermission(device)) {
					Log.d("IntentReceiver", "usb permission granted");

					openUSB();
				} else {
					// The reply arrives asynchronously as an ACTION_USB_PERMISSION broadcast,
					// which is handled further down in this method.
					StartService.s_activity.usbManager.requestPermission(device, StartService.s_activity.usbPermissionIntent);
				}
			}
        } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device.getVendorId() == 0x03eb && device.getProductId() == 0x6125) {
				// The native side is told about the detach before the port is closed.
				NativeFunctionsService.onReceiveNativeDeviceDetached();

				closeUSB();
			}
		} else if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.d("IntentReceiver", "usb permission granted");

					openUSB();
                }
                else {
                    Log.d("IntentReceiver", "usb permission denied");
                }
            }
        }
    }

    /**
     * Does nothing if the port is already open, so repeated attach or permission broadcasts don't
     * register a second read listener. The native attach callback fires only after open succeeds.
     */
    public static void openUSB() {
        if (!StartService.s_activity.mPhysicaloid.isOpened()) {
            // begin connection
            if (StartService.s_activity.mPhysicaloid.open(StartService.s_activity.uartConfig)) {
                NativeFunctionsService.onReceiveNativeDeviceAttached();

                StartService.s_activity.mPhysicaloid.addReadListener(new ReadLisener() {
                    @Override
                    public void onRead(int size) {
                        // The buffer is sized exactly to the byte count reported by the listener,
                        // and each chunk reaches native code as a new array.
                        byte[] buf = new byte[size];
                        StartService.s_activity.mPhysicaloid.read(buf, size);
						NativeFunctionsService.onUSBDataReceived(buf);
                    }
                });
            }
        }
    }

    public static void closeUSB() {
        // The read listener is cleared only when close reports success.
        if(StartService.s_activity.mPhysicaloid.close()) {
            StartService.s_activity.mPhysicaloid.clearReadListener();
        }
    }

}
