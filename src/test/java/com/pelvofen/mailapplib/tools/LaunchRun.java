/*
 * Launches one activity under Robolectric, using native graphics on a 360x640dp xhdpi screen, and
 * saves its window as a PNG. The activity comes from the screenshot.activity property, or from the
 * launcher intent when that property is empty. After setup, the main looper is idled twenty times,
 * 50 ms apart. The decor view is then drawn, each dialog still showing is drawn over it, and the
 * bitmap is written to the screenshot.out path.
 */
package com.pelvofen.mailapplib.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Not a test (no *Test suffix, so surefire skips it): run by {@link Screenshot}. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchRun {
    @Test
    public void launchAndCapture() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity. That case only matters when no activity
        // name is given.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        String name = System.getProperty("screenshot.activity");
        if (name == null || name.isEmpty()) {
            if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setClassName(ctx, name);
        }
        Class<? extends Activity> cls;
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity, and that
            // exception is not caught here.
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(name + " is not built yet (see src/build/excluded-sources.txt)");
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The app's own threads (setup, the licence checker) post back to the main looper for a while.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap size is the decor view's laid-out size. A zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs have windows of their own: each one still showing is drawn on top, centred as shown.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View top = dialog.getWindow().getDecorView();
            canvas.save();
            // At xhdpi, 360dp is 720 px. A dialog 600 px wide is therefore shifted 60 px right,
            // and the same rule applies to the height.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        // A missing screenshot.out property passes null here and throws. The stream is closed by
        // try-with-resources.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot.out"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launched " + name + ", window " + root.getWidth() + "x" + root.getHeight());
    }
}
