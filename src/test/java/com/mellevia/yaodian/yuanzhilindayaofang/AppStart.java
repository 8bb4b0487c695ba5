/*
 * Runs the app under Robolectric with native graphics on a 360 by 640 dp screen. It finds the
 * launcher activities by querying the package manager with a MAIN/LAUNCHER intent limited to this
 * package. Each one is created through its lifecycle, its window is drawn into a bitmap, and the
 * bitmap is written as a PNG named after the activity class. The server and the Bluetooth setup
 * come first so they are in place before any activity starts.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pharmacy.PharmacyServer;

/**
 * The app's start in the Android host here (Robolectric): starts the stand-in pharmacy server on
 * port 8080, gives the host a Bluetooth LE radio, opens each launcher activity of the manifest
 * and writes a screenshot of each to target/. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 8080 matches the default of BASE_URL in Constant, so the app's requests reach this
        // server.
        PharmacyServer.start(8080);
        android.app.Application app = RuntimeEnvironment.getApplication();
        TestHost.bluetooth();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible before the window
            // is drawn.
            Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(app, info.activityInfo.name)).setup().get();
            // Idling the main looper runs work posted during start-up before the screenshot is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView().getRootView();
            // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
            // createBitmap throw IllegalArgumentException.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // FileOutputStream does not create the target directory, so it must already exist.
            try (OutputStream out = new FileOutputStream("target/" + type.getSimpleName() + ".png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("opened " + info.activityInfo.name + ": target/" + type.getSimpleName() + ".png");
        }
    }
}
