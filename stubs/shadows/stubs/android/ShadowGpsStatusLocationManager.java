package stubs.android;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in: Robolectric refuses the GpsStatus calls above API 30 whatever the app targets,
 * while a device running this app (target 29) keeps them. This shadow keeps the listeners, for a
 * test to fire, and gives an empty GpsStatus.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    private final List<GpsStatus.Listener> listeners = new ArrayList<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        listeners.add(listener);
        return true;
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        return new ArrayList<>(listeners);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return status != null ? status : ReflectionHelpers.callConstructor(GpsStatus.class);
    }
}
