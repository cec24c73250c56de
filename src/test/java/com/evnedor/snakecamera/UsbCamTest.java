/*
 * Drives ui.MainActivity with a USB camera plugged in and checks each camera command: preview and
 * clock, photo with watermark, recording and its length rule, mirroring and rotation, the
 * resolution dialog, the cover still, camera restart and the floating window. setUp resets the
 * static state these classes share, registers the encoder and plugs the camera before any activity
 * is built. start() then builds the activity, replays the permission answer, gives the texture
 * view a surface and counts its frames. Most checks go through TestPhone.waitFor, because frames,
 * files and toasts show up only as the looper and other threads run after a click.
 */
package com.evnedor.snakecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnedor.snakecamera.common.CamControl;
import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.common.TimeFormat;
import com.evnedor.snakecamera.floatingwindow.CustomFloatingWindow;
import com.evnedor.snakecamera.gallery.LocalVariable;
import com.evnedor.snakecamera.ui.HandlerActivity;
import com.evnedor.snakecamera.ui.MainActivity;
import com.evnedor.snakecamera.usb.CameraSetting;
import com.evnedor.snakecamera.usb.USBCam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** ui.MainActivity's camera buttons with the stand-in camera plugged in. */
@RunWith(RobolectricTestRunner.class)
public class UsbCamTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextureView texture;
    /**
     * Counts frame-available calls on the preview's SurfaceTexture; tests read it to know the
     * camera is streaming.
     */
    private final AtomicInteger frames = new AtomicInteger();

    @Before
    public void setUp() {
        // These statics can keep values from an earlier test, so each is reset; the 640 by 480
        // default is the size the photo test expects.
        CamControl.update_frame = null;
        CamControl.frame = null;
        CamControl.showCover = CamControl.updateDuelScreen = GlobalVariable.duelPhotoReady = GlobalVariable.floatWindowOn = false;
        CamControl.cam_cnt = -1;
        CameraSetting.DEFAULT_WIDTH = 640;
        CameraSetting.DEFAULT_HEIGHT = 480;
        CameraSetting.mOrientation = CameraSetting.resoln_idx = 0;
        CameraSetting.sizeList.clear();
        MainActivity.usbCam = null;
        MainActivity.dialog = null;
        HandlerActivity.startTime = null;
        // The floating window's manager and view are private statics, cleared by reflection so no
        // window from an earlier test remains.
        ReflectionHelpers.setStaticField(CustomFloatingWindow.class, "manager", null);
        ReflectionHelpers.setStaticField(CustomFloatingWindow.class, "view", null);
        TestPhone.grantRuntimePermissions();
        TestPhone.registerEncoder();
        TestPhone.plugCamera(true);
    }

    @After
    public void tearDown() {
        // controller is null when a test built no activity.
        if (controller != null) controller.pause().stop().destroy();
        MainActivity.usbCam = null;
    }

    private static SharedPreferences prefs() {
        // The file name must match the one the app keeps its settings in, so that tests can seed
        // and read them.
        return TestPhone.app().getSharedPreferences("SnakeCamera_SharedPreferencesSetting", Context.MODE_PRIVATE);
    }

    /** The launcher as the phone starts it: permissions answered, the texture view given its surface. */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Replays the answer to permission request code 1 with empty arrays; the permissions
        // themselves were granted in setUp.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        texture = activity.findViewById(R.id.textureView);
        TestPhone.giveSurface(texture);
        // The listener goes on the texture just given, so frames counts only frames that reach
        // this preview.
        texture.getSurfaceTexture().setOnFrameAvailableListener(t -> frames.incrementAndGet());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The 50 ms idle lets work the click posts run before the caller checks.
        TestPhone.idle(50);
    }

    private static List<String> gallery(LocalVariable.GallerySet set) {
        List<String> paths = new ArrayList<>();
        // itemList is private; a copy of it is walked rather than the gallery's own list.
        List<LocalVariable.GalleryItem> items = ReflectionHelpers.getField(set, "itemList");
        for (LocalVariable.GalleryItem item : new ArrayList<>(items)) paths.add(item.path);
        return paths;
    }

    private static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    private void assertPreviewMatrix() {
        assertTrue(Arrays.equals(values(CameraSetting.getMatrix(texture.getWidth(), texture.getHeight())), values(texture.getTransform(null))));
    }

    /** Where the picture lands in the texture view's coordinates. */
    private RectF picture() {
        RectF rect = new RectF(0, 0, texture.getWidth(), texture.getHeight());
        // Maps the full view rectangle through the texture's transform; a picture that fills the
        // view maps onto the view's own rectangle.
        texture.getTransform(null).mapRect(rect);
        return rect;
    }

    @Test
    public void startPreviewsThePluggedCameraWithTheMatrixAndTicksTheClock() {
        start();
        // Three frames and a set startTime show that the preview runs and the clock has started.
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() >= 3 && HandlerActivity.startTime != null));
        assertEquals(1, CamControl.cam_cnt);
        assertPreviewMatrix();
        assertTrue(TestPhone.dcim("photo").isDirectory() && TestPhone.dcim("video").isDirectory());
        assertEquals(HandlerActivity.startTime, ((TextView) activity.findViewById(R.id.timer)).getText().toString());
    }

    /** Saved brightness 100 / contrast 0 reach the camera (a white picture); the date stamp is green. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoButtonSavesTheFrameWithWatermarkIntoDcimAndTheGallery() {
        // Settings are committed before start(), so they are already stored when the activity
        // opens.
        prefs().edit().putInt("brightness", 100).putInt("contrast", 0).putBoolean("watermark", true).commit();
        start();
        click(R.id.btn_take_photo);
        assertTrue(TestPhone.waitFor(5000, () -> TestPhone.files("photo").length == 1 && CamControl.update_frame == null));
        File photo = TestPhone.files("photo")[0];
        assertTrue(photo.getName().endsWith(".png"));
        assertTrue(gallery(LocalVariable.GallerySet.IMAGE).contains(photo.getAbsolutePath()));
        assertTrue(TestPhone.waitFor(1000, () -> ("photo saved: " + photo.getPath()).equals(ShadowToast.getTextOfLatestToast())));
        Bitmap bmp = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(640, bmp.getWidth());
        assertEquals(480, bmp.getHeight());
        // Brightness 100 with contrast 0 gives a pure white pixel in the upper part, away from the
        // stamp.
        assertEquals(Color.WHITE, bmp.getPixel(320, 100));
        int green = 0;
        // Counts strongly green, weakly red pixels in the lower half: 240 rows by 640 columns,
        // 153600 pixels, of which more than 100 must match for the stamp.
        for (int y = 240; y < 480; y++)
            for (int x = 0; x < 640; x++) if (Color.red(bmp.getPixel(x, y)) < 100 && Color.green(bmp.getPixel(x, y)) > 200) green++;
        assertTrue("watermark pixels: " + green, green > 100);
    }

    @Test
    public void recordKeepsAOneSecondClipAndDeletesAShorterOneWithAToast() {
        start();
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() > 0));
        click(R.id.btn_take_movie);
        assertTrue(MainActivity.usbCam.isRecording());
        assertTrue(TestPhone.waitFor(5000, () -> TestPhone.files("video").length == 1));
        File clip = TestPhone.files("video")[0];
        // The shadow retriever returns the registered duration for this file, so the app reads
        // 1500 ms, above one second.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.fromFile(clip)), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        TestPhone.idle(1100); // the user records for a little over a second
        click(R.id.btn_pause_movie);
        assertFalse(MainActivity.usbCam.isRecording());
        assertTrue(TestPhone.waitFor(5000, () -> gallery(LocalVariable.GallerySet.VIDEO).contains(clip.getAbsolutePath())));
        assertTrue(clip.length() > 0);

        click(R.id.btn_take_movie);
        assertTrue(TestPhone.waitFor(5000, () -> TestPhone.files("video").length == 2));
        // listFiles order is not fixed, so the new clip is whichever of the two files is not clip.
        File shortClip = TestPhone.files("video")[clip.equals(TestPhone.files("video")[0]) ? 1 : 0];
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.fromFile(shortClip)), MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        // Waiting for data in the short clip means it is dropped for its 500 ms length, not for
        // being empty.
        assertTrue(TestPhone.waitFor(5000, () -> shortClip.length() > 0));
        click(R.id.btn_pause_movie);
        assertTrue(TestPhone.waitFor(5000, () -> !shortClip.exists() && ShadowToast.showedToast("video is too short: " + TimeFormat.getVideoLength(500) + "/ 10sec")));
        // The 1500 ms clip is left in place by the second stop.
        assertTrue(clip.exists());
    }

    /** Stop tapped before the encoder thread has taken the encoder's format (a busy phone): the empty clip goes. */
    @Test
    public void stopBeforeTheEncoderReportsItsFormatDropsTheEmptyClip() {
        start();
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() > 0));
        CountDownLatch stopped = new CountDownLatch(1);
        PrintStream log = ShadowLog.stream;
        // The replacement stream swallows every log line and, on the recorder's start line, blocks
        // the logging thread for up to 5 s until the latch opens.
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) { // the recorder thread is held at its first line until stop
                if (line.contains("VideoRecorder: start thread")) try {
                    stopped.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        };
        try {
            click(R.id.btn_take_movie);
            // The clip file exists as soon as recording starts, while its thread is still held.
            assertEquals(1, TestPhone.files("video").length);
            click(R.id.btn_pause_movie);
            // Releasing the recorder only after stop was tapped gives the order this test is
            // about.
            stopped.countDown();
            assertTrue(TestPhone.waitFor(5000, () -> TestPhone.files("video").length == 0));
        } finally {
            // Restoring the stream keeps the blocking printer out of later tests.
            ShadowLog.stream = log;
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void mirrorAndRotateSaveAndKeepThePictureOnThePreview() {
        start();
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() > 0));
        RectF view = new RectF(0, 0, texture.getWidth(), texture.getHeight());
        // The landscape qualifier makes the view wider than the 640 pixel frame, so filling it
        // needs scaling.
        assertTrue(view.width() > 640);
        float[] before = values(texture.getTransform(null));
        click(R.id.btn_top_bottom_flip);
        assertTrue(CameraSetting.vMirror && prefs().getBoolean("vMirror", false));
        // A vertical flip must change the transform yet still map the picture onto the whole view.
        assertFalse(Arrays.equals(before, values(texture.getTransform(null))));
        assertEquals(view, picture());
        click(R.id.btn_left_right_flip);
        assertTrue(CameraSetting.hMirror && prefs().getBoolean("hMirror", false));
        assertEquals(view, picture());
        click(R.id.btn_rotation);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_rotation).getVisibility());
        // Turns add up from 0: left 90 gives 270, then 180 gives 450, that is 90, then right 90
        // gives 180, the value saved at the end.
        int[][] turns = {{R.id.btn_rotation_L90, 270}, {R.id.btn_rotation_180, 90}, {R.id.btn_rotation_R90, 180}};
        for (int[] turn : turns) {
            click(turn[0]);
            assertEquals(turn[1], CameraSetting.mOrientation);
            // After each turn only the picture's centre is compared, within 1 pixel.
            assertEquals(view.centerX(), picture().centerX(), 1);
            assertEquals(view.centerY(), picture().centerY(), 1);
        }
        assertEquals(180, prefs().getInt("rotation", -1));
    }

    @Test
    public void resolutionDialogListsTheCameraSizesAndAPickSetsTheDefaultSize() {
        start();
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() > 0));
        click(R.id.btn_resolution);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = TestPhone.visibleTexts(dialog.getWindow().getDecorView());
        // The first shown text is skipped; the rest are the camera's sizes in list order.
        assertEquals(Arrays.asList("640x480", "1280x720", "320x240"), texts.subList(1, texts.size()));
        RecyclerView list = dialog.findViewById(R.id.list);
        // Row 1 is 1280x720, so the pick makes that the default size.
        list.getChildAt(1).performClick();
        assertEquals(1280, CameraSetting.DEFAULT_WIDTH);
        assertEquals(720, CameraSetting.DEFAULT_HEIGHT);
    }

    @Test
    public void coverButtonShowsAStillOfTheCamera() {
        start();
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() > 0));
        click(R.id.btn_deal_monitor);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_cover_container).getVisibility());
        // The still is set some time after the click, so the drawable is waited for.
        assertTrue(TestPhone.waitFor(5000, () -> ((ImageView) activity.findViewById(R.id.img_cover)).getDrawable() != null));
        click(R.id.btn_deal_monitor);
        assertEquals(View.GONE, activity.findViewById(R.id.img_cover_container).getVisibility());
    }

    @Test
    public void restartButtonOpensTheCameraAgain() {
        start();
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() > 0));
        USBCam old = MainActivity.usbCam;
        click(R.id.imageView_play);
        // The play button replaces usbCam with a new instance instead of keeping the old one.
        assertNotSame(old, MainActivity.usbCam);
        assertEquals("Restarting Camera", ShadowToast.getTextOfLatestToast());
        TestPhone.idle(200);
        // Counting restarts after 200 ms, so only frames from the new camera count.
        frames.set(0);
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() >= 2));
    }

    /** restart(): as Android orders it, the old screen pauses first and is destroyed only after the new one runs. */
    @Test
    public void restartKeepsTheNewScreensClockAndCameraWhenTheOldOneIsDestroyedLate() {
        start();
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() > 0 && HandlerActivity.startTime != null));
        // restart() starts a new MainActivity; the old one is then paused and the new one built by
        // start(), which points controller, activity and texture at it, so tearDown destroys the
        // new one.
        activity.restart();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ActivityController<MainActivity> old = controller.pause();
        start();
        AtomicInteger shown = new AtomicInteger();
        texture.getSurfaceTexture().setOnFrameAvailableListener(t -> shown.incrementAndGet());
        TestPhone.idle(1100);
        // The old screen is destroyed only after the new one has run for 1100 ms.
        old.stop().destroy();
        // Clearing startTime and the count shows that both are set again after the old screen's
        // destroy, so that destroy did not stop the new clock or camera.
        HandlerActivity.startTime = null;
        shown.set(0);
        assertTrue(TestPhone.waitFor(3000, () -> HandlerActivity.startTime != null && shown.get() >= 2));
    }

    private View floatingWindow() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Among the windows the shadow WindowManager holds, the floating one contains
        // float_cameraView; null means none is shown.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (v.findViewById(R.id.float_cameraView) != null) return v;
        return null;
    }

    @Test
    public void floatingWindowAsksOverlayPermissionThenPreviewsAndItsButtonsWork() {
        start();
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() > 0));
        // The main screen is turned a right quarter and mirrored first; the window's transform is
        // checked against these further down.
        click(R.id.btn_rotation_R90);
        click(R.id.btn_left_right_flip);
        click(R.id.btn_zoom);
        // Without overlay permission the zoom button opens the overlay settings for a result and
        // the activity stays open.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.btn_zoom);
        View window = floatingWindow();
        // With permission, the window is added, the activity finishes and its preview frames stop.
        assertTrue(window != null && activity.isFinishing());
        assertStopped(frames);
        TextureView view = window.findViewById(R.id.float_cameraView);
        // The window's camera becomes the texture's listener only some time after the window
        // opens, so that is waited for before the surface is given.
        assertTrue(TestPhone.waitFor(5000, () -> view.getSurfaceTextureListener() != null));
        TestPhone.giveSurface(view);
        AtomicInteger floating = new AtomicInteger();
        view.getSurfaceTexture().setOnFrameAvailableListener(t -> floating.incrementAndGet());
        assertTrue(TestPhone.waitFor(5000, () -> floating.get() >= 2));
        // turned 90 and mirrored as the main screen: the picture fills the window, left and right swapped
        RectF box = new RectF(0, 0, view.getWidth(), view.getHeight()), mapped = new RectF(box);
        view.getTransform(null).mapRect(mapped);
        assertEquals(box, mapped);
        // The top-right corner landing on the bottom-left shows the quarter turn together with the
        // left-right mirror.
        float[] topRight = {box.right, 0};
        view.getTransform(null).mapPoints(topRight);
        assertEquals(0, topRight[0], 0.01);
        assertEquals(box.bottom, topRight[1], 0.01);

        window.findViewById(R.id.btn_resume).performClick();
        TestPhone.idle(50);
        // Resume starts MainActivity again, removes the window and stops its frames.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(floatingWindow() == null);
        assertStopped(floating);

        click(R.id.btn_zoom);
        assertTrue(floatingWindow() != null);
        TestPhone.giveSurface(view); // the surface went with the window; the shown window gets a new one
        AtomicInteger again = new AtomicInteger();
        view.getSurfaceTexture().setOnFrameAvailableListener(t -> again.incrementAndGet());
        // The window's listener must be the camera CustomFloatingWindow keeps in its static
        // usbCam.
        assertTrue(TestPhone.waitFor(5000, () -> again.get() >= 2
                && view.getSurfaceTextureListener() == ReflectionHelpers.getStaticField(CustomFloatingWindow.class, "usbCam")));
        window.findViewById(R.id.btn_cancel).performClick();
        TestPhone.idle(50);
        assertTrue(floatingWindow() == null);
        assertStopped(again);
    }

    /** Resume or cancel tapped before the window's camera has opened (its first second). */
    @Test
    public void floatingWindowButtonsInItsFirstSecondCloseItAndNoCameraOpensForIt() {
        start();
        assertTrue(TestPhone.waitFor(5000, () -> frames.get() > 0));
        ShadowSettings.setCanDrawOverlays(true);
        // In each round a button is tapped straight after the window opens.
        for (int button : new int[]{R.id.btn_resume, R.id.btn_cancel}) {
            click(R.id.btn_zoom);
            View window = floatingWindow();
            window.findViewById(button).performClick();
            assertTrue(floatingWindow() == null);
            // 1200 ms takes the window past its first second; a listener still null after that
            // shows no camera attached.
            TestPhone.idle(1200);
            assertTrue(((TextureView) window.findViewById(R.id.float_cameraView)).getSurfaceTextureListener() == null);
        }
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertStopped(AtomicInteger count) {
        // The first 200 ms lets frames already under way land; the count must then stay the same
        // for 300 ms more.
        TestPhone.idle(200);
        int n = count.get();
        TestPhone.idle(300);
        assertEquals(n, count.get());
    }
}
