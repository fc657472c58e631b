/*
 * Launches MainActivity under Robolectric as the app starts, prints the loaded URL and the labels
 * of the header, drawer and bottom navigation, and saves a PNG of the window. When the source
 * property is set, config.json and version.txt are first copied from that folder into
 * files/source. The test then waits up to five seconds for the hot-update dialog on the update
 * thread and prints its labels. If config.json's modification time changed meanwhile, the app is
 * launched a second time to show what a restart reads. Finally the update thread's looper is quit
 * through TestApp.
 */
package com.myapp.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import huitq.dcloud.DUSFWHVI.R;

/**
 * The app's start: MainActivity run under Robolectric, printing what the screen shows and writing a PNG.
 * mvn -q test -Dtest=StartApp [-Dsource=folder with config.json and version.txt] [-Dpng=file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String source = System.getProperty("source");
        // target is set even without a source folder, because the timestamp check below reads
        // config.json from here however it got there.
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "source");
        if (source != null && !source.isEmpty()) {
            target.mkdirs();
            for (String name : new String[]{"config.json", "version.txt"}) {
                File from = new File(source, name);
                // A file missing from the folder is skipped rather than failing the run.
                if (from.exists()) {
                    Files.copy(from.toPath(), new File(target, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File before = new File(target, "config.json");
        // File.lastModified gives 0 for a file that does not exist, so an update that creates
        // config.json also counts as a change below.
        long stamp = before.lastModified();
        MainActivity activity = launch("start");
        // The screenshot shows the first launch, taken before any update dialog can appear.
        writePng(activity, System.getProperty("png", "target/screen.png"));

        // the hot update runs off the main thread: give it a few seconds to answer
        Dialog dialog = TestApp.updateDialog(5000);
        if (dialog != null) {
            System.out.println("dialog: " + TestApp.labels(dialog.getWindow().peekDecorView()));
        }
        // A new timestamp means the update wrote a new config, so launching again shows the
        // restarted app; an unchanged or missing file gives no second launch.
        if (before.exists() && before.lastModified() != stamp) {
            launch("after restart");
        }
        // A null dialog is allowed here, since endUpdateThread returns at once when none was
        // shown.
        TestApp.endUpdateThread(dialog);
    }

    /**
     * Builds a fresh activity and prints its state; when only labels the printed block so the two
     * launches can be told apart.
     */
    private MainActivity launch(String when) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs what setup posted to the main looper, so the page load and views have
        // settled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + when);
        System.out.println("url: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.header_title)).getText());
        System.out.println("header left: " + TestApp.labels(activity.findViewById(R.id.header_left)));
        System.out.println("header right: " + TestApp.labels(activity.findViewById(R.id.header_right)));
        System.out.println("drawer: " + TestApp.labels(activity.findViewById(R.id.drawer_list)));
        System.out.println("bottom nav: " + TestApp.labels(activity.findViewById(R.id.bottom_nav)));
        ViewPager guide = activity.findViewById(R.id.guide_pager);
        if (guide.getVisibility() == View.VISIBLE) {
            // the guide pages come first: step through them as a user would
            System.out.println("guide: " + guide.getAdapter().getCount() + " pages, " + TestApp.labels(guide));
            // Jumps to the last guide page without animation and lets the looper lay it out, then
            // clicks the first Button found under the pager.
            guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            findButton(guide).performClick();
        }
        return activity;
    }

    /**
     * Depth-first search that returns the view itself when it is a Button, otherwise the first
     * match among its children in order; a non-group view ends the loop at once, and null means
     * nothing matched.
     */
    private static View findButton(View view) {
        if (view instanceof Button) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Draws the decor view at its laid-out size, so setup must already have measured the window,
     * because Bitmap.createBitmap rejects a width or height of 0.
     */
    private static void writePng(MainActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(path).getAbsolutePath());
    }
}
