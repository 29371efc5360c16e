/*
 * Starts the app the way Android does and reports what the first screen shows. The activity class
 * is read from the package manager's launch intent and built with setup, and the main looper is
 * drained. The decor view is then walked to print its visible texts and drawn into a bitmap saved
 * under target. Native graphics mode is what makes the drawn bitmap hold real pixels.
 */
package com.misatra.tarot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does (README: mvn -q test -Dtest=StartApp): the Application from the manifest,
 * then the launcher Activity; prints the main screen's texts and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The unchecked cast holds because a launch intent names an Activity class.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity act = Robolectric.buildActivity(cls, launch).setup().get();
        // Draining the looper runs work posted during startup, so the texts and layout are final
        // before they are read.
        ShadowLooper.idleMainLooper();
        View root = act.getWindow().getDecorView();
        System.out.println("Activity: " + cls.getName());
        printTexts(root);
        // The bitmap takes the decor view's size after layout. Bitmap.createBitmap throws if
        // either size is zero.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The target directory must already exist, otherwise FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-menu.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void printTexts(View v) {
        // A view that is not VISIBLE is skipped along with its whole subtree. Non-empty texts are
        // printed depth first in child order, so button labels appear too.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
