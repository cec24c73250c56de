/*
 * Robolectric tests of the camera screens' rules, run against the static state of CameraSetting,
 * CanvasPaint and the app's globals. corners sets the static orientation and mirror flags, then
 * maps two picture corners through CameraSetting.getMatrix. reset restores those statics after
 * each test so no test sees another's settings. Clip durations come from Robolectric's metadata
 * shadow, and the text-size test measures real glyph bounds.
 */
package com.evnedor.snakecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;

import com.evnedor.snakecamera.common.CanvasPaint;
import com.evnedor.snakecamera.common.Function;
import com.evnedor.snakecamera.common.GlobalVariable;
import com.evnedor.snakecamera.ui.MainActivity;
import com.evnedor.snakecamera.usb.CameraSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;

/** The rules the camera screens rest on: preview matrix, NV12 to NV21, the video-length check, the canvas text size. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
    @After
    public void reset() {
        // Statics persist across tests in one run, hence the reset after each.
        CameraSetting.mOrientation = 0;
        CameraSetting.hMirror = CameraSetting.vMirror = false;
        CameraSetting.fullscreen = true;
    }

    /** Where the camera picture's corners (0,0) and (640,480) land in the view. */
    private static float[] corners(int orientation, boolean hMirror, boolean vMirror) {
        CameraSetting.mOrientation = orientation;
        CameraSetting.hMirror = hMirror;
        CameraSetting.vMirror = vMirror;
        float[] points = {0, 0, 640, 480};
        CameraSetting.getMatrix(640, 480).mapPoints(points);
        return points;
    }

    @Test
    public void matrixTurnsAroundThePictureCentreAndMirrorsWithinTheView() {
        assertArrayEquals(new float[]{0, 0, 640, 480}, corners(0, false, false), 0.01f);
        // turned upright pictures are 480x640 and stay centred: 90 gives the documented shift (80, -80)
        assertArrayEquals(new float[]{560, -80, 80, 560}, corners(90, false, false), 0.01f);
        assertArrayEquals(new float[]{640, 480, 0, 0}, corners(180, false, false), 0.01f);
        // At 270, (0,0) lands at the bottom-left (80, 560) of the same turned box, which spans x
        // 80..560 and y -80..560.
        assertArrayEquals(new float[]{80, 560, 560, -80}, corners(270, false, false), 0.01f);
        // hMirror flips about the view's centre x = 320, so x 0 becomes 640; vMirror flips about y
        // = 240 the same way.
        assertArrayEquals(new float[]{640, 0, 0, 480}, corners(0, true, false), 0.01f);
        assertArrayEquals(new float[]{0, 480, 640, 0}, corners(0, false, true), 0.01f);
        // Mirroring comes after turning: the 90 result x 560 becomes 640 - 560 = 80, while y is
        // unchanged.
        assertArrayEquals(new float[]{80, -80, 560, 560}, corners(90, true, false), 0.01f);
        // without full screen the picture goes into a square of the shorter side
        CameraSetting.fullscreen = false;
        RectF square = new RectF(0, 0, 640, 480);
        // Called only to set orientation 0 and no mirrors before the mapRect below.
        corners(0, false, false);
        CameraSetting.getMatrix(640, 480).mapRect(square);
        assertEquals(new RectF(0, 0, 480, 480), square);
    }

    @Test
    public void nv12ToNv21SwapsEachChromaPairAndKeepsLuma() {
        byte[] nv12 = {1, 2, 3, 4, 5, 6, 7, 8, 'u', 'v', 'U', 'V'};
        // The method is called by name through ReflectionHelpers with width 4 and height 2: 8 luma
        // bytes, then two U,V pairs.
        byte[] nv21 = ReflectionHelpers.callStaticMethod(CameraSetting.class.getClassLoader(), "com.evnedor.snakecamera.usb.LocalVariable",
                "nv12ToNV21", ClassParameter.from(byte[].class, nv12), ClassParameter.from(int.class, 4), ClassParameter.from(int.class, 2));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 'v', 'u', 'V', 'U'}, nv21);
    }

    private static File clip(String name, String durationMs) throws Exception {
        // Writes 64 zero bytes; the duration comes only from the shadow metadata, and a null
        // duration registers none.
        File file = new File(TestPhone.dcim("video"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        if (durationMs != null)
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TestPhone.app(), Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return file;
    }

    @Test
    public void checkVideoKeepsOneSecondAndDeletesShorterOrUnreadableClips() throws Exception {
        // A MainActivity is set up before any CheckVideo call.
        Robolectric.buildActivity(MainActivity.class).setup();
        File kept = clip("a.mp4", "1000"), tooShort = clip("b.mp4", "999"), unreadable = clip("c.mp4", null);
        // Exactly 1000 ms is the boundary: the clip is kept and no toast appears.
        Function.CheckVideo(kept.getPath());
        TestPhone.idle(50);
        assertTrue(kept.exists());
        assertEquals(0, ShadowToast.shownToastCount());
        Function.CheckVideo(unreadable.getPath());
        // An unreadable clip is gone without idling and without a toast.
        assertFalse(unreadable.exists());
        assertEquals(0, ShadowToast.shownToastCount());
        Function.CheckVideo(tooShort.getPath());
        // The 999 ms clip's deletion and its toast are checked only after idling.
        TestPhone.idle(50);
        assertFalse(tooShort.exists());
        assertTrue(ShadowToast.showedToast("video is too short: 999ms/ 10sec"));
    }

    private static int height(float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds("1", 0, 1, bounds);
        return bounds.height();
    }

    /** Canvas text: the first step of the font scale whose "1" stands taller than 1/300 of the shorter screen side. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void canvasTextTakesTheFirstFontScaleStepTallerThanAThreeHundredthOfTheScreen() {
        // Font scale is fixed at 1 so the expected sizes do not follow the environment's setting.
        Settings.System.putFloat(TestPhone.app().getContentResolver(), Settings.System.FONT_SCALE, 1f);
        Robolectric.buildActivity(MainActivity.class).setup();
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, TestPhone.app().getResources().getDisplayMetrics());
        // For example, a 1080x1920 screen gives a limit of 1080 / 300 = 3.6 px.
        float limit = Math.min(GlobalVariable.ScreenW, GlobalVariable.ScreenH) / 300f;
        // The "1" at smalltxtPx must exceed the limit while one dp less must not, which makes
        // smalltxtPx the first step over it.
        assertTrue(height(CanvasPaint.smalltxtPx) > limit && height(CanvasPaint.smalltxtPx - step) <= limit);
        assertEquals(CanvasPaint.smalltxtPx * 1.1f, CanvasPaint.txtPaint.getTextSize(), 0.01f);
    }
}
