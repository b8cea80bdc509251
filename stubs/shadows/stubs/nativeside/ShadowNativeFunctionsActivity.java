/*
 * Each callback is only recorded in NativeSide, under an "activity." prefix, and nothing else
 * runs.
 */
package stubs.nativeside;

import dk.pelvovia.codrive.NativeFunctionsActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native side's end of NativeFunctionsActivity's callbacks: each call goes to NativeSide. */
@Implements(NativeFunctionsActivity.class)
public class ShadowNativeFunctionsActivity {
    @Implementation
    protected static void onFirstFix(int timeToFirstFix) {
        NativeSide.record("activity.onFirstFix", timeToFirstFix);
    }

    @Implementation
    protected static void onGpsStatusChanged(boolean status) {
        NativeSide.record("activity.onGpsStatusChanged", status);
    }

    @Implementation
    protected static void onSignalStrengthChanged(int strength) {
        NativeSide.record("activity.onSignalStrengthChanged", strength);
    }
}
