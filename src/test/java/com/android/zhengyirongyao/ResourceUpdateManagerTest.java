/*
 * Tests ResourceUpdateManager against a StaticFileServer rooted in a temporary folder. That folder
 * holds the listing at game/update.txt and blobs at game/md5/<hash>. Sync is called with an empty
 * manifest base, the folder game and no progress callback. Results are checked in the Robolectric
 * application's files directory, and the server's request log shows which files were actually
 * fetched. The cases cover bootstrap install, the skip/copy/download/ignore choice per entry, MD5
 * and entry validation, resumed and restarted downloads, and warming of the resource cache.
 */
package com.android.zhengyirongyao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateManagerTest {
    /**
     * MD5 of packages/base.pak as installed from the app's bundled resources, which the bootstrap
     * test confirms.
     */
    private static final String PACKAGED_MD5 = "34d71fc081f072ad51e8841875b5099d";

    @Rule
    public TemporaryFolder serverRoot = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final File filesDir = context.getFilesDir();
    private StaticFileServer server;

    /**
     * Each test may start its own server, so stopping it here releases the port between tests.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Gives 32 lowercase hex digits; %02x formats a negative byte as its unsigned value, so -1
     * becomes ff.
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    /**
     * Creates the parent directories first so nested paths such as game/md5/<hash> can be written
     * directly.
     */
    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private String manifest() throws IOException {
        return new String(read(new File(filesDir, "conf/resource_packages.json")), StandardCharsets.UTF_8);
    }

    /**
     * The listing is a sequence of "path,md5" entries separated by "|". The server is created once
     * per test and then reused, so its request log accumulates across several syncs.
     */
    private ResourceUpdateManager.UpdateSummary syncWith(String updateTxt) throws Exception {
        write(new File(serverRoot.getRoot(), "game/update.txt"), updateTxt.getBytes(StandardCharsets.UTF_8));
        if (server == null) {
            server = new StaticFileServer(serverRoot.getRoot(), 0);
        }
        return ResourceUpdateManager.sync(context, server.baseUrl(), "", "game", "update.txt", null);
    }

    /**
     * Stores the blob under its own MD5, the name sync requests from game/md5.
     */
    private String serveBlob(byte[] bytes) throws Exception {
        String md5 = md5(bytes);
        write(new File(serverRoot.getRoot(), "game/md5/" + md5), bytes);
        return md5;
    }

    /**
     * A null base URL goes through the local server; otherwise sync is called directly with the
     * given URL. The test passes only on an IOException whose message starts with the expected
     * text.
     */
    private void assertSyncFails(String baseUrl, String updateTxt, String message) throws Exception {
        try {
            if (baseUrl == null) {
                syncWith(updateTxt);
            } else {
                ResourceUpdateManager.sync(context, baseUrl, "", "game", "update.txt", null);
            }
            fail("expected: " + message);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    /**
     * The second install must leave a file that already exists alone, even when its contents
     * differ from the bundled copy.
     */
    @Test
    public void bootstrapInstallsPackagedPackagesAndKeepsExistingFiles() throws Exception {
        ResourceUpdateManager.ensurePackagedResourcesInstalled(context, null);
        File installed = new File(filesDir, "packages/base.pak");
        assertEquals(PACKAGED_MD5, md5(read(installed)));
        assertTrue(manifest(), manifest().contains("\"packages/base.pak\""));

        write(installed, "local".getBytes(StandardCharsets.UTF_8));
        ResourceUpdateManager.ensurePackagedResourcesInstalled(context, null);
        assertEquals("local", new String(read(installed), StandardCharsets.UTF_8));
    }

    /**
     * Four entries cover the four outcomes. A local file whose MD5 already matches is skipped.
     * base.pak matching the bundled MD5 is installed without a request. new.pak is downloaded, and
     * the .exe entry is never written. Only the download counts, so updatedFiles is 1 and the byte
     * total is the blob length.
     */
    @Test
    public void syncSkipsCurrentCopiesPackagedDownloadsNewAndIgnoresExe() throws Exception {
        byte[] current = "current".getBytes(StandardCharsets.UTF_8);
        write(new File(filesDir, "data/current.txt"), current);
        byte[] fresh = "new package".getBytes(StandardCharsets.UTF_8);
        String freshMd5 = serveBlob(fresh);

        ResourceUpdateManager.UpdateSummary summary = syncWith("data/current.txt," + md5(current)
                + "|packages/base.pak," + PACKAGED_MD5
                + "|packages/new.pak," + freshMd5
                + "|bin/game.exe," + freshMd5);

        assertEquals(1, summary.updatedFiles);
        assertEquals(fresh.length, summary.totalDownloadBytes);
        assertEquals(PACKAGED_MD5, md5(read(new File(filesDir, "packages/base.pak"))));
        assertArrayEquals(fresh, read(new File(filesDir, "packages/new.pak")));
        assertFalse(new File(filesDir, "bin/game.exe").exists());
        // The log holds only the listing and one blob, proving neither the current file nor
        // base.pak was fetched.
        assertEquals(Arrays.asList("/game/update.txt", "/game/md5/" + freshMd5), server.requests);
        assertTrue(manifest(), manifest().contains("packages/base.pak") && manifest().contains("packages/new.pak"));
    }

    /**
     * The blob stored under the claimed hash has different contents, so verification fails. The
     * old target must survive, and the partial .download file must be removed.
     */
    @Test
    public void syncRejectsBlobWithWrongMd5AndKeepsTarget() throws Exception {
        File target = new File(filesDir, "packages/new.pak");
        write(target, "old".getBytes(StandardCharsets.UTF_8));
        String claimedMd5 = md5("expected".getBytes(StandardCharsets.UTF_8));
        write(new File(serverRoot.getRoot(), "game/md5/" + claimedMd5), "tampered".getBytes(StandardCharsets.UTF_8));

        assertSyncFails(null, "packages/new.pak," + claimedMd5, "MD5 mismatch for new.pak");
        assertEquals("old", new String(read(target), StandardCharsets.UTF_8));
        assertFalse(new File(filesDir, "packages/new.pak.download").exists());
    }

    @Test
    public void syncRejectsInvalidEntriesUnsafePathsAndEmptyBaseUrl() throws Exception {
        assertSyncFails(null, "packages/new.pak", "Invalid update entry");
        assertSyncFails(null, "packages/new.pak,not-an-md5", "Invalid update entry");
        assertSyncFails(null, "../escape.pak," + PACKAGED_MD5, "Unsafe update path");
        // A base URL of a single space counts as empty.
        assertSyncFails(" ", "", "Update server base url is empty");
        // The rejected "../" entry must not have written anything next to the files directory.
        assertFalse(new File(filesDir.getParentFile(), "escape.pak").exists());
    }

    /**
     * One server serves all three scenarios, and each sync first requests the listing, which fixes
     * the log indices. With Range honoured, the 8-byte partial produces "bytes=8-" and a 206 with
     * the remaining 12 bytes. The second partial is also 8 bytes, but a 200 response ignores its
     * range, and index 4 is a Range-free re-fetch. A 20-byte partial asks for bytes=20- and gets
     * 416, and index 7 shows a fresh full request.
     */
    @Test
    public void syncResumesPartialDownloadOn206AndRestartsWhenRangeIsIgnoredOrRefused() throws Exception {
        byte[] blob = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);
        String blobMd5 = serveBlob(blob);
        File resumed = new File(filesDir, "packages/resumed.pak");
        // A partial download lives beside the target with ".download" appended; here it holds the
        // first 8 bytes.
        write(new File(resumed.getPath() + ".download"), Arrays.copyOf(blob, 8));
        server = new StaticFileServer(serverRoot.getRoot(), 0);
        server.honourRange = true;
        syncWith("packages/resumed.pak," + blobMd5);
        assertArrayEquals(blob, read(resumed));
        assertEquals("/game/md5/" + blobMd5 + " bytes=8-", server.requests.get(1));
        assertEquals(2, server.requests.size());

        File restarted = new File(filesDir, "packages/restarted.pak");
        write(new File(restarted.getPath() + ".download"), "garbage!".getBytes(StandardCharsets.UTF_8));
        server.honourRange = false;
        syncWith("packages/restarted.pak," + blobMd5);
        assertArrayEquals(blob, read(restarted));
        assertEquals("/game/md5/" + blobMd5, server.requests.get(4));

        File finished = new File(filesDir, "packages/finished.pak");
        write(new File(finished.getPath() + ".download"), blob);
        server.honourRange = true;
        syncWith("packages/finished.pak," + blobMd5);
        assertArrayEquals(blob, read(finished));
        assertEquals("/game/md5/" + blobMd5, server.requests.get(7));
    }

    /**
     * A .pak file starting with the 8-byte header is cached without it, and a plain .pak is cached
     * as is. A non-.pak file is ignored. The manifest then lists only the resource_cache zips.
     */
    @Test
    public void warmDropsHeaderFromHeaderedPackagesAndCopiesPlainOnes() throws Exception {
        byte[] body = "zip body".getBytes(StandardCharsets.UTF_8);
        byte[] header = new byte[] {77, 85, 80, 48, 1, 0, 0, 0};
        byte[] headered = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, headered, header.length, body.length);
        write(new File(filesDir, "packages/headered.pak"), headered);
        write(new File(filesDir, "packages/plain.pak"), body);
        write(new File(filesDir, "packages/notes.txt"), body);

        ResourceUpdateManager.warmLocalResourcePackages(context, null);

        assertArrayEquals(body, read(new File(filesDir, "resource_cache/headered.zip")));
        assertArrayEquals(body, read(new File(filesDir, "resource_cache/plain.zip")));
        assertFalse(new File(filesDir, "resource_cache/notes.zip").exists());
        assertTrue(manifest(), manifest().contains("\"resource_cache/headered.zip\"")
                && manifest().contains("\"resource_cache/plain.zip\"") && !manifest().contains("packages/"));
    }

    /**
     * The cache file is altered after the first warm; a second warm must not rebuild it from the
     * unchanged package.
     */
    @Test
    public void warmLeavesFreshCacheAlone() throws Exception {
        write(new File(filesDir, "packages/plain.pak"), "original".getBytes(StandardCharsets.UTF_8));
        ResourceUpdateManager.warmLocalResourcePackages(context, null);
        File cache = new File(filesDir, "resource_cache/plain.zip");
        write(cache, "mutated!".getBytes(StandardCharsets.UTF_8));

        ResourceUpdateManager.warmLocalResourcePackages(context, null);
        assertEquals("mutated!", new String(read(cache), StandardCharsets.UTF_8));
    }

    /**
     * With no packages present, warming deletes an existing manifest instead of writing an empty
     * one.
     */
    @Test
    public void warmWithoutPackagesRemovesResourceManifest() throws Exception {
        write(new File(filesDir, "conf/resource_packages.json"), "{}".getBytes(StandardCharsets.UTF_8));
        ResourceUpdateManager.warmLocalResourcePackages(context, null);
        assertFalse(new File(filesDir, "conf/resource_packages.json").exists());
    }
}
