package net.taltania.imifi.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.taltania.imifi.AppRunner;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.CaptureActivity;
import net.taltania.imifi.codescan.camera.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The scan screen, started directly as nothing in the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {
    private ActivityController<CaptureActivity> screen;

    @Before
    public void phoneWithCamera() {
        // the back camera has a torch; the beep is a sound the phone's player knows
        Camera c = Camera.open();
        ((ShadowCamera.ShadowParameters) Shadow.extract(c.getParameters())).setSupportedFlashModes("off", "torch");
        c.release();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /** Starts the screen and gives it its preview surface, as the window does. */
    private CaptureActivity open() {
        screen = Robolectric.buildActivity(CaptureActivity.class).setup();
        SurfaceView view = (SurfaceView) screen.get().findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        return screen.get();
    }

    /** The camera that CameraManager opened. */
    private static Camera camera() throws Exception {
        Field f = CameraManager.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera c = (Camera) f.get(CameraManager.get());
        assertNotNull("camera not open", c);
        return c;
    }

    /** An NV21 frame of the camera's preview size: a white Y plane with the image in its middle. */
    private static byte[] frame(Camera c, String image) throws Exception {
        Camera.Size size = c.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        if (image != null) {
            BufferedImage img = ImageIO.read(ScanCodeTest.class.getResource(image));
            int left = (size.width - img.getWidth()) / 2;
            int top = (size.height - img.getHeight()) / 2;
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int rgb = img.getRGB(x, y);
                    int grey = ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
                    nv21[(top + y) * size.width + left + x] = (byte) grey;
                }
            }
        }
        return nv21;
    }

    /** Whether CameraManager waits for the next preview frame for the decode thread. */
    private static boolean armed() {
        try {
            Field f = CameraManager.class.getDeclaredField("previewHandler");
            f.setAccessible(true);
            return f.get(CameraManager.get()) != null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void scanningACodeFinishesWithItsText() throws Exception {
        CaptureActivity scan = open();
        Camera c = camera();
        ShadowCamera cam = shadowOf(c);
        assertTrue(cam.isPreviewing());
        assertEquals(90, cam.getDisplayOrientation());
        cam.invokePreviewCallback(frame(c, "/scan/code.png"));
        assertTrue(AppRunner.runUntil(scan::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("IMIFI-SN-86013", shadowOf(scan).getResultIntent().getStringExtra("result"));
        assertEquals(200, shadowOf((Vibrator) scan.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(cam.isReleased());
    }

    @Test
    public void aFrameWithoutACodeOrABlankCodeKeepsScanning() throws Exception {
        CaptureActivity scan = open();
        Camera c = camera();
        shadowOf(c).invokePreviewCallback(frame(c, null));
        assertTrue("no new frame asked for after a failed one", AppRunner.runUntil(ScanCodeTest::armed, 5000));
        shadowOf(c).invokePreviewCallback(frame(c, "/scan/blank.png"));
        assertTrue("no new frame asked for after a blank code", AppRunner.runUntil(ScanCodeTest::armed, 5000));
        assertFalse(scan.isFinishing());
        shadowOf(c).invokePreviewCallback(frame(c, "/scan/code.png"));
        assertTrue(AppRunner.runUntil(scan::isFinishing, 5000));
        assertEquals("IMIFI-SN-86013", shadowOf(scan).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void theLightButtonSwitchesTheTorchOnAndOff() throws Exception {
        CaptureActivity scan = open();
        Camera c = camera();
        scan.findViewById(R.id.top_mylocation).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, c.getParameters().getFlashMode());
        scan.findViewById(R.id.top_mylocation).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, c.getParameters().getFlashMode());
    }

    @Test
    public void fiveMinutesWithoutAResultCloseTheScreenWithNone() throws Exception {
        CaptureActivity scan = open();
        Object timer = field(scan, "inactivityTimer");
        ScheduledFuture<?> task = (ScheduledFuture<?>) field(timer, "inactivityTask");
        long left = task.getDelay(TimeUnit.SECONDS);
        assertTrue("countdown " + left, left > 290 && left <= 300);
        // the countdown ends: its task runs on the timer's thread
        Thread t = new Thread((Runnable) task);
        t.start();
        t.join();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertNull(shadowOf(scan).getResultIntent());
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
