package dk.pelvovia.codrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Before
    public void clear() {
        NativeSide.clear();
    }

    @Test
    public void launchRunsFullScreenKeepsScreenOnAndListsApps() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue(Arrays.asList(NativeFunctionsActivity.getAppLaunchers()).contains("dk.pelvovia.codrive.service/dk.pelvovia.codrive.StartActivity"));
        assertEquals("CoDrive", NativeFunctionsActivity.getAppNames()[0]);
    }
}
