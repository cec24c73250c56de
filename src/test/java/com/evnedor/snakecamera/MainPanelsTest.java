/*
 * Drives MainActivity under Robolectric through its settings panel, camera display sliders,
 * gallery list and slide views, website dialog and side bar, and checks what is visible, which
 * settings are stored and which files remain. reset clears the statics that outlive an activity
 * instance by reflection. It also routes AsyncTask work into a paused executor, so each test
 * decides when the gallery's background load runs, either through start(true) or through
 * loadGallery. Test files are written under TestPhone's DCIM folders with chosen modification
 * times, so list order can be checked newest first. Helpers synthesize touches at a chosen x, turn
 * ids into views and read list rows by their image_name text.
 */
package com.evnedor.snakecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.gallery.GalleryActivity;
import com.evnedor.snakecamera.gallery.LocalVariable;
import com.evnedor.snakecamera.setting.CamParameter;
import com.evnedor.snakecamera.ui.MainActivity;
import com.evnedor.snakecamera.ui.SettingActivity;
import com.evnedor.snakecamera.usb.CameraSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** ui.MainActivity's settings panel, display sliders, gallery, website dialog and side bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPanelsTest {
    /**
     * Kept so tearDown and the restart steps can drive the lifecycle; it stays null in tests that
     * never start the screen, such as the thumbnail test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Holds every AsyncTask queued during a test until runAll; a new one is made for each test.
     */
    private PausedExecutorService galleryLoader;

    @Before
    public void reset() throws Exception {
        // These statics outlive any one activity, so they are cleared before each test to keep a
        // camera or dialog from one test out of the next.
        MainActivity.usbCam = null;
        MainActivity.dialog = null;
        field(MainActivity.class, "rBarHidden", false);
        // Each gallery flag is written as Boolean false, so no loading, request, opened or lock
        // state carries over.
        for (String flag : new String[]{"ready", "request", "imgIsOpened", "lock"}) field(GalleryActivity.class, flag, false);
        // Passing null reads the list, and it is cleared in place. Each GallerySet therefore
        // starts empty, which the test that starts the screen twice depends on.
        for (LocalVariable.GallerySet s : LocalVariable.GallerySet.values()) ((List<?>) field(s, "itemList", null)).clear();
        LocalVariable.curGallerySet = LocalVariable.GallerySet.IMAGE;
        ((List<?>) field(SettingActivity.class, "viewList", null)).clear();
        galleryLoader = new PausedExecutorService();
        // From here on, AsyncTask execution lands on galleryLoader instead of running by itself;
        // tearDown passes null to undo this.
        ShadowPausedAsyncTask.overrideExecutor(galleryLoader);
        TestPhone.externalStorageHoldsDcim();
    }

    @After
    public void tearDown() {
        // The screen is taken down before the camera object is killed, in the same pause, stop,
        // destroy order as leaving the screen.
        if (controller != null) controller.pause().stop().destroy();
        if (MainActivity.usbCam != null) MainActivity.usbCam.kill();
        MainActivity.usbCam = null;
        // Null puts back the default AsyncTask executor for the next test class.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    // ---- helpers ----

    /** A hidden static (owner a Class) or field of owner; value null reads it, else writes it. */
    private static Object field(Object owner, String name, Object value) {
        try {
            // A Class owner means a static field of that class; any other owner means an instance
            // field of its runtime class. getDeclaredField finds only fields declared on that
            // exact class, not inherited ones.
            boolean isStatic = owner instanceof Class;
            Field f = (isStatic ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            // Null cannot be written, so null always means a read. After a write, the new value is
            // read back: field(MainActivity.class, "rBarHidden", false) stores false and returns
            // false.
            if (value != null) f.set(isStatic ? null : owner, value);
            return f.get(isStatic ? null : owner);
        } catch (ReflectiveOperationException e) {
            // The reflective checked exception is wrapped so callers and lambdas need not declare
            // it.
            throw new RuntimeException(e);
        }
    }

    /** Starts the launcher; loaded says whether the gallery's background load has run. */
    private void start(boolean loaded) {
        // setup runs create, start and resume. The gallery load the screen queues then waits on
        // the paused executor until loadGallery runs it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if (loaded) loadGallery();
    }

    private void loadGallery() {
        // runAll runs the queued background work on the test thread; the idle that follows lets
        // the results posted to the main thread be handled.
        galleryLoader.runAll();
        TestPhone.idle(100);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and y is the vertical middle of the view, so only
        // x decides where the touch lands.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0);
        // dispatchTouchEvent goes through the view's touch listeners and onTouchEvent, which
        // performClick skips.
        v.dispatchTouchEvent(e);
        // The obtained event is returned to the framework pool once it has been dispatched.
        e.recycle();
    }

    private static int color(View v) {
        // Throws ClassCastException if the background is anything other than a plain
        // ColorDrawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** A file of the given bytes, or (size -1) a 40x30 PNG, or (size -2) a 30x30 PNG, made at time. */
    private static File file(String sub, String name, int size, long time) throws Exception {
        File f = new File(TestPhone.dcim(sub), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Zero bytes make an empty file, such as empty.png; ten bytes make a file that is not
            // an image, such as notes.txt.
            if (size >= 0) out.write(new byte[size]);
            else Bitmap.createBitmap(size == -1 ? 40 : 30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modification time is what the gallery sorts by, newest first.
        f.setLastModified(time);
        return f;
    }

    private static File photo(String name) {
        return new File(TestPhone.dcim("photo"), name);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Names shown by a gallery list, top to bottom. */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // getChildCount counts only the rows laid out as children, so this returns the attached
        // rows rather than the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.image_name)).getText().toString());
        return names;
    }

    private View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.image_name)).getText().toString()))
                return list.getChildAt(i);
        // The failure message lists the names that are visible so a mismatch is easy to read.
        throw new AssertionError(name + " not in " + rows(list));
    }

    /** A finger on a gallery row: a tap, or a hold of more than a second. */
    private void press(View row, boolean hold) {
        touch(row, MotionEvent.ACTION_DOWN, 5);
        // Select mode is recorded before the hold, because a hold is expected to flip it either
        // way and waitFor watches for that change.
        boolean selectMode = shown(view(R.id.btn_delete));
        if (hold) assertTrue(TestPhone.waitFor(3000, () -> shown(view(R.id.btn_delete)) != selectMode));
        touch(row, MotionEvent.ACTION_UP, 5);
        // The idle after the finger lifts lets the tap's handling finish before the caller
        // asserts.
        TestPhone.idle(300);
    }

    // ---- settings panel ----

    @Test
    public void settingsPanel_displayModeWatermarkInfoAndExit() {
        start(true);
        view(R.id.btn_setting).performClick();
        View panel = view(R.id.layout_setting), menu = view(R.id.setting_menu);
        assertTrue(shown(panel) && shown(menu));

        // The sub-page opens on the press itself, as the assert right after the down event shows,
        // so no up event or click is sent.
        touch(panel.findViewById(R.id.btn_displaymode), MotionEvent.ACTION_DOWN, 5);
        assertTrue(shown(view(R.id.template_dsp_mode)) && !shown(menu));
        int blue = activity.getColor(R.color.blue), gray = activity.getColor(R.color.gray);
        // Blue marks the current display mode, and fullscreen is the starting choice.
        assertEquals(blue, color(view(R.id.btn_fullscreen)));
        view(R.id.btn_window).performClick();
        assertFalse(CameraSetting.fullscreen);
        assertEquals(blue, color(view(R.id.btn_window)));
        assertEquals(gray, color(view(R.id.btn_fullscreen)));

        // Exit from a sub-page goes back to the menu and leaves the panel open.
        view(R.id.btn_exit).performClick();
        assertTrue(shown(menu) && shown(panel));
        touch(panel.findViewById(R.id.btn_watermark), MotionEvent.ACTION_DOWN, 5);
        assertTrue(shown(view(R.id.template_watermark)));
        Switch sw = view(R.id.sw_watermark);
        assertFalse(sw.isChecked());
        view(R.id.btn_sw_watermark).performClick();
        // One click on the row button changes both the switch and the global watermark flag.
        assertTrue(sw.isChecked() && GlobalVariable.addWatermark);

        touch(panel.findViewById(R.id.btn_info), MotionEvent.ACTION_DOWN, 5);
        String info = ((TextView) view(R.id.txt_content)).getText().toString();
        assertTrue(info, info.contains("Model:" + Build.MODEL) && info.contains("Brand:" + Build.BRAND)
                && info.contains("Android:" + Build.VERSION.RELEASE));

        // The first exit leaves the info page; the second closes the panel.
        view(R.id.btn_exit).performClick();
        view(R.id.btn_exit).performClick();
        assertFalse(shown(panel));

        // the choices survive a restart
        controller.pause().stop().destroy();
        // The statics are set opposite to the saved choices, so the asserts after the next start
        // pass only if the screen loads the stored values.
        CameraSetting.fullscreen = true;
        GlobalVariable.addWatermark = false;
        start(true);
        assertFalse(CameraSetting.fullscreen);
        assertTrue(GlobalVariable.addWatermark);
        view(R.id.btn_setting).performClick();
        touch(view(R.id.btn_displaymode), MotionEvent.ACTION_DOWN, 5);
        assertEquals(blue, color(view(R.id.btn_window)));
    }

    // ---- display sliders ----

    private int cameraValue(CamParameter p) throws Exception {
        // Reads usbCam's private camera object and calls its getValue with the parameter's flag
        // reflectively, giving the value the camera holds.
        Object uvc = field(MainActivity.usbCam, "camera", null);
        return (int) uvc.getClass().getMethod("getValue", int.class).invoke(uvc, p.flag);
    }

    @Test
    public void displaySliders_dragSetsCameraAndSaves_resetRestores() throws Exception {
        TestPhone.grantRuntimePermissions();
        TestPhone.plugCamera(true);
        start(true);
        // The permission result is delivered by hand with request code 1 and empty arrays, which
        // starts the camera opening.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Waits until usbCam holds a camera object, because cameraValue below reads it.
        assertTrue(TestPhone.waitFor(3000, () -> field(MainActivity.usbCam, "camera", null) != null));
        view(R.id.btn_dsp_setting).performClick();
        TestPhone.idle(100);
        View panel = view(R.id.layout_displaysetting);
        assertTrue(shown(panel) && shown(view(R.id.dsp_set_cancel)));
        RecyclerView list = view(R.id.list_setting);
        // The list has one row per CamParameter, in enum order, with each title matching.
        assertEquals(CamParameter.values().length, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(activity.getString(CamParameter.values()[i].title),
                    ((TextView) list.getChildAt(i).findViewById(R.id.text_view_item_name)).getText().toString());

        // Row 1 is the contrast bar, checked through CamParameter.CONTRAST below; it starts at 70.
        SeekBar bar = list.getChildAt(1).findViewById(R.id.image_view_item_seekBar);
        assertEquals(70, bar.getProgress());
        // The drag goes from the middle to a fifth of the width, so progress follows the finger
        // well below the starting 70.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 5f);
        int dragged = bar.getProgress();
        assertTrue(String.valueOf(dragged), dragged < 40);
        // While the finger is still down, the camera already has the dragged value but the stored
        // parameter keeps 70; only the release below saves it.
        assertEquals(dragged, cameraValue(CamParameter.CONTRAST));
        assertEquals(70, CamParameter.CONTRAST.getValue());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 5f);
        assertEquals(dragged, CamParameter.CONTRAST.getValue());

        view(R.id.txt_reset).performClick();
        TestPhone.idle(100);
        // After reset, each parameter is back to its defaultVal on the camera.
        for (CamParameter p : CamParameter.values()) assertEquals(p.key, p.defaultVal, cameraValue(p)); // rows rebound in other holders
        TextureView texture = view(R.id.textureView); // reset stores window mode, which the preview takes at once
        assertEquals(CameraSetting.getMatrix(texture.getWidth(), texture.getHeight()), texture.getTransform(null));
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(CamParameter.values()[i].defaultVal, ((SeekBar) list.getChildAt(i).findViewById(R.id.image_view_item_seekBar)).getProgress());

        // Both return and cancel close the panel, so each is checked after reopening it.
        view(R.id.txt_return).performClick();
        assertFalse(shown(view(R.id.dsp_set_cancel)));
        view(R.id.btn_dsp_setting).performClick();
        TestPhone.idle(100);
        view(R.id.dsp_set_cancel).performClick();
        assertFalse(shown(view(R.id.dsp_set_cancel)));
    }

    // ---- gallery ----

    private static final long T = 1_600_000_000_000L;

    private void twoPhotos() throws Exception {
        // a.png is older than c.png, so c.png lists first.
        file("photo", "a.png", -1, T);
        file("photo", "c.png", -1, T + 1000_000);
    }

    private void openGallery(boolean videos) {
        view(R.id.btn_gallery).performClick();
        if (videos) view(R.id.txt_selectVideo).performClick();
        TestPhone.idle(100);
    }

    private void galleryFiles() throws Exception {
        twoPhotos();
        // empty.png, notes.txt and empty.mp4 are set up to be left out of the lists, as the next
        // test shows.
        file("photo", "b.jpg", -1, T + 2000_000);
        file("photo", "empty.png", 0, T + 3000_000);
        file("photo", "notes.txt", 10, T + 4000_000);
        file("video", "v1.mp4", 2048, T);
        file("video", "v2.mp4", 2048, T + 1000_000);
        file("video", "empty.mp4", 0, T + 2000_000);
    }

    @Test
    public void gallery_loadingThenImageAndVideoTabsNewestFirst() throws Exception {
        galleryFiles();
        // start(false) leaves the load queued, so the first tap finds the gallery not ready.
        start(false);
        view(R.id.btn_gallery).performClick();
        TestPhone.idle(50);
        assertEquals("Gallery loading", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(view(R.id.layout_gallery)));

        // Once the load runs, the gallery opens without another tap.
        loadGallery();
        assertTrue(shown(view(R.id.layout_gallery)) && shown(view(R.id.list_image)));
        assertEquals("path = " + TestPhone.dcim("photo"), text(R.id.txt_gallery_path));
        // Newest first: b.jpg at T+2000 s, c.png at T+1000 s, a.png at T. The empty PNG and the
        // text file are not listed.
        assertEquals(List.of("b.jpg", "c.png", "a.png"), rows(view(R.id.list_image)));

        view(R.id.txt_selectVideo).performClick();
        TestPhone.idle(100);
        assertTrue(shown(view(R.id.list_video)) && !shown(view(R.id.list_image)));
        assertEquals("path = " + TestPhone.dcim("video"), text(R.id.txt_gallery_path));
        // v2.mp4 is newer than v1.mp4; the empty clip is not listed.
        assertEquals(List.of("v2.mp4", "v1.mp4"), rows(view(R.id.list_video)));
    }

    @Test
    public void gallery_tapOpensSlideAtItem_cancelBackToListThenClosed() throws Exception {
        galleryFiles();
        start(true);
        openGallery(false);
        press(row(view(R.id.list_image), "c.png"), false);
        ViewPager pager = view(R.id.pager_image);
        assertTrue(shown(pager) && !shown(view(R.id.list_image)));
        // c.png is item 1 in the order b.jpg, c.png, a.png.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getChildCount()); // c.png and its neighbours b.jpg and a.png each have an image page
        for (int i = 0; i < 3; i++) assertNotNull(pager.getChildAt(i).findViewById(R.id.imageViewMain));
        assertTrue(shown(view(R.id.btn_delete)) && shown(view(R.id.btn_upload)));
        // Earlier starts are cleared so the next started activity is the share.
        shadowOf(activity).clearNextStartedActivities();
        view(R.id.btn_upload).performClick();
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT, as shared
        // checks below.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("c.png", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The first cancel goes from the slide back to the list; the second closes the gallery.
        view(R.id.btn_cancel).performClick();
        TestPhone.idle(100);
        assertTrue(shown(view(R.id.list_image)) && !shown(pager));
        view(R.id.btn_cancel).performClick();
        TestPhone.idle(100);
        assertFalse(shown(view(R.id.layout_gallery)));
    }

    private List<Boolean> checks(RecyclerView list) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.checkbox);
            // A hidden checkbox counts as not checked.
            out.add(shown(box) && box.isChecked());
        }
        return out;
    }

    @Test
    public void gallery_holdSelectsSelectAllTogglesSharesEachDeleteAsksThenRemoves() throws Exception {
        galleryFiles();
        start(true);
        openGallery(false);
        RecyclerView list = view(R.id.list_image);
        List<Boolean> onMain = new ArrayList<>();
        // Records, for each item-range change, whether it arrived on the main looper.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        // Holding a.png enters select mode without checking a.png, as the row of three falses
        // after a later tap shows.
        press(row(list, "a.png"), true);
        assertTrue(!onMain.isEmpty() && !onMain.contains(false)); // the hold changes the list on the UI thread
        assertTrue(shown(view(R.id.btn_delete)) && shown(view(R.id.btn_selectAll)));
        assertEquals("Select", text(R.id.txt_setting_item));
        assertTrue(shown(row(list, "a.png").findViewById(R.id.checkbox)));

        press(row(list, "c.png"), false);
        // Rows are b.jpg, c.png, a.png, so tapping c.png checks only the middle one.
        assertEquals(List.of(false, true, false), checks(list));
        // Select all checks every row, and a second click clears every row.
        view(R.id.btn_selectAll).performClick();
        TestPhone.idle(100);
        assertEquals(List.of(true, true, true), checks(list));
        view(R.id.btn_selectAll).performClick();
        TestPhone.idle(100);
        assertEquals(List.of(false, false, false), checks(list));

        press(row(list, "a.png"), false);
        press(row(list, "b.jpg"), false);
        shadowOf(activity).clearNextStartedActivities();
        view(R.id.btn_upload).performClick(); // each selected file is shared
        // Shares come newest first, so b.jpg comes before a.png even though a.png was pressed
        // first.
        for (String name : new String[]{"b.jpg", "a.png"}) { // latest first
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(name, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        }
        // Delete only asks; the file is still on disk until OK is pressed.
        view(R.id.btn_delete).performClick();
        assertTrue(MainActivity.dialog.isShowing());
        assertTrue(photo("a.png").exists());
        MainActivity.dialog.findViewById(R.id.btn_ok).performClick();
        TestPhone.idle(100);
        // OK dismisses the dialog, clears the static reference and removes both selected files.
        assertNull(MainActivity.dialog);
        assertFalse(photo("a.png").exists());
        assertFalse(photo("b.jpg").exists());
        assertEquals(List.of("c.png"), rows(list));

        // The first cancel leaves select mode and restores the "Gallery" title; the second closes
        // the gallery.
        view(R.id.btn_cancel).performClick();
        TestPhone.idle(100);
        assertFalse(shown(view(R.id.btn_delete)) || shown(view(R.id.btn_selectAll)));
        assertEquals("Gallery", text(R.id.txt_setting_item));
        assertTrue(shown(view(R.id.layout_gallery)));
        view(R.id.btn_cancel).performClick();
        TestPhone.idle(100);
        assertFalse(shown(view(R.id.layout_gallery)));
    }

    private Intent shared(View row) throws Exception {
        // Waits up to 2 s for GalleryActivity's static lock flag to turn false before clicking the
        // row's upload button.
        assertTrue(TestPhone.waitFor(2000, () -> !(boolean) field(GalleryActivity.class, "lock", null)));
        row.findViewById(R.id.upload).performClick();
        // The outer intent must be a chooser and the one inside it ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void gallery_shareSendsFileWithTypeFromName() throws Exception {
        galleryFiles();
        start(true);
        openGallery(false);
        RecyclerView list = view(R.id.list_image);
        Intent send = shared(row(list, "b.jpg"));
        // The type follows the file extension: b.jpg gives image/jpg, a.png gives image/png and
        // v1.mp4 gives video/mp4. The stream is a content URI.
        assertEquals("image/jpg", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("b.jpg", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertEquals("image/png", shared(row(list, "a.png")).getType());
        view(R.id.txt_selectVideo).performClick();
        TestPhone.idle(100);
        assertEquals("video/mp4", shared(row(view(R.id.list_video), "v1.mp4")).getType());
    }

    @Test
    public void gallery_videoPageTapPlaysAndPausesSeekBarSeeks() throws Exception {
        galleryFiles();
        start(true);
        openGallery(true);
        // v1.mp4 is item 1 in the order v2.mp4, v1.mp4.
        press(row(view(R.id.list_video), "v1.mp4"), false);
        ViewPager pager = view(R.id.pager_video);
        assertTrue(shown(pager));
        assertEquals(1, pager.getCurrentItem());
        View page = null;
        // The page is found by its video path rather than by child index.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (shadowOf((VideoView) pager.getChildAt(i).findViewById(R.id.VideoView)).getVideoPath().endsWith("v1.mp4"))
                page = pager.getChildAt(i);
        VideoView video = page.findViewById(R.id.VideoView);
        ShadowVideoView player = shadowOf(video);
        // The duration is set on the shadow and the prepared listener is called by hand; that sets
        // the seek bar maximum to 5000.
        player.setDuration(5000);
        player.getOnPreparedListener().onPrepared(null);
        SeekBar bar = page.findViewById(R.id.video_seekBar);
        assertEquals(5000, bar.getMax());

        // A press starts playback and hides the play icon.
        touch(video, MotionEvent.ACTION_DOWN, 5);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertFalse(shown(page.findViewById(R.id.play_icon_inside)));
        TestPhone.idle(200);
        touch(video, MotionEvent.ACTION_UP, 5); // a finger lifted after a longer tap leaves it playing
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // The next press pauses playback and shows the icon again.
        touch(video, MotionEvent.ACTION_DOWN, 5);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertTrue(shown(page.findViewById(R.id.play_icon_inside)));

        // Dragging from the middle to three quarters moves progress past half of 5000, and the
        // release seeks the video to that progress.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f);
        assertTrue(bar.getProgress() > 2500);
        assertEquals(bar.getProgress(), video.getCurrentPosition());
    }

    // ---- website dialog, side bar and preview tap ----

    @Test
    public void websiteDialog_okOpensAddress_cancelCloses() {
        start(true);
        shadowOf(activity).clearNextStartedActivities();
        view(R.id.btn_info).performClick();
        assertTrue(MainActivity.dialog.isShowing());
        // OK starts an ACTION_VIEW intent and clears the static dialog reference.
        MainActivity.dialog.findViewById(R.id.btn_ok).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.vendor.example/", web.getDataString());
        assertNull(MainActivity.dialog);
        view(R.id.btn_info).performClick();
        // A reference is kept because after cancel the dialog is checked through it, not through
        // the static.
        Dialog shown = MainActivity.dialog;
        shown.findViewById(R.id.btn_cancel).performClick();
        assertFalse(shown.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sideBar_slidesOutAndBack_previewTapHidesPanels() {
        start(true);
        View bar = view(R.id.normal_rbtn_container), rotate = view(R.id.btn_rotation);
        // Hiding slides the bar right (positive x) and the rotate button left, then makes both
        // invisible.
        view(R.id.btn_hidden_control_button).performClick();
        assertTrue(TestPhone.waitFor(2000, () -> !shown(bar) && !shown(rotate)));
        assertTrue(bar.getTranslationX() > 0 && rotate.getTranslationX() < 0);
        // Showing makes both visible at once and then slides them back to zero.
        view(R.id.btn_hidden_control_button).performClick();
        assertTrue(shown(bar) && shown(rotate));
        assertTrue(TestPhone.waitFor(2000, () -> bar.getTranslationX() == 0 && rotate.getTranslationX() == 0));

        rotate.performClick();
        view(R.id.btn_dsp_setting).performClick();
        TestPhone.idle(50);
        assertTrue(shown(view(R.id.layout_rotation)) && shown(view(R.id.layout_displaysetting)));
        // A tap on the preview hides both the rotation and display panels.
        view(R.id.textureView).performClick();
        assertFalse(shown(view(R.id.layout_rotation)) || shown(view(R.id.layout_displaysetting)));
    }

    // ---- rules the panels rest on ----

    @Test
    public void panels_nothingOpensOverADialog_barInfoIgnoredUnderSettings() {
        start(true);
        view(R.id.btn_info).performClick();
        Dialog web = MainActivity.dialog;
        // While the dialog is up, the display settings panel does not open, and the web dialog
        // stays the latest one.
        view(R.id.btn_dsp_setting).performClick();
        TestPhone.idle(50);
        assertFalse(shown(view(R.id.layout_displaysetting)));
        assertEquals(web, ShadowDialog.getLatestDialog());
        web.findViewById(R.id.btn_cancel).performClick();

        // With the settings panel up, the info id found first opens no dialog.
        view(R.id.btn_setting).performClick();
        view(R.id.btn_info).performClick();
        assertNull(MainActivity.dialog);
    }

    @Test
    public void slideDelete_keepsSlideUntilLastThenBackToList() throws Exception {
        twoPhotos();
        start(true);
        openGallery(false);
        // a.png is item 1 in the order c.png, a.png.
        press(row(view(R.id.list_image), "a.png"), false);
        ViewPager pager = view(R.id.pager_image);
        view(R.id.btn_delete).performClick();
        MainActivity.dialog.findViewById(R.id.btn_ok).performClick();
        TestPhone.idle(100);
        assertFalse(photo("a.png").exists());
        assertTrue(shown(pager));
        // After a.png is deleted, the slide stays open with one page left.
        assertEquals(1, pager.getAdapter().getCount());
        view(R.id.btn_delete).performClick();
        MainActivity.dialog.findViewById(R.id.btn_ok).performClick();
        TestPhone.idle(100);
        assertFalse(photo("c.png").exists());
        // Deleting the last item returns to an empty list.
        assertTrue(shown(view(R.id.list_image)) && !shown(pager));
        assertEquals(List.of(), rows(view(R.id.list_image)));
    }

    @Test
    public void brokenVideoBesideTheOpenedOne_isDeletedAndDropped() throws Exception {
        galleryFiles();
        File broken = new File(TestPhone.dcim("video"), "v2.mp4");
        // The metadata retriever throws for v2.mp4. Opening v1.mp4 beside it must delete v2 from
        // storage and drop it from the pager, leaving one page.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TestPhone.app(), Uri.fromFile(broken)),
                new IllegalArgumentException("unreadable"));
        start(true);
        openGallery(true);
        press(row(view(R.id.list_video), "v1.mp4"), false);
        ViewPager pager = view(R.id.pager_video);
        assertTrue(shown(pager));
        assertFalse(broken.exists());
        assertEquals(1, pager.getAdapter().getCount());
        VideoView video = pager.getChildAt(0).findViewById(R.id.VideoView);
        assertTrue(shadowOf(video).getVideoPath().endsWith("v1.mp4"));
    }

    @Test
    public void thumbnails_are60x60_nullForNoImage() throws Exception {
        // Kind -1 makes a 40x30 PNG and kind -2 a 30x30 PNG; each comes back as a 60x60 icon.
        for (int kind : new int[]{-1, -2}) {
            Bitmap icon = LocalVariable.getIcon(file("photo", "i.png", kind, T).getPath());
            assertEquals(60, icon.getWidth());
            assertEquals(60, icon.getHeight());
        }
        // A ten-byte file of zeros decodes to no image, so getIcon returns null.
        assertNull(LocalVariable.getIcon(file("photo", "x.png", 10, T).getPath()));
    }

    @Test
    public void gallery_anotherStartOfTheScreenListsEachFileOnce() throws Exception {
        twoPhotos();
        start(true);
        // The screen is started and loaded twice over the same files; the second load must not
        // list either photo again.
        controller.pause().stop().destroy();
        start(true);
        openGallery(false);
        assertEquals(List.of("c.png", "a.png"), rows(view(R.id.list_image)));
    }
}
