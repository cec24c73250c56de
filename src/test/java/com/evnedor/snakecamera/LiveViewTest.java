/*
 * Drives LiveViewActivity under Robolectric with native graphics, plugging and unplugging a USB
 * camera through TestPhone and checking views, toasts, dialogs, started intents, saved files and
 * camera handler values. Tests that need the activity call start, which builds it through
 * controller, keeps it in a and, when plugged, waits until mHandlerL is opened and rl_disconnectui
 * is GONE. The after-test hook close tears down whichever controller is current. The click and
 * press helpers idle the main looper after each tap, so posted UI work has landed before the
 * asserts read it. start copies showFrameRate into the activity, so a test that changes the flag
 * must do so before calling start again.
 */
package com.evnedor.snakecamera;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnedor.snakecamera.Utils.Entity;
import com.evnedor.snakecamera.Utils.SharedPreferencesUtils;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** LiveViewActivity's buttons from its start, on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    /**
     * Handler keys for the colour panel, in the same order as BARS, so KEYS[i] is the value that
     * the seek bar BARS[i] writes. The colour test relies on this pairing.
     */
    private static final int[] KEYS = {0x80000001, 0x80000002, 0x80000004, 0x80000008, 0x80000010, 0x80000020, 0x80000100, 0x80000200};
    /**
     * The eight colour seek bars. Index i is set to 60 + i, so each bar writes a distinct value
     * (60 to 67) and a mix-up between two keys shows up as a wrong number.
     */
    private static final int[] BARS = {R.id.setting_1, R.id.setting_2, R.id.setting_3, R.id.setting_4, R.id.setting_5, R.id.setting_6, R.id.setting_7, R.id.setting_8};
    /**
     * Replaced by each call to start. close destroys only the latest controller, so a test that
     * starts twice must tear down the first one itself.
     */
    private ActivityController<LiveViewActivity> controller;
    private LiveViewActivity a;
    /**
     * Only set when start or a test plugs a device. Tests unplug this handle, so it must be
     * updated after every replug.
     */
    private UsbDevice camera;

    /**
     * Runs before every test, so the runtime permissions and the encoder are in place before any
     * activity is built.
     */
    @Before
    public void phone() {
        TestPhone.grantRuntimePermissions();
        TestPhone.registerEncoder();
    }

    @After
    public void close() {
        // Null when a test never calls start, as in secToTimeFormats, which builds an activity
        // without a controller field.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * With plugged false the camera is neither attached nor awaited, so the activity starts in its
     * disconnected layout.
     */
    private void start(boolean plugged) {
        if (plugged) camera = TestPhone.plugCamera(true);
        controller = Robolectric.buildActivity(LiveViewActivity.class);
        a = controller.get();
        // Set before setup, because setup runs the create and resume steps that read the flag.
        a.setShowFrameRate(showFrameRate);
        controller.setup();
        // Waits until both the handler reports opened and the disconnect overlay is GONE. An
        // opened camera with the overlay still up would fail the start.
        if (plugged) assertTrue(TestPhone.waitFor(3000, () -> open() && shown(R.id.rl_disconnectui) == GONE));
    }

    private boolean showFrameRate;

    /**
     * False both before any handler exists and after a handler has closed, so it also serves as
     * the disconnect check.
     */
    private boolean open() {
        return a.mHandlerL != null && a.mHandlerL.isOpened();
    }

    /**
     * The width picks the resolution in use: 640 for the default size, 1280 after choosing
     * "1280x720". A null bitmap means no frame has been drawn yet.
     */
    private boolean frame(int width) {
        Bitmap b = ((TextureView) a.findViewById(R.id.camera_view_L)).getBitmap();
        return b != null && b.getWidth() == width;
    }

    /**
     * Idling the main looper runs the handlers posted by the click before the caller asserts.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a dialog button such as DialogInterface.BUTTON_POSITIVE, then drains the looper so
     * any activity started by the button is recorded.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private View view(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Lists the saved stills. The tests compare its length before and after an action to count how
     * many photos one action saved.
     */
    private static File[] photos() {
        return TestPhone.files("photo");
    }

    // start and connect
    @Test
    public void connectPicksTheCameraInTheDialogAndAsksPermission() {
        // Plugged without auto-connect, then started unplugged, so the activity only learns of the
        // device through the connect dialog.
        UsbDevice device = TestPhone.plugCamera(false);
        start(false);
        TestPhone.answerUsbPermission(device, false); // the request on attach is refused
        TestPhone.idle(100);
        // After the refusal the camera stays closed, so the later open can only come from the
        // dialog path.
        assertFalse(open());
        click(R.id.btn_connect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog holds exactly one entry, the attached device.
        assertArrayEquals(new CharSequence[]{"Endoscope"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        // The grant comes after the item click, so the open that follows must be triggered by the
        // second permission request.
        TestPhone.answerUsbPermission(device, true);
        assertTrue(TestPhone.waitFor(3000, () -> open() && shown(R.id.rl_disconnectui) == GONE));
        assertEquals(GONE, shown(R.id.btn_connect));
    }

    @Test
    public void attachConnectsByItselfAndDetachAsksForARatingOnce() {
        start(false);
        camera = TestPhone.plugCamera(true);
        assertTrue(TestPhone.waitFor(3000, () -> open() && shown(R.id.rl_disconnectui) == GONE));
        TestPhone.unplug(camera);
        // Detach must bring back the overlay and close the handler, and it raises both a toast and
        // the rating dialog.
        assertTrue(TestPhone.waitFor(3000, () -> shown(R.id.rl_disconnectui) == VISIBLE));
        assertFalse(open());
        assertEquals("Camera disconnected", ShadowToast.getTextOfLatestToast());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // The positive button starts the store intent and stores TO_APPSCORE as false, read back
        // with true as the default so an unwritten key would fail.
        press(rate, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Uri.parse("market://details?id=com.evnedor.snakecamera"), store.getData());
        assertEquals(false, SharedPreferencesUtils.get(a, Entity.TO_APPSCORE, true));
        camera = TestPhone.plugCamera(true);
        assertTrue(TestPhone.waitFor(3000, this::open));
        TestPhone.unplug(camera);
        assertTrue(TestPhone.waitFor(3000, () -> shown(R.id.rl_disconnectui) == VISIBLE));
        // After the second detach the latest dialog is still the first one, which proves no new
        // rating dialog was raised once TO_APPSCORE is false.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    // snap
    @Test
    public void snapSavesAStampedStillAndShowsItForComparison() throws Exception {
        // Written to the app preferences before start, so the activity reads this setting when it
        // is created. The value is used as it stands.
        SharedPreferencesUtils.put(TestPhone.app(), Entity.NPPHOTO_MODLE, "0100200000");
        start(true);
        // Waits for a 640-wide frame so the snap has a real preview to copy.
        assertTrue(TestPhone.waitFor(3000, () -> frame(640)));
        click(R.id.btn_snap);
        assertTrue(TestPhone.waitFor(5000, () -> "Photo saved".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, photos().length);
        assertTrue(photos()[0].getName().endsWith(".png"));
        byte[] png = java.nio.file.Files.readAllBytes(photos()[0].toPath());
        Bitmap still = BitmapFactory.decodeByteArray(png, 0, png.length);
        boolean yellow = false;
        // Scans the bottom quarter and the left half of the still for a yellow pixel. For a
        // 640x480 still that is rows 360 to 479 and columns 0 to 319, and the loops stop at the
        // first hit.
        for (int y = still.getHeight() * 3 / 4; y < still.getHeight() && !yellow; y++)
            for (int x = 0; x < still.getWidth() / 2 && !yellow; x++) {
                int c = still.getPixel(x, y);
                // Unpacks the ARGB int into red (bits 16 to 23), green (bits 8 to 15) and blue
                // (bits 0 to 7). Red and green above 200 with blue below 100 counts as yellow, for
                // example 0xFFF0E020.
                yellow = (c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) > 200 && (c & 0xff) < 100;
            }
        assertTrue("date stamp", yellow);
        ImageView compared = a.findViewById(R.id.show_compared_photo);
        // The snap also puts the still into show_compared_photo, at the preview's 640 width.
        assertEquals(640, ((BitmapDrawable) compared.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void cameraButtonSavesOneStillPer300ms() throws Exception {
        start(true);
        assertTrue(TestPhone.waitFor(3000, () -> frame(640)));
        // Two presses in a row fall within the 300 ms window, so only the first is expected to
        // save.
        UVCCamera.pressButton();
        UVCCamera.pressButton();
        assertTrue(TestPhone.waitFor(5000, () -> ShadowToast.shownToastCount() >= 1));
        Thread.sleep(400); // the button's time rule runs on the wall clock
        assertEquals(1, photos().length);
        UVCCamera.pressButton();
        // The third press comes after the 400 ms sleep, past the window, so it saves a second
        // still.
        assertTrue(TestPhone.waitFor(5000, () -> ShadowToast.shownToastCount() == 2));
        assertEquals(2, photos().length);
    }

    // record
    @Test
    public void recordCountsSecondsAndWritesAVideo() {
        start(true);
        click(R.id.btn_record);
        // The counter ticks once per second: the first tick shows "00:01", and the record menu
        // replaces the flip button while resolution is disabled.
        assertTrue(TestPhone.waitFor(3000, () -> "00:01".equals(text(R.id.tv_recordtime))));
        assertEquals(VISIBLE, shown(R.id.rl_record_list));
        assertEquals(GONE, shown(R.id.btn_flip));
        assertFalse(view(R.id.tv_resolutionset).isEnabled());
        assertTrue(TestPhone.waitFor(5000, () -> "00:02".equals(text(R.id.tv_recordtime))));
        // A snap taken while recording saves a still separately from the video file.
        click(R.id.btn_record_snap);
        assertTrue(TestPhone.waitFor(5000, () -> "Photo saved".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, photos().length);
        // Stopping restores the layout and leaves exactly one non-empty video file.
        click(R.id.btn_stoprecord);
        assertEquals(INVISIBLE, shown(R.id.tv_recordtime));
        assertEquals(VISIBLE, shown(R.id.btn_flip));
        assertTrue(view(R.id.tv_resolutionset).isEnabled());
        File[] videos = TestPhone.files("video");
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void unplugWhileRecordingBringsBackTheNotRecordingLayout() {
        start(true);
        click(R.id.btn_record);
        assertTrue(TestPhone.waitFor(3000, () -> "00:01".equals(text(R.id.tv_recordtime))));
        // While recording the right-hand menu is slid off-screen, shown by a positive
        // translationX.
        assertTrue(view(R.id.ll_rightlist).getTranslationX() > 0);
        TestPhone.unplug(camera);
        assertTrue(TestPhone.waitFor(3000, () -> shown(R.id.rl_disconnectui) == VISIBLE));
        // The idle lasts longer than one tick, so a counter that was still running would have
        // moved the text past "00:01".
        TestPhone.idle(1500);
        assertEquals("00:01", text(R.id.tv_recordtime));
        // The private counter record_time is read by reflection: the detach clears it to 0 even
        // though the label keeps its last text.
        assertEquals(0, (int) ReflectionHelpers.getField(a, "record_time"));
        assertEquals(INVISIBLE, shown(R.id.tv_recordtime));
        assertEquals(INVISIBLE, shown(R.id.rl_record_list));
        assertEquals(0f, view(R.id.ll_rightlist).getTranslationX(), 0);
        for (int id : new int[]{R.id.tv_resolutionset, R.id.tv_clean, R.id.tv_duibi}) assertTrue(view(id).isEnabled());
    }

    @Test
    public void secToTimeFormats() {
        // Only built, never created, because secToTime is checked on its own.
        LiveViewActivity activity = Robolectric.buildActivity(LiveViewActivity.class).get();
        assertEquals("00:00", activity.secToTime(0));
        // 75 seconds gives 1 minute and 15 seconds, so "01:15". Hours only appear once the value
        // reaches 3600, as "01:00:00".
        assertEquals("01:15", activity.secToTime(75));
        assertEquals("59:59", activity.secToTime(3599));
        assertEquals("01:00:00", activity.secToTime(3600));
        assertEquals("01:02:05", activity.secToTime(3725));
        // 360000 seconds would be 100 hours, but the expected text is "99:59:59", the largest
        // value the format shows.
        assertEquals("99:59:59", activity.secToTime(360000));
    }

    // flip and rotate
    @Test
    public void flipButtonsTurnAndMirrorThePreview() {
        start(true);
        View preview = view(R.id.camera_view_L);
        click(R.id.btn_flip);
        assertEquals(VISIBLE, shown(R.id.ll_item_fliplist));
        click(R.id.bt_flipr);
        // Rotation adds up across presses: bt_flipr gives 90, bt_flip180 gives 90 + 180 = 270, a
        // second bt_flip180 brings it back to 90, and bt_flipl subtracts 90 to reach 0.
        assertEquals(90f, preview.getRotation(), 0);
        click(R.id.bt_flip180);
        assertEquals(270f, preview.getRotation(), 0);
        click(R.id.bt_flip180);
        click(R.id.bt_flipl);
        assertEquals(0f, preview.getRotation(), 0);
        click(R.id.bt_fliplr);
        // Mirroring at 0 degrees flips the X scale, and the up-down button flips Y. A second
        // btn_flip click hides the list as INVISIBLE.
        assertEquals(-1f, preview.getScaleX(), 0);
        click(R.id.bt_flipud);
        assertEquals(-1f, preview.getScaleY(), 0);
        click(R.id.btn_flip);
        assertEquals(INVISIBLE, shown(R.id.ll_item_fliplist));
    }

    @Test
    public void mirrorSwapsAxesWhenTheViewIsSideways() {
        start(true);
        View preview = view(R.id.camera_view_L);
        click(R.id.bt_flipr); // 90
        click(R.id.bt_fliplr);
        // At 90 degrees the left-right mirror acts on scaleY instead of scaleX, because the view
        // is on its side.
        assertEquals(-1f, preview.getScaleY(), 0);
        assertEquals(1f, preview.getScaleX(), 0);
        click(R.id.bt_fliplr);
        // The second fliplr undoes the first, and two flipl presses take 90 down to -90.
        click(R.id.bt_flipl);
        click(R.id.bt_flipl); // -90
        click(R.id.bt_flipud);
        // At -90 the up-down mirror lands on scaleX, the reverse of its 0-degree axis.
        assertEquals(-1f, preview.getScaleX(), 0);
        assertEquals(1f, preview.getScaleY(), 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void pictureInPictureResetsTheViewAndHidesTheMenus() {
        start(true);
        View preview = view(R.id.camera_view_L);
        click(R.id.bt_flipr);
        click(R.id.bt_fliplr);
        assertEquals(VISIBLE, shown(R.id.tv_hzh));
        // tv_hzh puts rotation back to 0 and scale back to 1.
        click(R.id.tv_hzh);
        assertEquals(0f, preview.getRotation(), 0);
        assertEquals(1f, preview.getScaleY(), 0);
        // Entering picture-in-picture hides ll_leftlist, and leaving it shows the menu again.
        a.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(INVISIBLE, shown(R.id.ll_leftlist));
        a.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(VISIBLE, shown(R.id.ll_leftlist));
    }

    // colour panel
    @Test
    public void colourBarsWriteTheCameraValuesAndResetRestoresTheDefaultsReadOnce() {
        start(true);
        click(R.id.tv_colorset);
        assertEquals(VISIBLE, shown(R.id.ll_showcolorset));
        assertEquals(VISIBLE, shown(R.id.bg_colorset));
        for (int i = 0; i < BARS.length; i++) {
            SeekBar bar = a.findViewById(BARS[i]);
            // The stop-tracking callback is called by hand because setProgress alone does not
            // drive a touch, and the handler value is asserted right after that callback.
            SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
            finger.onStartTrackingTouch(bar);
            bar.setProgress(60 + i);
            finger.onStopTrackingTouch(bar);
            assertEquals("bar " + (i + 1), 60 + i, a.mHandlerL.getValue(KEYS[i]));
        }
        click(R.id.tv_closecolor);
        assertEquals(GONE, shown(R.id.ll_showcolorset));
        click(R.id.tv_colorset); // reopened: the defaults are not read again
        click(R.id.tv_reset);
        // Reset writes 50 to every one of the eight keys.
        for (int i = 0; i < KEYS.length; i++) assertEquals("key " + i, 50, a.mHandlerL.getValue(KEYS[i]));
        // A tap on the bg_colorset backdrop closes the panel the same way tv_closecolor does.
        click(R.id.bg_colorset);
        assertEquals(GONE, shown(R.id.ll_showcolorset));
        click(R.id.tv_colorset);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(GONE, shown(R.id.ll_showcolorset));
        // While the panel is open, back closes the panel and the activity keeps running.
        assertFalse(a.isFinishing());
    }

    // resolution
    @Test
    public void resolutionPickReconnectsAtThatSizeAndDetachResetsTheChoice() {
        start(true);
        click(R.id.tv_resolutionset);
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers three sizes, and item 1 is "1280x720".
        assertArrayEquals(new CharSequence[]{"640x480", "1280x720", "320x240"}, shadowOf(sizes).getItems());
        UVCCameraHandler old = a.mHandlerL;
        shadowOf(sizes).clickOnItem(1);
        // Choosing a size replaces mHandlerL, so the wait compares against the old handler before
        // checking open and overlay.
        assertTrue(TestPhone.waitFor(3000, () -> a.mHandlerL != old && open() && shown(R.id.rl_disconnectui) == GONE));
        assertTrue(TestPhone.waitFor(3000, () -> frame(1280)));
        click(R.id.tv_resolutionset);
        // The dialog marks the size in use as checked.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        TestPhone.unplug(camera);
        assertTrue(TestPhone.waitFor(3000, () -> shown(R.id.rl_disconnectui) == VISIBLE));
        camera = TestPhone.plugCamera(true);
        assertTrue(TestPhone.waitFor(3000, this::open));
        click(R.id.tv_resolutionset);
        // After detach and reattach, the checked item is back to 0, the "640x480" entry.
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    // contact us, hide menus, compare, picture-in-picture, frame rate
    @Test
    public void contactUsOpensTheWebsiteOrCancels() {
        start(false);
        click(R.id.tv_lianxi);
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the dialog without starting any activity.
        press(contact, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(contact.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        click(R.id.tv_lianxi);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The positive button starts an ACTION_VIEW intent for the vendor website.
        assertEquals(Uri.parse("http://www.camera-vendor.example"), web.getData());
    }

    @Test
    public void hideSlidesTheMenusAndCompareTogglesTheStill() {
        start(true);
        assertTrue(TestPhone.waitFor(3000, () -> frame(640)));
        View right = view(R.id.ll_rightlist);
        click(R.id.tv_clean);
        // tv_clean slides the right menu out by its own width plus 50 px and hides btn_flip. A
        // second click brings translationX back to 0.
        assertTrue(TestPhone.waitFor(2000, () -> right.getTranslationX() == right.getWidth() + 50));
        assertEquals(GONE, shown(R.id.btn_flip));
        click(R.id.tv_clean);
        assertTrue(TestPhone.waitFor(2000, () -> right.getTranslationX() == 0));
        assertEquals(VISIBLE, shown(R.id.btn_flip));
        click(R.id.tv_duibi);
        // tv_duibi shows a still at the 640 preview width, and a second tap hides it again as
        // GONE.
        assertEquals(VISIBLE, shown(R.id.show_compared_photo));
        ImageView compared = a.findViewById(R.id.show_compared_photo);
        assertEquals(640, ((BitmapDrawable) compared.getDrawable()).getBitmap().getWidth());
        click(R.id.tv_duibi);
        assertEquals(GONE, shown(R.id.show_compared_photo));
    }

    @Test
    public void clockTicksUnlessTheFrameRateIsShown() {
        start(false);
        // Without the frame rate the label holds a 12-hour clock time, with the hour from 01 to 12
        // and the minutes from 00 to 59.
        assertTrue(TestPhone.waitFor(3000, () -> text(R.id.tv_showTime).matches("(0[1-9]|1[0-2]):[0-5]\\d")));
        // Torn down here because start is about to replace controller, and close would only
        // destroy the new one.
        controller.pause().stop().destroy();
        showFrameRate = true;
        start(true);
        assertTrue(TestPhone.waitFor(3000, () -> text(R.id.tv_showTime).matches("\\d+fps")));
        // The label is checked again after more than a second, so a clock tick that overwrote the
        // frame rate would fail the endsWith check.
        TestPhone.idle(1200);
        assertTrue(text(R.id.tv_showTime).endsWith("fps"));
    }

    // file list, settings, back
    @Test
    public void filesOpenTheFileList() {
        start(true);
        click(R.id.btn_filelist);
        assertEquals(FileListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening the file list also finishes this activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsResultChangesTheAspectRatio() {
        start(true);
        View preview = view(R.id.camera_view_L);
        View parent = (View) preview.getParent();
        // The default aspect ratio leaves the preview shorter than its parent.
        assertTrue(TestPhone.waitFor(3000, () -> preview.getHeight() > 0 && preview.getHeight() < parent.getHeight()));
        click(R.id.bt_flipr);
        click(R.id.btn_setting);
        Intent help = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // A result carrying videomodle 1 makes the preview fill its parent's height and resets the
        // earlier 90-degree rotation to 0.
        shadowOf(a).receiveResult(help, 0, new Intent().putExtra("videomodle", 1));
        assertTrue(TestPhone.waitFor(3000, () -> preview.getHeight() == parent.getHeight()));
        assertEquals(0f, preview.getRotation(), 0);
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() {
        start(false);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window, so the next press counts again as a first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(a.isFinishing());
        // The third press comes within the window after the second, so the activity finishes.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }
}
