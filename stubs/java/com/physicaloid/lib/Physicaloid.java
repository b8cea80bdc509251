package com.physicaloid.lib;

import android.content.Context;

import com.physicaloid.lib.usb.driver.uart.ReadLisener;
import com.physicaloid.lib.usb.driver.uart.UartConfig;

/**
 * Stand-in for the Physicaloid USB serial library, used only by the older-version classes in
 * org.qtproject.qt5.android.bindings. This machine has no USB serial device: the port never opens,
 * so nothing is read or written.
 */
public class Physicaloid {
    public Physicaloid(Context context) {
    }

    public void setConfig(UartConfig config) {
    }

    public boolean isOpened() {
        return false;
    }

    public boolean open(UartConfig config) {
        return false;
    }

    public boolean close() {
        return true;
    }

    public int read(byte[] buf, int size) {
        return 0;
    }

    public int write(byte[] buf, int size) {
        return 0;
    }

    public void addReadListener(ReadLisener listener) {
    }

    public void clearReadListener() {
    }
}
