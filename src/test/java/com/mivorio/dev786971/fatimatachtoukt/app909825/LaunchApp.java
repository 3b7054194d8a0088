/*
 * Starts the main screen through AppHost under Robolectric, with native graphics at a fixed 360 by
 * 640 dp xhdpi size so the window is really measured, laid out and drawn. It reads the toolbar,
 * each list row and the player controls back out as text. It then renders the whole window into an
 * image.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the JVM (README, "Start"): launches Audio479255 as Android would, prints what
 * the screen shows and writes target/Audio479255.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /**
     * Returns "-" when no view has that id and "(hidden)" when the view exists but is INVISIBLE or
     * GONE, so the printout never fails on an absent view; otherwise the view is cast to TextView,
     * so every id passed must name a text view.
     */
    private static String text(View root, int id) {
        final View view = root.findViewById(id);
        return view == null ? "-" : view.getVisibility() != View.VISIBLE ? "(hidden)" : String.valueOf(((TextView) view).getText());
    }

    @Test
    public void start() throws Exception {
        final Audio479255 screen = new AppHost().launch();
        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has attached as children are visited, so rows scrolled off
        // screen would not be printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.item_title) + " | " + text(row, R.id.item_description));
        }
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title) + "  "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total) + "  play button "
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        final View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is nonzero only because launch
        // has already measured and laid out the window.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final File png = new File("target/Audio479255.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect; try-with-resources closes
            // the stream even if compress throws, and opening it fails if the target directory
            // does not exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
