package com.bravenix.indiaterlengkap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts one screen in Robolectric, the app's Android host: the activity named by the system
 * property "screen" (default Audio470081) is built through setup and visible with the real
 * player and cache services bound (ScreenHarness), MediaPlayer gets media info for its tracks,
 * the texts on the screen are printed and the window is written to target/screens/NAME.png.
 * Not a test of the normal run (its name does not match *Test); see README "Start a screen".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio470081");
        try (ScreenHarness h = new ScreenHarness()) {
            Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class);
            Activity screen = h.start(type, new Intent()).get();
            if (h.player.getPlaylist() != null) {
                h.media(h.player.getPlaylist(), 30000);
            }
            View window = screen.getWindow().getDecorView();
            System.out.println(name + ":");
            printTexts(window);

            Bitmap image = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(image));
            File file = new File("target/screens", name + ".png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + file.getAbsolutePath());
        }
    }

    /** Prints each shown text of the view tree, with its view id. */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
