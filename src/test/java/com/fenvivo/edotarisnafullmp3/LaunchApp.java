/*
 * Launches the app's activity under Robolectric with native graphics, lays its window out at 1080
 * by 1920 pixels, prints the toolbar title, each list row and the player controls as text, then
 * draws the window into a bitmap and saves it as a PNG. The pixel size matches the configured
 * screen: 360 by 640 dp times the xxhdpi factor of three.
 */
package com.fenvivo.edotarisnafullmp3;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (`mvn -q test -Dtest=LaunchApp`): opens the screen as Android would, prints
 * what it shows and writes a screenshot to target/app.png, 1080 by 1920 pixels on a phone's density.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Audio281709 activity = Host.launch().get();
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out by hand at the bitmap's exact size, so the rows and
        // controls have their sizes and positions before they are read and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has attached as children are printed, so tracks below the
        // laid-out height are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/app.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** The visible texts and button descriptions under a view. */
    private static String texts(View view) {
        // Hidden views print nothing, and neither does anything under them. A TextView, buttons
        // with text included, prints its text in brackets and stops there. Any other view prints
        // its content description in parentheses, then its children's texts in order; an image
        // button described as Play gives "(Play) ".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "] ";
        }
        StringBuilder text = new StringBuilder();
        if (view.getContentDescription() != null) {
            text.append("(").append(view.getContentDescription()).append(") ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
