package org.qtproject.qt5.android.bindings;

import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

/**
 * Registers this package's IntentReceiver on the running StartActivity for the actions it
 * handles. Posted to the UI thread by NativeFunctionsActivity.registerBroadcastReceiver.
 */
class RegisterReceiverRunnable implements Runnable
{
    @Override
    public void run()
    {
        IntentReceiver receiver = new IntentReceiver();

        // Media intents carry the volume as a file: uri
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addDataScheme("file");
        StartActivity.s_activity.registerReceiver(receiver, mediaFilter);

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(IntentReceiver.ACTION_USB_PERMISSION);
        StartActivity.s_activity.registerReceiver(receiver, usbFilter);
    }
}
