/*
 * Robolectric tests launch the real activity and read the status line once its update thread has
 * finished. One test serves the stubs/update-server folder on the port taken from the configured
 * base URL. It then checks the installed packages, the warmed cache copies and the resource
 * manifest. The other test runs with nothing listening and expects the connection error to surface
 * as the status.
 */
package com.android.zhengyirongyao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String runLauncher() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 60 seconds for the update thread, then drains the main looper so the status
        // updates posted with runOnUiThread reach the TextView before it is read.
        activity.updateThread.join(60000L);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void launcherUpdatesFromStandInServerAndWarmsCache() throws Exception {
        // The activity builds its URLs from the string resource, so the local server must listen
        // on that same port.
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.update_base_url)).getPort();
        StaticFileServer server = new StaticFileServer(new File("stubs/update-server"), port);
        String status;
        try {
            status = runLauncher();
        } finally {
            server.stop();
        }

        assertTrue(status, status.startsWith("更新完成: 已更新 1 个文件"));
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(filesDir, "packages/base.pak").isFile());
        byte[] extra = Files.readAllBytes(new File(filesDir, "packages/extra.pak").toPath());
        assertArrayEquals(Files.readAllBytes(new File(filesDir, "packages/base.pak").toPath()),
                Files.readAllBytes(new File(filesDir, "resource_cache/base.zip").toPath()));
        // extra.pak's cache copy equals the package minus its first 8 bytes, so a header was
        // stripped, while base.pak is copied unchanged.
        assertArrayEquals(Arrays.copyOfRange(extra, 8, extra.length),
                Files.readAllBytes(new File(filesDir, "resource_cache/extra.zip").toPath()));
        String manifest = new String(Files.readAllBytes(
                new File(filesDir, "conf/resource_packages.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(manifest, manifest.contains("resource_cache/base.zip")
                && manifest.contains("resource_cache/extra.zip"));
    }

    @Test
    public void launcherShowsErrorWhenServerIsDown() throws Exception {
        // No server is started, so the connection to the configured port is refused.
        String status = runLauncher();
        assertTrue(status, status.contains("refused"));
    }
}
