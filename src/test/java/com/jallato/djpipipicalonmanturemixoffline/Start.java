/*
 * Resolves the app's launcher activity from the manifest with a MAIN/LAUNCHER intent, runs it with
 * Robolectric until its window is laid out, prints each visible non-empty text in the view tree,
 * then draws the decor view into an ARGB bitmap saved as PNG.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: resolves the manifest's MAIN/LAUNCHER activity, starts it,
 * prints the texts on screen and writes a picture of the window to target/start.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own manifest; if it declares no launcher,
        // resolveActivity returns null and the next statement throws.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() drives the activity from creation to visible, so the decor view is measured and
        // has the width and height createBitmap needs.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; PNG is lossless, so the quality argument
        // 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png");
    }

    /**
     * Depth-first pre-order walk; isShown skips views hidden by themselves or any ancestor, and
     * buttons print too since they are TextViews.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
