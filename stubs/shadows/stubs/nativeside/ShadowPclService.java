/*
 * Each method only records its name and arguments in NativeSide and returns, so no PCL work takes
 * place.
 */
package stubs.nativeside;

import com.alnolix.pclservice.PclService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's PCL native libraries behind PclService, which can't be had: each call
 * goes to NativeSide.
 */
@Implements(PclService.class)
public class ShadowPclService {
    @Implementation
    protected void StartPCLFromJNI(boolean sacParam, boolean xmlState, int useLdt, String otherPort) {
        NativeSide.record("StartPCLFromJNI", sacParam, xmlState, useLdt, otherPort);
    }

    @Implementation
    protected void StopPCLFromJNI() {
        NativeSide.record("StopPCLFromJNI");
    }

    @Implementation
    protected void startServiceC(boolean option1, boolean option2, boolean option3) {
        NativeSide.record("startServiceC", option1, option2, option3);
    }

    @Implementation
    protected void stopServiceC() {
        NativeSide.record("stopServiceC");
    }

    @Implementation
    protected void enableLogC(boolean enable) {
        NativeSide.record("enableLogC", enable);
    }

    @Implementation
    protected void AddDynamicBridge(int port, int type) {
        NativeSide.record("AddDynamicBridge", port, type);
    }
}
