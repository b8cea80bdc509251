package com.alnolix.pclservice;

/**
 * Entry points of the vendor's PCL libraries, loaded by BaseService's constructor: they start and
 * stop the PCL service that talks to the payment terminal, and add its TCP bridges.
 */
public class PclService {
    public native void StartPCLFromJNI(boolean sacParam, boolean xmlState, int useLdt, String otherPort);

    public native void StopPCLFromJNI();

    public native void startServiceC(boolean option1, boolean option2, boolean option3);

    public native void stopServiceC();

    public native void enableLogC(boolean enable);

    public native void AddDynamicBridge(int port, int type);
}
