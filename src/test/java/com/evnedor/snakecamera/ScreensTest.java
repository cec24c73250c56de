/*
 * Starts each listed activity under Robolectric and checks that a chosen view of it is visible and
 * shown, with one test per parameter row named after the class. Before each start an 8 by 8 PNG is
 * written to the cache directory and made the only entry of MyApplication.listImage, so screens
 * that show photos have one to show. For rows whose view is camera_view_L, the shown view tree is
 * then walked to check that its commands have click listeners.
 */
package com.evnedor.snakecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evnedor.snakecamera.Utils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Every declared screen starts and shows its main view. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Two rows name a MainActivity: the fully qualified one is in the ui package, the other is
        // the one in this package.
        return Arrays.asList(new Object[][]{
                {com.evnedor.snakecamera.ui.MainActivity.class, R.id.textureView},
                {LiveViewActivity.class, R.id.camera_view_L},
                {MainActivity.class, R.id.camera_view_L},
                {MainNewActivity.class, R.id.camera_view_L},
                {FileListActivity.class, R.id.filelistfrage},
                {HelpActivity.class, R.id.sp_videomodle},
                {NpphotoSettingActivity.class, R.id.tv_swonoff},
                {SystemInfoActivity.class, R.id.tv_model},
                {ShowPhotoActivity.class, R.id.imageview},
                {ShwoPhotoActivity2.class, R.id.viewPager},
                {VideoModleActivity.class, R.id.tv_fullmodle},
        });
    }

    private final Class<? extends Activity> screen;
    private final int mainView;

    public ScreensTest(Class<? extends Activity> screen, int mainView) {
        this.screen = screen;
        this.mainView = mainView;
    }

    @Test
    public void startsAndShowsItsMainView() throws Exception {
        File photo = new File(TestPhone.app().getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clearing first leaves the new photo as the only entry, whatever an earlier row added.
        MyApplication.listImage.clear();
        MyApplication.listImage.add(photo.getPath());
        Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
        TestPhone.idle(200);
        View view = activity.findViewById(mainView);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.isShown());
        if (mainView != R.id.camera_view_L) return;
        activity.findViewById(R.id.ll_showcolorset).setVisibility(View.VISIBLE); // as with a camera, where Colour opens it
        assertShownCommandsHandled(activity.getWindow().getDecorView(), false);
    }

    /** activity_land serves three screens: each shows only the buttons and left-list commands its code handles. */
    private static void assertShownCommandsHandled(View view, boolean command) {
        // A hidden view is skipped with its whole subtree, so only what the user can reach is
        // checked.
        if (!view.isShown()) return;
        // A failing assert names the view by its resource entry name. The flag is true only for
        // direct children of ll_leftlist, so each row there needs a listener while its own
        // children need one only if they are Buttons.
        if (command || view instanceof Button)
            assertTrue(view.getResources().getResourceEntryName(view.getId()), view.hasOnClickListeners());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                assertShownCommandsHandled(((ViewGroup) view).getChildAt(i), view.getId() == R.id.ll_leftlist);
    }
}
