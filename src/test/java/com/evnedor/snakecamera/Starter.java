/*
 * Starts one activity, chosen by the activity system property and resolved inside this package.
 * Permissions are granted, the H.264 encoder registered and the camera plugged in before it is
 * built. It then runs for a while, its shown texts are printed and its window is saved as a PNG.
 */
package com.evnedor.snakecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * README's start command: mvn -q test -Dtest=Starter [-Dactivity=LiveViewActivity]. Starts the activity (the
 * launcher by default) with a stand-in camera plugged in, plays the phone's part, prints the shown texts and
 * writes target/screen-&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Starter {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "ui.MainActivity");
        // A name that matches no class throws ClassNotFoundException, and a class that is not an
        // Activity throws ClassCastException.
        Class<? extends Activity> type = Class.forName("com.evnedor.snakecamera." + name).asSubclass(Activity.class);
        TestPhone.grantRuntimePermissions();
        TestPhone.registerEncoder();
        TestPhone.plugCamera(true);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup().visible();
        Activity activity = controller.get();
        // Only for the launcher is the permission callback replayed and, after 300 ms for its
        // posted work, its texture view given a surface.
        if (activity instanceof com.evnedor.snakecamera.ui.MainActivity) {
            activity.onRequestPermissionsResult(1, new String[0], new int[0]);
            TestPhone.idle(300);
            TestPhone.giveSurface(activity.findViewById(R.id.textureView));
        }
        TestPhone.idle(1500);
        System.out.println("== " + type.getName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : TestPhone.visibleTexts(activity.getWindow().getDecorView())) System.out.println("  " + text);
        File png = new File("target/screen-" + name + ".png");
        TestPhone.screenshot(activity, png);
        System.out.println("== screen written to " + png.getAbsolutePath());
        // Runs the activity through the rest of its lifecycle, so the run ends with it destroyed.
        controller.pause().stop().destroy();
    }
}
