package com.myapp.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: starts the app as MainActivity starts it, and reads what the page was answered. */
public final class TestApp {

    /** the shipped dibaqu config, to change a field or two */
    public static JSONObject shippedConfig() throws Exception {
        // The path is relative, so the tests must run with the module root as the working
        // directory.
        return new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/source/config.json").toPath()), StandardCharsets.UTF_8));
    }

    /** writes a file into files/source, where the app reads before its assets */
    public static void putSource(String name, String text) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "source");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** starts MainActivity on the given config (null: the shipped one) */
    public static MainActivity start(JSONObject config) throws Exception {
        // With null nothing is written, so a config already put in files/source earlier in the
        // same test is what gets read.
        if (config != null) {
            putSource("config.json", config.toString());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds (background work posts back to it), 5 s at most */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 tries of 20 ms make the 5 s. When time runs out it returns without failing, so the
        // caller has to check the condition itself.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** the hot-update dialog, once its window is attached on the update thread (null after the given ms; the main thread stays still meanwhile) */
    public static Dialog updateDialog(long millis) throws InterruptedException {
        // This counts sleeps, not clock time, so the real wait runs a little past millis; 5000
        // gives 250 polls. Only a decor view that is already attached counts, because a dialog
        // that exists but is not yet shown keeps the loop going.
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            Dialog latest = ShadowDialog.getLatestDialog();
            View decor = latest == null ? null : latest.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow()) {
                return latest;
            }
        }
        return null;
    }

    /** quits the looper the update thread runs behind its dialog: Robolectric's reset must not meet it still running */
    public static void endUpdateThread(Dialog dialog) throws InterruptedException {
        if (dialog == null) {
            return;
        }
        // The decor view's handler belongs to the thread that showed the dialog, so this reaches
        // the update thread's looper.
        Looper looper = dialog.getWindow().peekDecorView().getHandler().getLooper();
        CountDownLatch quit = new CountDownLatch(1);
        new Handler(looper).post(() -> {
            // quitSafely lets the messages already queued run first. After 10 s the await gives up
            // without an error.
            looper.quitSafely();
            quit.countDown();
        });
        quit.await(10, TimeUnit.SECONDS);
    }

    /** the last DBQBridgeCallback(...) the page got: {methodName, encode, args} */
    public static JSONObject lastCallback(MainActivity activity) throws Exception {
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // Only a DBQBridgeCallback call counts. No script, or any other script, gives null.
        if (js == null || !js.startsWith("javascript:DBQBridgeCallback('")) {
            return null;
        }
        // Takes the text between the first and last single quote and drops each backslash before a
        // character, so \' becomes ' and \\ becomes \.
        return new JSONObject(js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\'')).replaceAll("\\\\(.)", "$1")); // the JS literal's escapes
    }

    /** the texts (or content descriptions) of the visible views under a view, icon-font glyphs left out */
    public static List<String> labels(View view) {
        List<String> out = new ArrayList<>();
        // An invisible view hides its children too, so none of them are listed.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return out;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // U+E000 to U+F8FF is the Unicode private use area, where icon fonts place their glyphs. A
        // label made only of glyphs is dropped.
        String shown = text == null ? "" : text.toString().replaceAll("[\\uE000-\\uF8FF]", "");
        if (!shown.isEmpty()) {
            out.add(shown);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(labels(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
