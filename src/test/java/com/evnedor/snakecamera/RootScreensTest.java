/*
 * Runs every test twice, once for the root MainActivity and once for MainNewActivity, against the
 * USB camera, encoder and permission answers that TestPhone provides. Tests connect through the
 * Connect button and the USB permission answer, then check preview frames, handler state, files in
 * the photo and video folders, view visibility, rotation, scale and backgrounds. Private fields
 * such as mHandlerL, isExit, record_time, setKeys and alwaysRecivrThread are read by reflection
 * from the class under test, so both screens must declare them under those names. await polls for
 * up to 5 s, and tap asserts that a click listener handled the click.
 */
package com.evnedor.snakecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnedor.snakecamera.Utils.Entity;
import com.evnedor.snakecamera.Utils.SharedPreferencesUtils;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.UVCCameraTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The two older camera screens, root MainActivity and MainNewActivity, each test run for both. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RootScreensTest {
    /**
     * Each run is labelled by the screen class it tests.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{MainActivity.class}, new Object[]{MainNewActivity.class});
    }

    private final Class<? extends Activity> type;
    private ActivityController<? extends Activity> controller;
    private Activity a;

    public RootScreensTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    @After
    public void resetExitWindow() throws Exception {
        field(type, "isExit").setBoolean(null, false);
    }

    @After
    public void stop() {
        // The controller is null when a test failed before starting the screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    // ---- connect, disconnect, attach / detach

    @Test
    public void connectButtonAsksPermissionPreviewsAndSecondTapCloses() {
        UsbDevice camera = TestPhone.plugCamera(false);
        start();
        tap(R.id.bt_connectdevices);
        TestPhone.idle(200);
        // Only the permission answer below lets the camera open.
        assertFalse("the first start does not connect before the user answers", handler().isOpened());
        TestPhone.answerUsbPermission(camera, true);
        await(() -> preview() != null);
        // Both placeholder views are gone once frames arrive.
        assertEquals(View.GONE, v(R.id.tv_showdefaultconnect).getVisibility());
        assertEquals(View.GONE, v(R.id.tv_background).getVisibility());

        // A second tap on Connect closes the camera and brings the placeholders back.
        tap(R.id.bt_connectdevices);
        await(() -> v(R.id.tv_showdefaultconnect).getVisibility() == View.VISIBLE);
        assertFalse(handler().isOpened());
        assertEquals(View.VISIBLE, v(R.id.tv_background).getVisibility());
    }

    @Test
    public void attachAfterLaterStartConnectsByItselfAndDetachClosesAndResetsRotation() {
        UsbDevice camera = TestPhone.plugCamera(true);
        start();
        TestPhone.idle(300);
        assertFalse("the first start leaves it to the Connect button", handler().isOpened());
        // After a restart of the lifecycle, the plugged camera connects with no tap.
        controller.pause().stop().restart().start().resume();
        await(() -> preview() != null);
        tap(R.id.bt_flipr);
        tap(R.id.bt_fliplr);
        // bt_flipr turns the view to 90, while bt_fliplr mirrors the scale and leaves the
        // rotation.
        assertEquals(90f, v(R.id.camera_view_L).getRotation(), 0f);

        TestPhone.unplug(camera);
        await(() -> v(R.id.tv_showdefaultconnect).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.main_play_toast4), ShadowToast.getTextOfLatestToast());
        assertFalse(handler().isOpened());
        // Unplugging resets the rotation to 0 and the horizontal scale to 1.
        assertEquals(0f, v(R.id.camera_view_L).getRotation(), 0f);
        assertEquals(1f, v(R.id.camera_view_L).getScaleX(), 0f);
    }

    @Test
    public void unplugWhileRecordingKeepsTheClipAndRestoresTheLayout() {
        TestPhone.grantRuntimePermissions();
        TestPhone.registerEncoder();
        UsbDevice camera = connect();
        tap(R.id.bt_select_photo_record);
        tap(R.id.bt_function);
        // Waits until exactly one clip exists and it holds data before unplugging mid-recording.
        await(() -> TestPhone.files("video").length == 1 && TestPhone.files("video")[0].length() > 0);
        TestPhone.unplug(camera);
        await(() -> v(R.id.bt_setting).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.bt_connectdevices, R.id.bt_filelist, R.id.bt_select_photo_record, R.id.tv_showdefaultconnect})
            assertEquals(View.VISIBLE, v(id).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.tv_recordtime).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.bt_bmphoto).getVisibility());
        assertBackground(R.id.bt_function, R.drawable.videoclick);
        assertFalse(handler().isRecording());
    }

    // ---- photo / video mode, still, recording, still while recording

    @Test
    public void functionButtonTakesStampedStillThenRecordsWithCounterAndStillsWhileRecording() throws Exception {
        TestPhone.grantRuntimePermissions();
        TestPhone.registerEncoder();
        // Stores a photo-mode setting string; the still taken below must then carry the yellow
        // stamp that hasYellow looks for.
        SharedPreferencesUtils.put(TestPhone.app(), Entity.NPPHOTO_MODLE, "0100200000");
        connect();
        tap(R.id.bt_function);
        await(() -> TestPhone.files("photo").length == 1);
        File still = TestPhone.files("photo")[0];
        assertTrue(still.getName().endsWith(".png"));
        // Polls until the PNG decodes, since the file can exist before it is fully written.
        await(() -> decode(still) != null);
        assertTrue("date stamp of the NpphotoSetting string", hasYellow(decode(still)));

        // Switching to video mode changes both button backgrounds and hides the rotation
        // background.
        tap(R.id.bt_select_photo_record);
        assertBackground(R.id.bt_function, R.drawable.videoclick);
        assertBackground(R.id.bt_select_photo_record, R.drawable.photochange);
        assertEquals(View.INVISIBLE, v(R.id.rl_ratation_bg).getVisibility());

        // Recording hides the setting, connect, file-list and mode buttons and shows the
        // still-while-recording button.
        tap(R.id.bt_function);
        assertBackground(R.id.bt_function, R.drawable.videorecording);
        for (int id : new int[]{R.id.bt_setting, R.id.bt_connectdevices, R.id.bt_filelist, R.id.bt_select_photo_record})
            assertEquals(View.INVISIBLE, v(id).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.bt_bmphoto).getVisibility());
        await(() -> "00:02".contentEquals(((TextView) v(R.id.tv_recordtime)).getText()));
        // A still taken while recording adds a second photo.
        tap(R.id.bt_bmphoto);
        await(() -> TestPhone.files("photo").length == 2);

        // The second tap stops recording, leaving one non-empty clip and the controls restored.
        tap(R.id.bt_function);
        assertEquals(1, TestPhone.files("video").length);
        assertTrue(TestPhone.files("video")[0].length() > 0);
        assertEquals(View.INVISIBLE, v(R.id.tv_recordtime).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.bt_bmphoto).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.bt_setting).getVisibility());
        assertBackground(R.id.bt_function, R.drawable.videoclick);

        tap(R.id.bt_select_photo_record);
        assertBackground(R.id.bt_function, R.drawable.photoclick);
        assertEquals(View.VISIBLE, v(R.id.rl_ratation_bg).getVisibility());
    }

    @Test
    public void stopWhileRecordingEndsTheCounterSoTheNextRecordingCountsFromZero() throws Exception {
        TestPhone.grantRuntimePermissions();
        TestPhone.registerEncoder();
        UsbDevice camera = connect();
        tap(R.id.bt_select_photo_record);
        tap(R.id.bt_function);
        await(() -> "00:01".contentEquals(((TextView) v(R.id.tv_recordtime)).getText()));
        // Stopping the screen mid-recording without destroying it must end the counter, so three
        // more idle seconds leave record_time at 0.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, field(type, "record_time").getInt(a));
        assertEquals(View.INVISIBLE, v(R.id.tv_recordtime).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.bt_setting).getVisibility());
        assertBackground(R.id.bt_function, R.drawable.videoclick);

        // The screen is restarted and reconnected by hand before a new recording.
        controller.restart().start().resume();
        tap(R.id.bt_connectdevices);
        TestPhone.answerUsbPermission(camera, true);
        await(() -> handler().isOpened());
        tap(R.id.bt_function);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("one tick a second", "00:03", ((TextView) v(R.id.tv_recordtime)).getText().toString());
        // Stops the second recording before teardown.
        tap(R.id.bt_function);
    }

    // ---- flip / rotate, colour panel, resolution, contact, hide menus, picture-in-picture, clock

    @Test
    public void flipButtonsRotateAndMirrorThePreviewOnlyWithOpenCamera() {
        connect();
        View view = v(R.id.camera_view_L);
        tap(R.id.bt_flip);
        assertEquals(View.VISIBLE, v(R.id.ll_item_fliplist).getVisibility());
        // Each left or right turn adds or removes 90: 90, then 0, then -90.
        tap(R.id.bt_flipr);
        assertEquals(90f, view.getRotation(), 0f);
        tap(R.id.bt_flipl);
        tap(R.id.bt_flipl);
        assertEquals(-90f, view.getRotation(), 0f);
        // bt_flip180 takes -90 to 90, and a second tap takes it back to -90.
        tap(R.id.bt_flip180);
        assertEquals(90f, view.getRotation(), 0f);
        tap(R.id.bt_flip180);
        assertEquals(-90f, view.getRotation(), 0f);
        // Both flip axes give a scale of -1, and a second left-right flip gives 1 again.
        tap(R.id.bt_flipud);
        tap(R.id.bt_fliplr);
        assertEquals(-1f, view.getScaleY(), 0f);
        assertEquals(-1f, view.getScaleX(), 0f);
        tap(R.id.bt_fliplr);
        assertEquals(1f, view.getScaleX(), 0f);
        tap(R.id.bt_flip);
        assertEquals(View.INVISIBLE, v(R.id.ll_item_fliplist).getVisibility());
        tap(R.id.bt_connectdevices);
        await(() -> !handler().isOpened());
        // With the camera closed, the turn has no effect and the rotation stays at -90.
        tap(R.id.bt_flipr);
        assertEquals("no camera, no rotation", -90f, view.getRotation(), 0f);
    }

    @Test
    public void colourBarsWriteTheirCameraValueOnReleaseAndResetRestoresDefaults() throws Exception {
        connect();
        tap(R.id.tv_colorset);
        assertEquals(View.VISIBLE, v(R.id.ll_showcolorset).getVisibility());
        // setKeys gives the camera key for bar i, in the same order as the bars array.
        @SuppressWarnings("unchecked") List<Integer> keys = (List<Integer>) field(type, "setKeys").get(a);
        int[] bars = {R.id.setting_1, R.id.setting_2, R.id.setting_3, R.id.setting_4,
                R.id.setting_5, R.id.setting_6, R.id.setting_7, R.id.setting_8};
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = (SeekBar) v(bars[i]);
            assertEquals("bar shows the camera's value", 50, bar.getProgress());
            // setProgress alone does not write to the camera; the write happens when
            // onStopTrackingTouch is called by hand.
            bar.setProgress(10 + i);
            assertEquals("written on release only", 50, handler().getValue(keys.get(i)));
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            assertEquals("bar " + (i + 1), 10 + i, handler().getValue(keys.get(i)));
        }
        // Reset puts every bar and its camera value back to 50.
        tap(R.id.tv_reset);
        for (int i = 0; i < bars.length; i++) {
            assertEquals(50, ((SeekBar) v(bars[i])).getProgress());
            assertEquals(50, handler().getValue(keys.get(i)));
        }
        // A second tap hides the colour panel with GONE.
        tap(R.id.tv_colorset);
        assertEquals(View.GONE, v(R.id.ll_showcolorset).getVisibility());
    }

    @Test
    public void resolutionPickReopensTheCameraAtThatSize() {
        connect();
        tap(R.id.tv_resolutionset);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.mian_setitem10), shadowOf(dialog).getTitle().toString());
        // The dialog lists sizes in this order, so item 1 is 1280x720.
        assertEquals("[640x480, 1280x720, 320x240]", Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        // The camera reopens at the new size, so a preview frame 1280 wide and 720 high appears.
        await(() -> preview() != null && preview().getWidth() == 1280);
        assertEquals(720, preview().getHeight());
        TestPhone.idle(300);
        assertTrue(handler().isOpened());
        assertEquals(View.GONE, v(R.id.tv_showdefaultconnect).getVisibility());
    }

    @Test
    public void contactHideMenusPictureInPictureAndClock() {
        start();
        TextView clock = (TextView) v(R.id.tv_showTime);
        // The clock shows two digits, a colon and two digits.
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
        // The text is overwritten so the 5 s idle must write the time again.
        clock.setText("--");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("the clock ticks every 5 s", clock.getText().toString().matches("\\d\\d:\\d\\d"));

        tap(R.id.tv_lianxi);
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contact Us", shadowOf(contact).getTitle().toString());
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.camera-vendor.example"), web.getData());

        // Hide menus slides the right panel right and the left panel left; a second tap brings the
        // right one back to 0.
        tap(R.id.tv_clean);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(v(R.id.ll_rightset).getTranslationX() > 0);
        assertTrue(v(R.id.rl_leftset).getTranslationX() < 0);
        tap(R.id.tv_clean);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, v(R.id.ll_rightset).getTranslationX(), 0f);

        assertEquals(View.VISIBLE, v(R.id.tv_hzh).getVisibility());
        tap(R.id.tv_hzh);
        assertTrue(a.isInPictureInPictureMode());
        // The mode-change callback is called by hand; true hides the three panels, and false below
        // shows them again.
        a.onPictureInPictureModeChanged(true, new Configuration());
        for (int id : new int[]{R.id.ll_rightset, R.id.rl_leftset, R.id.rl_showTime})
            assertEquals(View.INVISIBLE, v(id).getVisibility());
        tap(R.id.tv_clean);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("hide menus does nothing in picture-in-picture", 0f, v(R.id.ll_rightset).getTranslationX(), 0f);
        a.onPictureInPictureModeChanged(false, new Configuration());
        for (int id : new int[]{R.id.ll_rightset, R.id.rl_leftset, R.id.rl_showTime})
            assertEquals(View.VISIBLE, v(id).getVisibility());
    }

    // ---- data from the camera (recevieDate) takes a still

    @Test
    public void cameraButtonDataTakesStillUntilCameraCloses() throws Exception {
        connect();
        // Simulates button data from the camera, which the receiver thread turns into a still.
        UVCCamera.pressButton();
        await(() -> a.getString(R.string.main_play_toast5).equals(ShadowToast.getTextOfLatestToast()));
        // Without runtime permissions, only the toast appears and no photo is written.
        assertEquals("no still without storage and audio permission", 0, TestPhone.files("photo").length);

        TestPhone.grantRuntimePermissions();
        UVCCamera.pressButton();
        await(() -> TestPhone.files("photo").length == 1);
        assertTrue(TestPhone.files("photo")[0].getName().endsWith(".png"));
        await(() -> a.getString(R.string.main_play_toast6).equals(ShadowToast.getTextOfLatestToast()));

        // The receiver thread stays alive while the camera is open, and closing the camera ends
        // it.
        Thread receiver = (Thread) field(type, "alwaysRecivrThread").get(a);
        assertTrue(receiver.isAlive());
        tap(R.id.bt_connectdevices);
        await(() -> !receiver.isAlive());
    }

    // ---- file list, settings and its result, back twice

    @Test
    public void fileListSettingsResultAndBackTwice() {
        start();
        ShadowActivity shadow = shadowOf(a);
        tap(R.id.bt_filelist);
        // Without storage permission, the file list shows a toast and starts nothing.
        assertEquals(a.getString(R.string.main_play_toastpremisssd), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadow.getNextStartedActivity());
        TestPhone.grantRuntimePermissions();
        tap(R.id.bt_filelist);
        assertEquals(FileListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        View view = v(R.id.camera_view_L), root = v(R.id.rootview);
        await(() -> view.getHeight() > 0);
        // Video mode 0 keeps the preview shorter than the root view.
        assertTrue("video mode 0 keeps 4:3", view.getHeight() < root.getHeight());
        tap(R.id.bt_setting);
        ShadowActivity.IntentForResult help = shadow.getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), help.intent.getComponent().getClassName());
        assertEquals(1, help.requestCode);
        // The result is cancelled, yet its videomodle extra of 1 still makes the preview fill the
        // root height.
        shadow.receiveResult(help.intent, Activity.RESULT_CANCELED, new Intent().putExtra("videomodle", 1));
        await(() -> view.getHeight() == root.getHeight());

        // The first back press shows the exit toast. A press 2.1 s later counts as a first press
        // again, and an immediate press after that finishes the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.main_play_toast7exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse("a press after 2 s starts again", a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    // ---- helpers

    private void start() {
        // setup runs create, start and resume on the class under test.
        controller = Robolectric.buildActivity(type).setup();
        a = controller.get();
    }

    /** A camera plugged in, the screen started, Connect tapped and the permission granted: previewing. */
    private UsbDevice connect() {
        UsbDevice camera = TestPhone.plugCamera(false);
        start();
        tap(R.id.bt_connectdevices);
        TestPhone.answerUsbPermission(camera, true);
        await(() -> preview() != null);
        return camera;
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private void tap(int id) {
        // performClick returns true only when a click listener handled the click, so a view
        // without one fails here.
        assertTrue(v(id).performClick());
    }

    private static void await(BooleanSupplier done) {
        // TestPhone.waitFor polls the condition for up to 5000 ms, and the assert fails the test
        // if it never holds.
        assertTrue(TestPhone.waitFor(5000, done));
    }

    /** The newest camera frame shown in the preview, null while none. */
    private Bitmap preview() {
        return ((UVCCameraTextureView) v(R.id.camera_view_L)).getBitmap();
    }

    private UVCCameraHandler handler() {
        try {
            // mHandlerL is the screen's private camera handler, read by reflection.
            return (UVCCameraHandler) field(type, "mHandlerL").get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Only fields declared on the given class itself are found, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void assertBackground(int id, int drawable) {
        assertNotNull(v(id).getBackground());
        // Constant states are compared because each load of a resource gives a new Drawable, while
        // loads of one resource share its state.
        assertEquals(a.getDrawable(drawable).getConstantState(), v(id).getBackground().getConstantState());
    }

    private static Bitmap decode(File png) {
        try {
            // The whole file is read at once. An unreadable file, or bytes that do not decode,
            // give null, so await can retry.
            byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static boolean hasYellow(Bitmap b) {
        // Scans the bottom tenth of the image in its left half; a 100-pixel-high still is scanned
        // in rows 90 to 99. A pixel counts as yellow when red and green are above 200 and blue is
        // below 80.
        for (int y = b.getHeight() * 9 / 10; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth() / 2; x++) {
                int c = b.getPixel(x, y);
                if (((c >> 16) & 0xff) > 200 && ((c >> 8) & 0xff) > 200 && (c & 0xff) < 80) return true;
            }
        return false;
    }
}
