package dk.pelvovia.codrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class NativeFunctionsServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private StartService service;

    @Before
    public void start() {
        NativeSide.clear();
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(StartService.class).create().startCommand(0, 1).get();
    }

    @After
    public void releaseCamera() {
        NativeFunctionsService.releaseExternalCamera();
    }

    @Test
    public void externalCameraSavesJpegAndTellsNative() throws Exception {
        assertFalse(NativeFunctionsService.setupExternalCamera());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        assertTrue(NativeFunctionsService.setupExternalCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        File dcim = new File(folder.newFolder("DCIM"), "shot.jpg");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NativeFunctionsService.captureExternalImage(dcim.getPath());

        byte[] saved = Files.readAllBytes(dcim.toPath());
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
        assertEquals(Arrays.asList(Arrays.asList(dcim.getPath())), NativeSide.received("onPictureSaved"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dcim.getPath()));
        assertTrue(NativeFunctionsService.releaseExternalCamera());
    }
}
