/*
 * Robolectric tests that drive FileListActivity, the two photo viewers and the settings screens
 * through their views and menus. They check files on disk, MyApplication's static lists and the
 * values saved by SharedPreferencesUtils. makeFiles puts two PNGs and two clips under the DCIM
 * folders with fixed modification times, so the newest-first order is known. The helpers read
 * rows, long-press them and check the delete/cancel menu. The statics are reset around each test
 * because they outlive every activity.
 */
package com.evnedor.snakecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.os.Build;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnedor.snakecamera.Utils.Entity;
import com.evnedor.snakecamera.Utils.MyApplication;
import com.evnedor.snakecamera.Utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The file list, the photo viewers and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class FileListAndSettingsTest {
    /**
     * Set by makeFiles; photoNew and clipB have the later time, so they are listed first.
     */
    private File photoOld, photoNew, clipA, clipB;

    /**
     * Runs both before and after each test, since these statics are shared by every test in the
     * process.
     */
    @Before
    @After
    public void resetStatics() {
        MyApplication.listImage.clear();
        MyApplication.listBean.clear();
        MyApplication.isOpenAutoRotate = false;
    }

    /** Two photos (the older one 40 px wide, the newer 80 px) and two clips, with distinct times. */
    private void makeFiles() throws Exception {
        // Times of 1,000,000 and 2,000,000 ms make the b files the newest. Widths of 40 and 80 px
        // let the viewer tests tell the photos apart.
        photoOld = png("photo", "a.png", 40, 1_000_000L);
        photoNew = png("photo", "b.png", 80, 2_000_000L);
        clipA = clip("a.mp4", 1_000_000L);
        clipB = clip("b.mp4", 2_000_000L);
    }

    private static File png(String sub, String name, int width, long time) throws Exception {
        File dir = TestPhone.dcim(sub);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 30 px high PNG, so the list and the viewers can decode it; only the width
            // differs between the two.
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The time is set after the file is closed, because writing would move it again.
        file.setLastModified(time);
        return file;
    }

    private static File clip(String name, long time) throws Exception {
        File dir = TestPhone.dcim("video");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The clip's content is its name, so the file is not empty and the player's SIZE
            // column can be compared with clipA.length().
            out.write(name.getBytes());
        }
        file.setLastModified(time);
        return file;
    }

    private static ListView list(Activity a) {
        // Waits through TestPhone.idle so the rows are laid out before getChildAt reads them.
        TestPhone.idle(50);
        return a.findViewById(R.id.lv_files);
    }

    private static String rowName(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString();
    }

    private static void longPress(ListView list, int i) {
        // performLongClick returns true only when the fragment's long-press listener consumed the
        // press.
        assertTrue(list.getChildAt(i).performLongClick());
        TestPhone.idle(20);
    }

    private static boolean menuShown(Activity a) {
        Menu menu = shadowOf(a).getOptionsMenu();
        // Both items must be visible; the tests treat the delete/cancel pair as one menu.
        return menu.findItem(R.id.action_deleteall).isVisible() && menu.findItem(R.id.action_cancle).isVisible();
    }

    private static void menu(Activity a, int id) {
        // Hands the item to the activity as the menu would and asserts the activity handled it.
        assertTrue(a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id)));
        TestPhone.idle(20);
    }

    private static int bitmapWidth(ImageView view) {
        // Expects a BitmapDrawable; its width tells which PNG the view shows.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    // file list ------------------------------------------------------------------------------------

    @Test
    public void photoTabListsNewestFirstAndTapOpensThatPhoto() throws Exception {
        makeFiles();
        FileListActivity a = Robolectric.buildActivity(FileListActivity.class).setup().get();
        ListView list = list(a);
        assertEquals(2, list.getAdapter().getCount());
        // b.png, the newer photo, is row 0.
        assertEquals("b.png", rowName(list, 0));
        // listImage mirrors the rows in the same newest-first order.
        assertEquals(Arrays.asList(photoNew.getAbsolutePath(), photoOld.getAbsolutePath()), MyApplication.listImage);
        assertEquals("path = ~/DCIM/SnakeCamera/photo", ((TextView) a.findViewById(R.id.tv_path)).getText().toString());
        assertFalse(menuShown(a));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowPhotoActivity.class.getName(), started.getComponent().getClassName());
        // Row 1 is a.png, and imindex 1 is that photo's position in listImage.
        assertEquals(1, started.getIntExtra("imindex", -1));
    }

    @Test
    public void videoTabListsClipsAndTapPlaysOne() throws Exception {
        makeFiles();
        FileListActivity a = Robolectric.buildActivity(FileListActivity.class).setup().get();
        a.findViewById(R.id.tab_video).performClick();
        ListView list = list(a);
        assertEquals("path = ~/DCIM/SnakeCamera/video", ((TextView) a.findViewById(R.id.tv_path)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("b.mp4", rowName(list, 0));
        assertEquals(2, MyApplication.listImage.size()); // the photo list is still what ShowPhotoActivity pages

        // a phone refuses file:// uris in intents of apps targeting API 24+; DCIM lies in external storage
        TestPhone.externalStorageHoldsDcim();
        StrictMode.enableDeathOnFileUriExposure();
        try {
            list.performItemClick(list.getChildAt(1), 1, 1);
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("video/mp4", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor c = a.getContentResolver().query(started.getData(), null, null, null, null)) { // the player's view of it
            assertTrue(c.moveToFirst());
            // Row 1 of the video tab is the older clip, a.mp4, and the content uri reports its
            // real name and length.
            assertEquals("a.mp4", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(clipA.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void longPressThenDeleteAllRemovesTheSelectedFilesAndRows() throws Exception {
        makeFiles();
        FileListActivity a = Robolectric.buildActivity(FileListActivity.class).setup().get();
        ListView list = list(a);
        // Row 0 of the photo tab is photoNew, so only that file is selected.
        longPress(list, 0);
        assertTrue(menuShown(a));
        assertEquals(Arrays.asList(photoNew), MyApplication.listBean);

        menu(a, R.id.action_deleteall);
        assertFalse(photoNew.exists());
        assertTrue(photoOld.exists());
        assertEquals(1, list.getAdapter().getCount());
        // deleteAll mirrors the remaining rows into listImage again, leaving only the older photo.
        assertEquals(Arrays.asList(photoOld.getAbsolutePath()), MyApplication.listImage);
        assertTrue(MyApplication.listBean.isEmpty());
        assertFalse(menuShown(a));

        // the same on the video tab
        a.findViewById(R.id.tab_video).performClick();
        list = list(a);
        // Both clips are selected, so after deleteAll no rows remain and the empty view shows.
        longPress(list, 0);
        longPress(list, 1);
        assertTrue(menuShown(a));
        menu(a, R.id.action_deleteall);
        assertFalse(clipA.exists() || clipB.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_files_empty).getVisibility());
    }

    @Test
    public void selectionRules_secondPressUnselects_cancelAndBackClear_tabSwitchClears() throws Exception {
        makeFiles();
        FileListActivity a = Robolectric.buildActivity(FileListActivity.class).setup().get();
        ListView list = list(a);
        longPress(list, 0);
        longPress(list, 1);
        // Pressing rows 0, 1 and then 0 again drops photoNew, leaving only photoOld selected and
        // the menu still shown.
        longPress(list, 0);
        assertEquals(Arrays.asList(photoOld), MyApplication.listBean);
        assertTrue(menuShown(a));
        // Unselecting the last file empties listBean and hides the menu.
        longPress(list, 1);
        assertTrue(MyApplication.listBean.isEmpty());
        assertFalse(menuShown(a));

        longPress(list, 0);
        // Cancel clears the selection without deleting anything.
        menu(a, R.id.action_cancle);
        assertTrue(MyApplication.listBean.isEmpty());
        assertFalse(menuShown(a));

        longPress(list, 0);
        // Back while files are selected only clears the selection: the activity stays open, starts
        // nothing and deletes no file.
        a.onBackPressed();
        assertTrue(MyApplication.listBean.isEmpty());
        assertFalse(menuShown(a));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(photoNew.exists() && photoOld.exists());

        longPress(list, 0);
        // Switching tabs clears the selection, because the old list's onDestroyView calls
        // cancleSelect.
        a.findViewById(R.id.tab_video).performClick();
        TestPhone.idle(50);
        assertTrue(MyApplication.listBean.isEmpty());
        assertFalse(menuShown(a));
    }

    @Test
    public void backOrUpWithoutSelectionOpensLiveView_leavingClearsListBean() {
        ActivityController<FileListActivity> c = Robolectric.buildActivity(FileListActivity.class).setup();
        // Back with nothing selected starts LiveViewActivity and finishes the list.
        c.get().onBackPressed();
        assertEquals(LiveViewActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.get().isFinishing());

        FileListActivity b = Robolectric.buildActivity(FileListActivity.class).setup().get();
        // The Up button, android.R.id.home, does the same.
        assertTrue(b.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LiveViewActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());

        // Whatever listBean holds, destroying the activity leaves it empty.
        MyApplication.listBean.add(new File("x"));
        c.pause().stop().destroy();
        assertTrue(MyApplication.listBean.isEmpty());
    }

    @Test
    public void emptyOrMissingFolderShowsNoRows() {
        TestPhone.dcim("photo").mkdirs(); // the video folder stays missing
        FileListActivity a = Robolectric.buildActivity(FileListActivity.class).setup().get();
        ListView list = list(a);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_files_empty).getVisibility());
        // An empty photo folder also leaves listImage empty.
        assertTrue(MyApplication.listImage.isEmpty());
        a.findViewById(R.id.tab_video).performClick();
        // The missing video folder gives zero rows without failing.
        assertEquals(0, list(a).getAdapter().getCount());
    }

    // photo viewers --------------------------------------------------------------------------------

    @Test
    public void showPhotoShowsListImageAtImindex() throws Exception {
        makeFiles();
        // listImage is filled directly, newest first, as the photo list would fill it.
        MyApplication.listImage.addAll(Arrays.asList(photoNew.getAbsolutePath(), photoOld.getAbsolutePath()));
        Intent intent = new Intent(TestPhone.app(), ShowPhotoActivity.class).putExtra("imindex", 1);
        Activity a = Robolectric.buildActivity(ShowPhotoActivity.class, intent).setup().get();
        // imindex 1 selects photoOld, the 40 px wide PNG.
        assertEquals(40, bitmapWidth(a.findViewById(R.id.imageview)));
    }

    @Test
    public void photoPagerPagesThroughListImage() throws Exception {
        makeFiles();
        MyApplication.listImage.addAll(Arrays.asList(photoNew.getAbsolutePath(), photoOld.getAbsolutePath()));
        // The pager needs no extra; it pages through listImage as it stands.
        Activity a = Robolectric.buildActivity(ShwoPhotoActivity2.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        TestPhone.idle(50);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(80, bitmapWidth((ImageView) pager.getChildAt(0))); // pages in listImage order
        assertEquals(40, bitmapWidth((ImageView) pager.getChildAt(1)));
        // Moving without animation changes the current item at once.
        pager.setCurrentItem(1, false);
        assertEquals(1, pager.getCurrentItem());
    }

    // settings, stamp setting, system info ---------------------------------------------------------

    @Test
    public void helpSpinnerShowsSavedModeAndBackSavesAndReturnsTheChosenOne() {
        // Mode 1 is saved before the screen opens, so the spinner must start at it.
        SharedPreferencesUtils.put(TestPhone.app(), Entity.VIDEO_MODLE, 1);
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Spinner spinner = a.findViewById(R.id.sp_videomodle);
        TestPhone.idle(50);
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        TestPhone.idle(50);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Back finishes with RESULT_CANCELED, yet the result intent still carries the chosen mode
        // as videomodle.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("videomodle", -1));
        // Default 5 is not a mode, so reading 0 proves the choice was saved.
        assertEquals(0, SharedPreferencesUtils.get(a, Entity.VIDEO_MODLE, 5));
    }

    @Test
    public void helpBackWithoutAChoiceKeepsTheSavedMode() {
        SharedPreferencesUtils.put(TestPhone.app(), Entity.VIDEO_MODLE, 1);
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TestPhone.idle(50);
        a.onBackPressed();
        // With no new choice, the result and the saved value both stay 1.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("videomodle", -1));
        assertEquals(1, SharedPreferencesUtils.get(a, Entity.VIDEO_MODLE, 5));
    }

    @Test
    public void helpLinksOpenStampSettingAndSystemInfo() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        a.findViewById(R.id.tv_npphoto_setting).performClick();
        assertEquals(NpphotoSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.tv_sysinfo).performClick();
        assertEquals(SystemInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stampSwitchShowsSavedStateAndEachTapFlipsAndSavesIt() {
        Activity a = Robolectric.buildActivity(NpphotoSettingActivity.class).setup().get();
        View sw = a.findViewById(R.id.tv_swonoff);
        // With nothing saved, the switch starts unselected.
        assertEquals(R.drawable.unselected_20190816, shadowOf(sw.getBackground()).getCreatedFromResId());
        sw.performClick();
        // Each tap alternates between the two strings and swaps the background to match.
        assertEquals("0100200000", SharedPreferencesUtils.get(a, Entity.NPPHOTO_MODLE, ""));
        assertEquals(R.drawable.selected_20190816, shadowOf(sw.getBackground()).getCreatedFromResId());
        sw.performClick();
        assertEquals("0000200000", SharedPreferencesUtils.get(a, Entity.NPPHOTO_MODLE, ""));

        // A new screen opened over a saved "0100200000" starts selected, and one tap stores
        // "0000200000".
        SharedPreferencesUtils.put(a, Entity.NPPHOTO_MODLE, "0100200000");
        Activity b = Robolectric.buildActivity(NpphotoSettingActivity.class).setup().get();
        View sw2 = b.findViewById(R.id.tv_swonoff);
        assertEquals(R.drawable.selected_20190816, shadowOf(sw2.getBackground()).getCreatedFromResId());
        sw2.performClick();
        assertEquals("0000200000", SharedPreferencesUtils.get(b, Entity.NPPHOTO_MODLE, ""));
    }

    @Test
    public void systemInfoShowsModelMakerAndRelease() {
        Activity a = Robolectric.buildActivity(SystemInfoActivity.class).setup().get();
        // Each label is followed by the Build field exactly as it stands.
        assertEquals("Model: " + Build.MODEL, ((TextView) a.findViewById(R.id.tv_model)).getText().toString());
        assertEquals("Maker: " + Build.MANUFACTURER, ((TextView) a.findViewById(R.id.tv_pingpai)).getText().toString());
        assertEquals("Android: " + Build.VERSION.RELEASE, ((TextView) a.findViewById(R.id.tv_adversion)).getText().toString());
    }

    // video mode -----------------------------------------------------------------------------------

    @Test
    public void videoModeChoicesAreSavedWithAToast() {
        // Auto-rotate on keeps the orientation buttons visible.
        MyApplication.isOpenAutoRotate = true;
        Activity a = Robolectric.buildActivity(VideoModleActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_landmode).getVisibility());
        a.findViewById(R.id.tv_fullmodle).performClick();
        // Full mode saves 1 and half mode saves 0, each with its own toast.
        assertEquals(1, SharedPreferencesUtils.get(a, Entity.VIDEO_MODLE, -1));
        assertEquals(a.getString(R.string.ly_help_selectview_item2), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tv_halfmodle).performClick();
        assertEquals(0, SharedPreferencesUtils.get(a, Entity.VIDEO_MODLE, -1));
        assertEquals(a.getString(R.string.ly_help_selectview_item1), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tv_portmode).performClick();
        // Portrait saves 0 and landscape saves 1 under ORIENTAITON_MODLE.
        assertEquals(0, SharedPreferencesUtils.get(a, Entity.ORIENTAITON_MODLE, -1));
        assertEquals(a.getString(R.string.video_setitem2), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tv_landmode).performClick();
        assertEquals(1, SharedPreferencesUtils.get(a, Entity.ORIENTAITON_MODLE, -1));
        assertEquals(a.getString(R.string.video_setitem1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoModeShowsSavedChoicesAndHidesOrientationWithoutAutoRotate() {
        SharedPreferencesUtils.put(TestPhone.app(), Entity.VIDEO_MODLE, 1);
        SharedPreferencesUtils.put(TestPhone.app(), Entity.ORIENTAITON_MODLE, 0);
        Activity a = Robolectric.buildActivity(VideoModleActivity.class).setup().get();
        // isOpenAutoRotate was reset to false, so both orientation buttons are gone.
        assertEquals(View.GONE, a.findViewById(R.id.tv_landmode).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_portmode).getVisibility());
        // A saved 1 gives the full-mode button the selected background and leaves half mode plain.
        assertEquals(R.drawable.button_background_select, shadowOf(a.findViewById(R.id.tv_fullmodle).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.button_background, shadowOf(a.findViewById(R.id.tv_halfmodle).getBackground()).getCreatedFromResId());
        // A saved orientation of 0 still gives the hidden portrait button its selected drawable.
        assertEquals(R.drawable.app_ui_port_select, shadowOf(a.findViewById(R.id.tv_portmode).getBackground()).getCreatedFromResId());
    }
}
