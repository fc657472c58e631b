/*
 * Runs the hot update against a local HttpServer. serve writes a version.txt token whose configURL
 * points at the server's update.json; that file names a version, a native version and the URL of a
 * zip. Each test starts MainActivity, releases the started latch so update.json answers, then
 * checks the dialog, the files unpacked under files/source and how many requests arrived. The
 * cases are a newer source, a failed download, a forced update on a different native version, and
 * equal versions. After each test the server is stopped and the update thread's looper quit.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.myapp.app.MainActivity;
import com.myapp.app.TestApp;
import com.myapp.utils.JwtUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private HttpServer server;
    /**
     * Counts requests to both paths; the zip is counted only after its answer is written, so a
     * count above 1 means that answer went out.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /** the server answers once the app has started: Robolectric's views are not safe to build from two threads at once */
    private final CountDownLatch started = new CountDownLatch(1);
    /** what source.zip answers with: other than 200, a plain error page */
    private int zipStatus = 200;

    /** a local update server: update.json answers the given versions, source.zip holds a config titled "新版本" and an entry named ../outside.txt */
    private String serve(String version, String nativeVersion) throws Exception {
        // Port 0 lets the system pick a free port, and base reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String update = new JSONObject().put("url", base + "/source.zip").put("version", version)
                .put("native_version", nativeVersion).toString();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("config.json"));
            out.write(TestApp.shippedConfig().put("titleBarText", "新版本").toString().getBytes(StandardCharsets.UTF_8));
            // An empty entry whose name climbs out of the target directory, so the first test can
            // check that unpacking keeps it inside source/.
            out.putNextEntry(new ZipEntry("../outside.txt"));
        }
        server.createContext("/update.json", exchange -> {
            asked.incrementAndGet();
            try {
                // Blocks only the server's handler thread, until a test releases the latch or 10
                // seconds pass.
                started.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = update.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/source.zip", exchange -> {
            byte[] body = zipStatus == 200 ? zip.toByteArray() : "Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(zipStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            asked.incrementAndGet();
        });
        server.start();
        // The installed baseline is source 1 and native 1, the values each test's server versions
        // are compared with; mainEncode makes a token that mainDecode accepts.
        TestApp.putSource("version.txt", JwtUtils.mainEncode(new JSONObject().put("configURL", base + "/update.json")
                .put("sourceVersion", "1").put("nativeVersion", "1").put("appKey", "test-key")));
        return base;
    }

    /** the update dialog shown, whose thread loops behind it */
    private Dialog dialog;

    @After
    public void stop() throws InterruptedException {
        // stop(0) closes the server without a grace period; endUpdateThread does nothing when no
        // dialog was shown.
        server.stop(0);
        TestApp.endUpdateThread(dialog);
    }

    /**
     * The unpacked or test-written config, which the app reads before its assets.
     */
    private static File sourceConfig() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "source/config.json");
    }

    private Dialog shownDialog() throws InterruptedException {
        // Waits up to 60 seconds without idling the main thread, and keeps the dialog for stop.
        dialog = TestApp.updateDialog(60000);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerSourceIsUnpackedAndTheRestartReadsIt() throws Exception {
        // Source 2 against the installed 1 is newer, so the zip is downloaded and a restart is
        // offered.
        serve("2", "1");
        TestApp.start(null);
        started.countDown();
        Dialog dialog = shownDialog();
        assertNotNull("the restart is offered", dialog);
        assertEquals("资源已更新，重启后生效", text(dialog, android.R.id.message));
        assertEquals("立即重启", text(dialog, android.R.id.button1));

        // A second start reads the unpacked config, whose title is the one placed in the zip.
        MainActivity restarted = TestApp.start(null);
        assertEquals("新版本", ((TextView) restarted.findViewById(huitq.dcloud.DUSFWHVI.R.id.header_title)).getText());
        // The escaping entry would resolve to files/outside.txt, the parent of source/.
        assertFalse("no entry lands outside source/", new File(sourceConfig().getParentFile().getParentFile(), "outside.txt").exists());
    }

    @Test
    public void failedDownloadKeepsTheInstalledSource() throws Exception {
        zipStatus = 404;
        serve("2", "1");
        // Writing the shipped config first gives the failed update something to keep.
        TestApp.start(TestApp.shippedConfig());
        started.countDown();
        // Waits until the zip has been asked for, then allows half a second for the app to react
        // to the 404.
        TestApp.waitFor(() -> asked.get() > 1);
        Thread.sleep(500);
        assertTrue(sourceConfig().exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherNativeVersionWithStrongUpdateForcesTheUpdate() throws Exception {
        // Only the native version differs, which with strongUpdate open shows the forced update.
        serve("1", "2");
        JSONObject config = TestApp.shippedConfig();
        config.getJSONObject("strongUpdate").put("open", "1");
        TestApp.start(config);
        started.countDown();
        Dialog dialog = shownDialog();
        assertNotNull("the forced update is shown", dialog);
        assertEquals("请安装新版本", text(dialog, android.R.id.message));
        // The negative button is hidden, leaving no way to dismiss the dialog.
        assertFalse("no way past it", dialog.findViewById(android.R.id.button2).isShown());
    }

    @Test
    public void equalVersionsChangeNothing() throws Exception {
        serve("1", "1");
        TestApp.start(null);
        started.countDown();
        // Once update.json has answered, the extra sleep and idle give any later request time to
        // arrive.
        TestApp.waitFor(() -> asked.get() > 0);
        Thread.sleep(500);
        TestApp.idle();
        assertEquals(1, asked.get());
        assertNull(ShadowDialog.getLatestDialog());
        // start(null) writes no config, so a config file here could only come from an update.
        assertFalse(sourceConfig().exists());
    }
}
