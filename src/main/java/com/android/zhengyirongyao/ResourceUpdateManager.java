package com.android.zhengyirongyao;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds only static methods and constants, and the private constructor blocks instances. No static
 * field is written, so each call reads the disk and the asset checksum list afresh and shares
 * nothing with other calls.
 */
final class ResourceUpdateManager {
    private static final String TAG = "ResourceUpdate";

    /**
     * The connect timeout bounds socket setup only; the read timeout applies to each blocking
     * read, not to a whole download.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 120000;
    /**
     * Counts total attempts, including the first. Four attempts means at most three waits between
     * them.
     */
    private static final int MAX_DOWNLOAD_RETRIES = 4;
    /**
     * The retry delay is this base times a multiplier (2 for HTTP 404, otherwise 1) times the
     * attempt number. For example, attempt 2 after a 404 waits 1200×2×2 = 4800 ms.
     */
    private static final long RETRY_BACKOFF_BASE_MS = 1200L;
    /**
     * Accepted together with 206 on resumed requests, so a server that refuses the range leads to
     * a restart from byte zero rather than a thrown error.
     */
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;
    /**
     * Progress reports inside one file are spaced at least this far apart, except for the first
     * chunk and the chunk that reaches the expected size.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 150L;
    /**
     * APK asset holding a JSON object whose "files" member maps each relative path to an object
     * with "md5" and "size" fields.
     */
    private static final String PACKAGED_CHECKSUM_MANIFEST_ASSET = "resource_asset_checksums.json";
    private static final String RESOURCE_CACHE_DIR = "resource_cache";
    /**
     * Matches exactly 32 lowercase hex digits; parseManifest lowercases the MD5 before testing it,
     * so uppercase input passes.
     */
    private static final Pattern MD5_PATTERN = Pattern.compile("^[0-9a-f]{32}$");
    /**
     * Compared byte by byte with the first four bytes read from a .pak file to decide whether its
     * body must be decoded.
     */
    private static final byte[] RESOURCE_PACKAGE_MAGIC = new byte[] {77, 85, 80, 48};
    /**
     * Header length in bytes: bytes 0 to 3 hold the magic and byte 4 holds the version. Bytes 5 to
     * 7 are never inspected, and the whole header is dropped from the cache copy.
     */
    private static final int RESOURCE_PACKAGE_HEADER_SIZE = 8;
    private static final byte RESOURCE_PACKAGE_VERSION = 1;
    // Placeholder: set the real 8-byte package XOR key here.
    private static final byte[] RESOURCE_PACKAGE_KEY = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Receives status text and per-file progress. It is called synchronously on the thread that
     * runs the update. Item numbers are 1-based, a total of -1 means unknown, and a speed of 0
     * means the speed was not measured.
     */
    interface ProgressCallback {
        void onStatusChanged(String status);
        void onFileProgress(
                int currentItem,
                int totalItems,
                String relativePath,
                long itemCompletedBytes,
                long itemTotalBytes,
                long itemSpeedBytesPerSec,
                long completedBytes,
                long totalBytes
        );
    }

    /**
     * One entry of the remote manifest. The MD5 is stored lowercase so that equals() comparisons
     * against bytesToHex output, which is also lowercase, match.
     */
    private static final class UpdateEntry {
        final String relativePath;
        final String md5;

        UpdateEntry(String relativePath, String md5) {
            this.relativePath = relativePath;
            this.md5 = md5.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Checksum and byte size of an APK asset. A null MD5 becomes an empty string, so equals()
     * against it never throws. Size is -1 when the checksum JSON omits it, and callers clamp it to
     * 0 before summing.
     */
    private static final class PackagedAssetEntry {
        final String md5;
        final long size;

        PackagedAssetEntry(String md5, long size) {
            this.md5 = md5 == null ? "" : md5.toLowerCase(Locale.ROOT);
            this.size = size;
        }
    }

    /**
     * Pairs the raw manifest text with the remote folder that holds the downloadable files, which
     * are named by their MD5.
     */
    private static final class RemoteManifest {
        final String blobFolder;
        final String body;

        RemoteManifest(String blobFolder, String body) {
            this.blobFolder = blobFolder;
            this.body = body;
        }
    }

    /**
     * Result of sync. totalDownloadBytes sums the installed file lengths.
     */
    static final class UpdateSummary {
        final int totalFiles;
        final int updatedFiles;
        final long totalDownloadBytes;

        UpdateSummary(int totalFiles, int updatedFiles, long totalDownloadBytes) {
            this.totalFiles = totalFiles;
            this.updatedFiles = updatedFiles;
            this.totalDownloadBytes = totalDownloadBytes;
        }
    }

    private ResourceUpdateManager() {
    }

    /**
     * Copies only checksum-list entries whose path starts with packages/ (case-insensitive,
     * backslashes accepted). Each is copied only when no file exists at the target; an existing
     * file is kept without any MD5 check. Entries are processed in sorted path order, and the .pak
     * manifest is rebuilt at the end.
     */
    static void ensurePackagedResourcesInstalled(Context context, ProgressCallback callback) throws IOException {
        Map<String, PackagedAssetEntry> packagedAssets = loadPackagedAssetChecksums(context);
        List<String> persistentPaths = new ArrayList<>();
        long totalBytes = 0L;
        for (Map.Entry<String, PackagedAssetEntry> entry : packagedAssets.entrySet()) {
            if (!isPersistentPackagedResource(entry.getKey())) {
                continue;
            }
            persistentPaths.add(entry.getKey());
            // A size of -1 (missing from the JSON) adds nothing. The total is therefore an
            // estimate from the checksum list, while completedBytes below uses real file lengths,
            // so the two can differ.
            totalBytes += Math.max(0L, entry.getValue().size);
        }
        // Sorting fixes the order in which items are numbered, which a plain HashMap iteration
        // would not.
        Collections.sort(persistentPaths);

        long completedBytes = 0L;
        int itemIndex = 0;
        for (String relativePath : persistentPaths) {
            itemIndex++;
            PackagedAssetEntry packaged = packagedAssets.get(relativePath);
            // Resolution rejects paths that would leave filesDir once made canonical.
            File target = resolveLocalFile(context.getFilesDir(), relativePath);
            if (callback != null) {
                callback.onStatusChanged("Preparing local resources: " + relativePath);
            }
            // A fresh copy is checked against the packaged MD5 inside copyPackagedAsset, and a
            // mismatch throws, which aborts the whole bootstrap.
            if (!target.isFile()) {
                copyPackagedAsset(context.getAssets(), relativePath, target, packaged.md5, false);
                Log.i(TAG, "bootstrap installed APK asset into filesDir: path=" + relativePath
                        + ", size=" + target.length());
            }
            completedBytes += Math.max(0L, target.length());
            if (callback != null) {
                callback.onFileProgress(
                        itemIndex,
                        persistentPaths.size(),
                        relativePath,
                        target.length(),
                        target.length(),
                        0L,
                        completedBytes,
                        totalBytes
                );
            }
        }
        // Runs only after every copy succeeded, so the manifest lists whatever .pak files are now
        // in packages/.
        writeLocalResourceManifest(context.getFilesDir());
        Log.i(TAG, "packaged resource bootstrap complete: packagedFiles=" + persistentPaths.size()
                + ", filesDir=" + context.getFilesDir().getAbsolutePath());
    }

    /**
     * Builds a decoded .zip cache for every .pak in filesDir/packages and then points the resource
     * manifest at resource_cache instead of packages. When the folder is missing or empty, the
     * manifest is deleted instead. If no entry is a regular .pak file, the empty list also ends
     * with the manifest being deleted.
     */
    static void warmLocalResourcePackages(Context context, ProgressCallback callback) throws IOException {
        File[] files = new File(context.getFilesDir(), "packages").listFiles();
        // listFiles returns null when the directory does not exist.
        if (files == null || files.length == 0) {
            writeLocalResourceManifest(context.getFilesDir());
            return;
        }

        List<File> pakFiles = new ArrayList<>();
        long totalBytes = 0L;
        for (File file : files) {
            // Only regular files ending in .pak, compared case-insensitively, are cached; anything
            // else in the folder is ignored.
            if (!file.isFile() || !file.getName().toLowerCase(Locale.ROOT).endsWith(".pak")) {
                continue;
            }
            pakFiles.add(file);
            totalBytes += Math.max(0L, file.length());
        }
        // Name order, ignoring case, matches the order the manifest writer uses, so progress
        // numbering follows the manifest.
        Collections.sort(pakFiles, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });

        // A single 256 KiB buffer is reused for every package, since preparePackageCache runs them
        // one after another.
        byte[] buffer = new byte[262144];
        List<File> readyPackages = new ArrayList<>();
        File cacheDir = new File(context.getFilesDir(), RESOURCE_CACHE_DIR);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("Failed to create resource cache: " + cacheDir.getAbsolutePath());
        }

        long completedBytes = 0L;
        int itemIndex = 0;
        for (File file : pakFiles) {
            itemIndex++;
            // For example, packages/core.pak maps to resource_cache/core.zip.
            File cachePackage = buildCacheFile(cacheDir, file);
            // Returns the source length, or the written length if that is larger, so overall
            // progress is measured in source bytes.
            long readableBytes = preparePackageCache(
                    file,
                    cachePackage,
                    buffer,
                    callback,
                    itemIndex,
                    pakFiles.size(),
                    completedBytes,
                    totalBytes
            );
            readyPackages.add(cachePackage);
            completedBytes += Math.max(0L, readableBytes);
        }

        // The manifest lists each ready package as resource_cache/<name>.zip.
        writeLocalResourceManifest(context.getFilesDir(), readyPackages, RESOURCE_CACHE_DIR);
        Log.i(TAG, "local resource package cache ready: packageCount=" + readyPackages.size()
                + ", bytes=" + completedBytes);
    }

    /**
     * Copies source into target through a .tmp file and skips the work when isFreshCache accepts
     * the existing target. A source that starts with the package header loses those 8 bytes and
     * has its body XOR-decoded; any other source is copied byte for byte. The result is at least
     * the source length, so callers always advance progress by the full file.
     */
    private static long preparePackageCache(
            File source,
            File target,
            byte[] buffer,
            ProgressCallback callback,
            int itemIndex,
            int totalItems,
            long completedBytesBeforeFile,
            long totalBytes
    ) throws IOException {
        long sourceBytes = source.length();
        // A fresh cache still gets a full-progress report, so the caller's item count and byte
        // totals stay consistent.
        if (isFreshCache(source, target)) {
            if (callback != null) {
                callback.onStatusChanged("正在准备游戏资源: " + source.getName());
                callback.onFileProgress(
                        itemIndex,
                        totalItems,
                        source.getName(),
                        sourceBytes,
                        sourceBytes,
                        0L,
                        completedBytesBeforeFile + sourceBytes,
                        totalBytes
                );
            }
            return sourceBytes;
        }

        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create cache directory: " + parent.getAbsolutePath());
        }
        // A temp file left by an interrupted run is removed first. Failing to remove it is an
        // error, so stale bytes are never renamed into place.
        File tempFile = new File(target.getAbsolutePath() + ".tmp");
        if (tempFile.exists() && !tempFile.delete()) {
            throw new IOException("Failed to reset resource cache: " + tempFile.getAbsolutePath());
        }

        if (callback != null) {
            callback.onStatusChanged("正在准备游戏资源: " + source.getName());
        }

        long fileCompletedBytes = 0L;
        long lastProgressSentMs = 0L;
        byte[] header = new byte[RESOURCE_PACKAGE_HEADER_SIZE];
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(source));
             FileOutputStream fileOutput = new FileOutputStream(tempFile);
             BufferedOutputStream output = new BufferedOutputStream(fileOutput)) {
            // A single read fills at most 8 bytes and may return fewer, or -1 for an empty file. A
            // short read fails the header test, and those bytes are then written through
            // unchanged.
            int headerCount = input.read(header);
            // Obfuscated packages drop their header and have the body XOR-decoded.
            boolean obfuscatedHeader = isObfuscatedPackageHeader(header, headerCount);
            // For plain files, the bytes already read are written first, so the copy stays
            // byte-identical to the source.
            if (!obfuscatedHeader && headerCount > 0) {
                output.write(header, 0, headerCount);
                fileCompletedBytes += headerCount;
            }

            while (true) {
                int count = input.read(buffer);
                if (count == -1) {
                    break;
                }
                // In the header case, fileCompletedBytes counts body bytes only, so the key index
                // starts at body offset 0. For example, body byte 10 uses key[10 % 8], which is
                // key[2], whatever chunk it arrives in.
                if (obfuscatedHeader) {
                    for (int i = 0; i < count; i++) {
                        buffer[i] = (byte) (
                                (buffer[i] ^
                                        RESOURCE_PACKAGE_KEY[(int) ((fileCompletedBytes + i) % RESOURCE_PACKAGE_KEY.length)])
                                        & 0xFF
                        );
                    }
                }
                output.write(buffer, 0, count);
                fileCompletedBytes += count;
                if (callback != null) {
                    long now = System.currentTimeMillis();
                    // The 8 header bytes are added back, so progress is measured against the
                    // source length. For example, with a 1000-byte source, 992 decoded body bytes
                    // report 1000, which triggers the final report.
                    long progressBytes = obfuscatedHeader
                            ? fileCompletedBytes + RESOURCE_PACKAGE_HEADER_SIZE
                            : fileCompletedBytes;
                    // The first chunk is always reported, then at most one report per interval,
                    // plus the chunk that reaches the source size.
                    if (lastProgressSentMs == 0L ||
                            now - lastProgressSentMs >= PROGRESS_UPDATE_INTERVAL_MS ||
                            progressBytes >= sourceBytes) {
                        callback.onFileProgress(
                                itemIndex,
                                totalItems,
                                source.getName(),
                                progressBytes,
                                sourceBytes,
                                0L,
                                completedBytesBeforeFile + progressBytes,
                                totalBytes
                        );
                        lastProgressSentMs = now;
                    }
                }
            }
            // Flushing and syncing the file descriptor before the rename means the renamed cache
            // holds its full contents on disk.
            output.flush();
            fileOutput.getFD().sync();
        } catch (IOException | RuntimeException e) {
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "failed to remove temp resource cache: " + tempFile.getAbsolutePath());
            }
            throw e;
        }

        // renameTo is not guaranteed to overwrite an existing file, so the old cache is deleted
        // first. Between the delete and the rename, no cache file exists.
        if (target.exists() && !target.delete()) {
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "failed to remove temp resource cache: " + tempFile.getAbsolutePath());
            }
            throw new IOException("Failed to replace resource cache: " + target.getAbsolutePath());
        }
        if (!tempFile.renameTo(target)) {
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "failed to remove temp resource cache: " + tempFile.getAbsolutePath());
            }
            throw new IOException("Failed to install resource cache: " + target.getAbsolutePath());
        }
        // Giving the cache the source's timestamp lets isFreshCache reject the cache as soon as
        // the source file changes to a newer time.
        target.setLastModified(source.lastModified());
        return Math.max(sourceBytes, fileCompletedBytes);
    }

    /**
     * Treats the cache as current when it is a regular file, is no older than the source, and has
     * either the source length (plain copy) or the source length minus 8 (header stripped). For
     * example, a 4096-byte source accepts a cache of 4096 or 4088 bytes. The content itself is
     * never compared.
     */
    private static boolean isFreshCache(File source, File cache) {
        if (!cache.isFile()) {
            return false;
        }
        if (cache.lastModified() < source.lastModified()) {
            return false;
        }
        long sourceBytes = source.length();
        long cacheBytes = cache.length();
        // The size guard stops a source of 8 bytes or fewer from matching an empty or negative
        // cache length.
        return sourceBytes == cacheBytes || (sourceBytes > RESOURCE_PACKAGE_HEADER_SIZE &&
                cacheBytes == sourceBytes - RESOURCE_PACKAGE_HEADER_SIZE);
    }

    /**
     * Replaces the last extension with .zip, for example data.v2.pak becomes data.v2.zip. A name
     * whose only dot is at index 0, such as ".pak", keeps that name and gains .zip.
     */
    private static File buildCacheFile(File cacheDir, File source) {
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(cacheDir, base + ".zip");
    }

    /**
     * True only when a full 8-byte header was read, its first four bytes equal the magic, and byte
     * 4 equals the version constant.
     */
    private static boolean isObfuscatedPackageHeader(byte[] header, int count) {
        if (count < RESOURCE_PACKAGE_HEADER_SIZE) {
            return false;
        }
        return header[0] == RESOURCE_PACKAGE_MAGIC[0] &&
                header[1] == RESOURCE_PACKAGE_MAGIC[1] &&
                header[2] == RESOURCE_PACKAGE_MAGIC[2] &&
                header[3] == RESOURCE_PACKAGE_MAGIC[3] &&
                header[4] == RESOURCE_PACKAGE_VERSION;
    }

    /**
     * Runs the remote update. It fetches the manifest, decides per entry whether to skip, copy
     * from the APK, or download, and only then downloads the queued files one at a time. The
     * manifest base URL falls back to the download base URL. In the summary, both file counts
     * equal the number of downloads; files copied from the APK count in neither.
     */
    static UpdateSummary sync(
            Context context,
            String remoteBaseUrl,
            String remoteManifestBaseUrl,
            String remoteFolder,
            String manifestFileName,
            ProgressCallback callback
    ) throws IOException {
        String normalizedBaseUrl = normalizeBaseUrl(remoteBaseUrl);
        // Normalization turns null, blank or slash-only input into an empty string, which stops
        // the run before any network access.
        if (normalizedBaseUrl.isEmpty()) {
            throw new IOException("Update server base url is empty");
        }
        String normalizedManifestBaseUrl = normalizeBaseUrl(remoteManifestBaseUrl);
        if (normalizedManifestBaseUrl.isEmpty()) {
            normalizedManifestBaseUrl = normalizedBaseUrl;
        }

        Log.i(TAG, "sync start: downloadBase=" + normalizedBaseUrl
                + ", manifestBase=" + normalizedManifestBaseUrl
                + ", remoteFolder=" + remoteFolder
                + ", manifestFile=" + manifestFileName
                + ", filesDir=" + context.getFilesDir().getAbsolutePath());
        if (callback != null) {
            callback.onStatusChanged("正在拉取更新清单...");
        }
        // The manifest request carries a cache-busting query and no-cache headers, so an
        // intermediate cache does not serve an old list.
        RemoteManifest remoteManifest = fetchRemoteManifest(
                normalizedManifestBaseUrl,
                remoteFolder,
                manifestFileName
        );
        // A malformed entry throws here, before any local file is touched.
        List<UpdateEntry> entries = parseManifest(remoteManifest.body);
        Map<String, PackagedAssetEntry> packagedAssets = loadPackagedAssetChecksums(context);
        Log.i(TAG, "manifest ready: blobFolder=" + remoteManifest.blobFolder
                + ", remoteEntries=" + entries.size()
                + ", packagedChecksums=" + packagedAssets.size());
        // Even an empty update list refreshes conf/resource_packages.json to match what is already
        // on disk.
        if (entries.isEmpty()) {
            writeLocalResourceManifest(context.getFilesDir());
            return new UpdateSummary(0, 0, 0L);
        }

        List<UpdateEntry> entriesToDownload = new ArrayList<>();
        for (UpdateEntry entry : entries) {
            File target = resolveLocalFile(context.getFilesDir(), entry.relativePath);
            // A missing target yields an empty string, which never equals a manifest MD5 because
            // those were checked to be 32 hex digits.
            String currentMd5 = computeFileMd5(target);
            if (entry.md5.equals(currentMd5)) {
                Log.i(TAG, "decision=skip source=filesDir path=" + entry.relativePath
                        + " md5=" + currentMd5 + " size=" + target.length());
                continue;
            }

            // When the checksum JSON lacks the path, the asset is hashed directly. The result is
            // remembered in the map for the rest of this call only, and null comes back when the
            // APK has no such asset.
            PackagedAssetEntry packaged = packagedAssets.get(entry.relativePath);
            if (packaged == null) {
                packaged = computePackagedAssetEntry(context.getAssets(), entry.relativePath);
                if (packaged != null) {
                    packagedAssets.put(entry.relativePath, packaged);
                }
            }
            // With replaceExisting set to true, the mismatching local file is overwritten. The
            // stale .download file is then removed so a later download cannot resume from bytes of
            // an older version.
            if (packaged != null && entry.md5.equals(packaged.md5)) {
                copyPackagedAsset(context.getAssets(), entry.relativePath, target, packaged.md5, true);
                deletePartialDownload(target);
                Log.i(TAG, "decision=copy source=apkAsset target=filesDir path=" + entry.relativePath
                        + " md5=" + packaged.md5 + " size=" + packaged.size);
            } else {
                entriesToDownload.add(entry);
                Log.i(TAG, "decision=download path=" + entry.relativePath
                        + " remoteMd5=" + entry.md5
                        + " localMd5=" + emptyAsMissing(currentMd5)
                        + " packagedMd5=" + (packaged == null ? "missing" : emptyAsMissing(packaged.md5)));
            }
        }
        Log.i(TAG, "update decisions complete: total=" + entries.size()
                + ", downloads=" + entriesToDownload.size()
                + ", skipped=" + (entries.size() - entriesToDownload.size()));

        // The overall byte total is unknown before the downloads run, so -1 is passed as the
        // overall total throughout.
        int totalFiles = entriesToDownload.size();
        int currentFile = 0;
        long totalDownloadedBytes = 0L;
        for (UpdateEntry entry : entriesToDownload) {
            currentFile++;
            if (callback != null) {
                callback.onStatusChanged("正在下载 " + entry.relativePath);
                // The first report for each file uses -1 as the file size, because the size is
                // known only once the response arrives.
                callback.onFileProgress(
                        currentFile,
                        totalFiles,
                        entry.relativePath,
                        0L,
                        -1L,
                        0L,
                        totalDownloadedBytes,
                        -1L
                );
            }
            File target = resolveLocalFile(context.getFilesDir(), entry.relativePath);
            // Files are addressed by content, as <base>/<blobFolder>/<md5>, so the relative path
            // is not part of the URL, and two entries with the same MD5 fetch the same blob.
            String downloadUrl = buildRemoteUrl(normalizedBaseUrl, remoteManifest.blobFolder, entry.md5);
            long downloaded = downloadAndReplaceFile(
                    downloadUrl,
                    target,
                    entry.md5,
                    callback,
                    currentFile,
                    totalFiles,
                    entry.relativePath,
                    totalDownloadedBytes,
                    -1L
            );
            totalDownloadedBytes += Math.max(downloaded, 0L);
        }

        if (callback != null) {
            callback.onStatusChanged("正在生成本地资源清单...");
        }
        writeLocalResourceManifest(context.getFilesDir());
        Log.i(TAG, "sync complete: downloadedFiles=" + totalFiles
                + ", downloadedBytes=" + totalDownloadedBytes);
        return new UpdateSummary(totalFiles, totalFiles, Math.max(-1L, totalDownloadedBytes));
    }

    /**
     * Trims whitespace, then removes every trailing slash; for example, " x/root// " becomes
     * "x/root". Null becomes an empty string, which sync treats as not configured.
     */
    private static String normalizeBaseUrl(String remoteBaseUrl) {
        if (remoteBaseUrl == null) {
            return "";
        }
        String trimmed = remoteBaseUrl.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * The blob folder is always the remote folder plus "md5", or just "md5" when the folder is
     * blank. A manifest that is empty after trimming is an error rather than an empty update.
     */
    private static RemoteManifest fetchRemoteManifest(
            String remoteBaseUrl,
            String remoteFolder,
            String manifestFileName
    ) throws IOException {
        String manifestFile = normalizeManifestFile(manifestFileName);
        String manifestUrl = buildRemoteUrl(remoteBaseUrl, remoteFolder, manifestFile);
        String manifest = downloadText(manifestUrl, true);
        if (manifest.trim().isEmpty()) {
            throw new IOException("Update manifest is empty");
        }
        String blobFolder = joinRemoteFolders(remoteFolder, "md5");
        Log.i(TAG, "using MD5 pool manifest: manifest=" + manifestFile + ", blobFolder=" + blobFolder);
        return new RemoteManifest(blobFolder, manifest);
    }

    /**
     * Leading slashes are removed, and an empty or null name falls back to update.txt.
     */
    private static String normalizeManifestFile(String manifestFileName) {
        String value = manifestFileName == null ? "" : manifestFileName.trim();
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        if (value.isEmpty()) {
            value = "update.txt";
        }
        return value;
    }

    /**
     * Joins two path segments with exactly one slash at the join. Either side may be blank, in
     * which case the other side is returned alone.
     */
    private static String joinRemoteFolders(String left, String right) {
        String cleanLeft = trimRemotePath(left);
        String cleanRight = trimRemotePath(right);
        if (cleanLeft.isEmpty()) {
            return cleanRight;
        }
        if (cleanRight.isEmpty()) {
            return cleanLeft;
        }
        return cleanLeft + "/" + cleanRight;
    }

    /**
     * Removes whitespace and all slashes at both ends. Inner repeated slashes are kept as they
     * are.
     */
    private static String trimRemotePath(String value) {
        String result = value == null ? "" : value.trim();
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The base is used as given and must already lack a trailing slash (normalizeBaseUrl ensures
     * this). For example, base "b", folder "/r/" and path " /x.txt" give "b/r/x.txt".
     */
    private static String buildRemoteUrl(String remoteBaseUrl, String remoteFolder, String relativePath) {
        String normalizedFolder = trimRemotePath(remoteFolder);
        String normalizedPath = relativePath == null ? "" : relativePath.trim();
        while (normalizedPath.startsWith("/")) {
            normalizedPath = normalizedPath.substring(1);
        }
        if (normalizedFolder.isEmpty()) {
            return remoteBaseUrl + "/" + normalizedPath;
        }
        return remoteBaseUrl + "/" + normalizedFolder + "/" + normalizedPath;
    }

    /**
     * Reads the whole response body into memory, decodes it as UTF-8 and trims it. The connection
     * is disconnected in every case, including errors.
     */
    private static String downloadText(String fileUrl, boolean avoidCache) throws IOException {
        HttpURLConnection connection = null;
        try {
            String requestUrl = avoidCache ? appendCacheBuster(fileUrl) : fileUrl;
            connection = openConnection(requestUrl, "GET", 0L, false, avoidCache);
            try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                byte[] bytes = readFully(inputStream);
                return new String(bytes, StandardCharsets.UTF_8).trim();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Adds the current time in milliseconds as a query parameter, using & when the URL already has
     * a query, so each request has a unique URL.
     */
    private static String appendCacheBuster(String fileUrl) {
        String separator = fileUrl.contains("?") ? "&" : "?";
        return fileUrl + separator + "_android_time=" + System.currentTimeMillis();
    }

    /**
     * Plain GET with no range, no partial-response handling and no cache-busting headers.
     */
    private static HttpURLConnection openConnection(String fileUrl) throws IOException {
        return openConnection(fileUrl, "GET", 0L, false, false);
    }

    private static HttpURLConnection openConnection(
            String fileUrl,
            String method,
            long startOffset,
            boolean allowPartial
    ) throws IOException {
        return openConnection(fileUrl, method, startOffset, allowPartial, false);
    }

    /**
     * Sends the request and reads the status before returning. A range header is added only for a
     * positive offset. A 206 or 416 response is returned to the caller only when allowPartial is
     * set and an offset was requested; any other non-2xx status throws an IOException whose
     * message starts with "HTTP <code>", and calculateRetryDelayMs searches that text for 404.
     */
    private static HttpURLConnection openConnection(
            String fileUrl,
            String method,
            long startOffset,
            boolean allowPartial,
            boolean avoidCache
    ) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "close");
        // Asking for identity encoding keeps Content-Length equal to the bytes written to disk,
        // which the resume offset and the completeness check rely on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "MU-Android-Launcher-ResourceUpdater/1.0");
        connection.setRequestProperty("X-MU-Launcher-Platform", "android");
        connection.setRequestProperty("X-MU-Update-Client", "resource-updater");
        if (avoidCache) {
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
            connection.setRequestProperty("Pragma", "no-cache");
        }
        connection.setRequestMethod(method);
        if (startOffset > 0) {
            connection.setRequestProperty("Range", "bytes=" + startOffset + "-");
        }
        connection.connect();
        int responseCode = connection.getResponseCode();
        Log.i(TAG, "http response: method=" + method
                + ", code=" + responseCode
                + ", rangeStart=" + startOffset
                + ", contentLength=" + connection.getContentLengthLong()
                + ", url=" + fileUrl);
        if (allowPartial && startOffset > 0 &&
                (responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == HTTP_RANGE_NOT_SATISFIABLE)) {
            return connection;
        }
        // Integer division keeps any 2xx status. For example, 304 gives 3 and throws, while 206
        // without allowPartial gives 2 and is accepted.
        if (responseCode / 100 != 2) {
            throw new IOException("HTTP " + responseCode + " for " + fileUrl);
        }
        return connection;
    }

    /**
     * Returns a mutable map, which sync extends with checksums computed on demand. Any failure (a
     * missing asset, bad JSON) is logged and leaves the map with whatever was parsed so far.
     * Entries without an MD5 are skipped, and a missing size becomes -1.
     */
    private static Map<String, PackagedAssetEntry> loadPackagedAssetChecksums(Context context) {
        Map<String, PackagedAssetEntry> result = new HashMap<>();
        try (InputStream stream = context.getAssets().open(PACKAGED_CHECKSUM_MANIFEST_ASSET)) {
            String json = new String(readFully(stream), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(json);
            JSONObject files = root.optJSONObject("files");
            if (files == null) {
                Log.w(TAG, "packaged checksum manifest has no files object");
                return result;
            }
            Iterator<String> paths = files.keys();
            while (paths.hasNext()) {
                String path = paths.next();
                JSONObject entry = files.optJSONObject(path);
                if (entry == null) {
                    continue;
                }
                String md5 = entry.optString("md5", "").trim();
                if (!md5.isEmpty()) {
                    result.put(path, new PackagedAssetEntry(md5, entry.optLong("size", -1L)));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "packaged checksum manifest unavailable; assets will be hashed on demand", e);
        }
        return result;
    }

    /**
     * Backslashes are converted and case is ignored, so "Packages\\a.pak" counts as persistent.
     */
    private static boolean isPersistentPackagedResource(String relativePath) {
        String normalized = relativePath == null ? "" : relativePath.replace('\\', '/').toLowerCase(Locale.ROOT);
        return normalized.startsWith("packages/");
    }

    /**
     * Streams the asset into a .asset-install temp file while hashing it, checks the hash, then
     * replaces the target. A null or empty expected MD5 skips the check. With replaceExisting set
     * to false, an existing target is left alone, and this is checked both before and after the
     * copy.
     */
    private static void copyPackagedAsset(
            AssetManager assets,
            String relativePath,
            File target,
            String expectedMd5,
            boolean replaceExisting
    ) throws IOException {
        if (!replaceExisting && target.isFile()) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory: " + parent.getAbsolutePath());
        }

        File tempFile = new File(target.getAbsolutePath() + ".asset-install");
        if (tempFile.exists() && !tempFile.delete()) {
            throw new IOException("Failed to reset temp asset file: " + tempFile.getAbsolutePath());
        }

        MessageDigest digest = getMd5Digest();
        byte[] buffer = new byte[65536];
        try (InputStream inputStream = new BufferedInputStream(assets.open(relativePath));
             FileOutputStream fileOutput = new FileOutputStream(tempFile);
             BufferedOutputStream outputStream = new BufferedOutputStream(fileOutput)) {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
                digest.update(buffer, 0, count);
            }
            outputStream.flush();
            fileOutput.getFD().sync();
        } catch (IOException | RuntimeException e) {
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "failed to remove temp asset file: " + tempFile.getAbsolutePath());
            }
            throw e;
        }

        // The hash covers exactly the bytes written to the temp file, so a match shows the
        // installed copy is complete.
        String actualMd5 = bytesToHex(digest.digest());
        if (expectedMd5 != null && !expectedMd5.isEmpty() && !expectedMd5.equalsIgnoreCase(actualMd5)) {
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "failed to remove temp asset file: " + tempFile.getAbsolutePath());
            }
            throw new IOException("Packaged asset MD5 mismatch for " + relativePath);
        }

        // Another writer may have installed the file meanwhile; keep it unless replacing.
        if (!replaceExisting && target.isFile()) {
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "failed to remove temp asset file: " + tempFile.getAbsolutePath());
            }
            return;
        }
        // The old file is deleted before the rename, because renameTo may not overwrite an
        // existing file.
        if (target.exists() && !target.delete()) {
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "failed to remove temp asset file: " + tempFile.getAbsolutePath());
            }
            throw new IOException("Failed to replace file: " + target.getAbsolutePath());
        }
        if (!tempFile.renameTo(target)) {
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "failed to remove temp asset file: " + tempFile.getAbsolutePath());
            }
            throw new IOException("Failed to install packaged asset: " + target.getAbsolutePath());
        }
        // After a successful rename the temp file is normally gone, so this only removes a
        // leftover.
        if (tempFile.exists() && !tempFile.delete()) {
            Log.w(TAG, "failed to remove temp asset file: " + tempFile.getAbsolutePath());
        }
    }

    /**
     * Hashes the asset and counts its bytes without copying it. Returns null when no MD5 digest is
     * available or when the asset cannot be opened or read, for example when the APK does not
     * contain it.
     */
    private static PackagedAssetEntry computePackagedAssetEntry(AssetManager assets, String relativePath) {
        MessageDigest digest;
        try {
            digest = getMd5Digest();
        } catch (IOException e) {
            Log.e(TAG, "cannot create MD5 digest for APK asset: " + relativePath, e);
            return null;
        }
        byte[] buffer = new byte[65536];
        long size = 0L;
        try (InputStream inputStream = new BufferedInputStream(assets.open(relativePath))) {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
                size += count;
            }
        } catch (IOException e) {
            return null;
        }
        String md5 = bytesToHex(digest.digest());
        Log.w(TAG, "computed missing APK asset checksum on demand: path=" + relativePath
                + ", md5=" + md5 + ", size=" + size);
        return new PackagedAssetEntry(md5, size);
    }

    /**
     * The .download suffix must match the temp name in downloadAndReplaceFile, or a stale partial
     * file would survive and be resumed.
     */
    private static void deletePartialDownload(File target) {
        File partFile = new File(target.getAbsolutePath() + ".download");
        if (partFile.exists() && !partFile.delete()) {
            Log.w(TAG, "failed to remove stale partial download: " + partFile.getAbsolutePath());
        }
    }

    private static String emptyAsMissing(String value) {
        return value == null || value.isEmpty() ? "missing" : value;
    }

    /**
     * Copies the stream into a temp file in the default temp directory, then reads that file back
     * into an array of the file's length. The temp file is deleted in the finally block whether or
     * not reading succeeds.
     */
    private static byte[] readFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        File tempFile = File.createTempFile("muport-update-buffer", ".tmp");
        try {
            try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }

            int length = (int) tempFile.length();
            byte[] result = new byte[length];
            int offset = 0;
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(tempFile))) {
                while (offset < result.length) {
                    int read = input.read(result, offset, result.length - offset);
                    if (read == -1) {
                        break;
                    }
                    offset += read;
                }
            }
            return result;
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Expects "path,md5|path,md5|…": entries are split on |, and blank entries are skipped. Each
     * entry needs exactly one comma, so a path containing a comma is rejected. .exe and .dll
     * entries are dropped before the MD5 check, so "a.pak,<32 hex>|x.exe,zz" yields one entry
     * without an error.
     */
    private static List<UpdateEntry> parseManifest(String manifestText) throws IOException {
        if (manifestText == null || manifestText.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<UpdateEntry> entries = new ArrayList<>();
        for (String line : manifestText.split("\\|")) {
            String entryText = line.trim();
            if (entryText.isEmpty()) {
                continue;
            }
            String[] parts = entryText.split(",");
            if (parts.length != 2) {
                throw new IOException("Invalid update entry: " + entryText);
            }
            String relativePath = sanitizeRelativePath(parts[0]);
            if (isIgnoredAndroidFile(relativePath)) {
                continue;
            }
            String md5 = parts[1].trim().toLowerCase(Locale.ROOT);
            if (relativePath.isEmpty() || !MD5_PATTERN.matcher(md5).matches()) {
                throw new IOException("Invalid update entry: " + entryText);
            }
            entries.add(new UpdateEntry(relativePath, md5));
        }
        return entries;
    }

    private static boolean isIgnoredAndroidFile(String relativePath) {
        String lowerPath = relativePath == null ? "" : relativePath.toLowerCase(Locale.ROOT);
        return lowerPath.endsWith(".exe") || lowerPath.endsWith(".dll");
    }

    /**
     * Trims the path, turns backslashes into slashes, removes leading slashes and rejects ".."
     * segments. For example, "\\data\\a.pak" becomes "data/a.pak".
     */
    private static String sanitizeRelativePath(String relativePath) throws IOException {
        String path = relativePath == null ? "" : relativePath.trim().replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.contains("../") || path.contains("..\\") || path.equals("..")) {
            throw new IOException("Unsafe update path: " + relativePath);
        }
        return path;
    }

    /**
     * Compares canonical paths, which resolves symbolic links and "." segments, and rejects a
     * target whose canonical form does not start with the base directory's canonical form.
     */
    private static File resolveLocalFile(File baseDir, String relativePath) throws IOException {
        File target = new File(baseDir, sanitizeRelativePath(relativePath));
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath)) {
            throw new IOException("Resolved path escapes app dir: " + relativePath);
        }
        return target;
    }

    /**
     * Downloads into <target>.download for up to four attempts, resuming from the bytes already
     * present. After the loop it checks the MD5 of the temp file and renames it over the target. A
     * partial file left by a failed attempt stays for the next attempt or the next sync. Returns
     * the installed file length.
     */
    private static long downloadAndReplaceFile(
            String fileUrl,
            File targetFile,
            String expectedMd5,
            ProgressCallback callback,
            int currentItem,
            int totalItems,
            String relativePath,
            long completedBytesBeforeFile,
            long overallTotalBytes
    ) throws IOException {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory: " + parent.getAbsolutePath());
        }

        File tempFile = new File(targetFile.getAbsolutePath() + ".download");
        // The start time is set once per file, so the reported speed averages over every attempt
        // and includes resumed bytes. For example, 3,000,000 bytes after 1,500 ms reports
        // 2,000,000 bytes per second.
        long speedStartMs = System.currentTimeMillis();
        long lastProgressSentMs = 0L;
        for (int attempt = 1; attempt <= MAX_DOWNLOAD_RETRIES; attempt++) {
            HttpURLConnection connection = null;
            try {
                // The length of the existing partial file becomes the range start, so a second
                // attempt continues where the first stopped.
                long resumeOffset = tempFile.exists() ? tempFile.length() : 0L;
                Log.i(TAG, "download attempt=" + attempt + "/" + MAX_DOWNLOAD_RETRIES
                        + " path=" + relativePath
                        + " resumeBytes=" + resumeOffset
                        + " url=" + fileUrl);
                connection = openConnection(fileUrl, "GET", resumeOffset, true);
                // Bytes are appended only when the server answered 206. A 200 means the range was
                // ignored and the body starts at byte zero.
                boolean appendMode = resumeOffset > 0 &&
                        connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                if (resumeOffset > 0 && !appendMode) {
                    // Server ignored or refused (416) the range request: restart from scratch.
                    resumeOffset = 0L;
                    if (!tempFile.delete()) {
                        throw new IOException("Failed to reset temp file: " + tempFile.getAbsolutePath());
                    }
                    connection.disconnect();
                    // The offset is now zero, so any non-2xx status throws and goes to the retry
                    // handling.
                    connection = openConnection(fileUrl, "GET", 0L, true);
                }

                // For a 206 response, Content-Length covers only the remaining body, so the
                // expected total adds the resume offset. For example, 4 MB on disk plus a 6 MB
                // body gives 10 MB. -1 means the length is unknown.
                long expectedBodyBytes = connection.getContentLengthLong();
                long expectedTotalBytes = appendMode && expectedBodyBytes > 0
                        ? resumeOffset + expectedBodyBytes
                        : expectedBodyBytes;
                long downloadedBytes = resumeOffset;
                try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                     BufferedOutputStream outputStream = new BufferedOutputStream(
                             new FileOutputStream(tempFile, appendMode)
                     )) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                        downloadedBytes += count;
                        if (callback != null) {
                            long now = System.currentTimeMillis();
                            // Skips the report while the last one was recent and the expected
                            // total is not yet reached. The very first chunk of the file is always
                            // reported.
                            if (lastProgressSentMs != 0L &&
                                    now - lastProgressSentMs < PROGRESS_UPDATE_INTERVAL_MS &&
                                    (expectedTotalBytes <= 0L || downloadedBytes < expectedTotalBytes)) {
                                continue;
                            }
                            long elapsedMs = Math.max(1L, now - speedStartMs);
                            long speed = (downloadedBytes * 1000L) / elapsedMs;
                            callback.onFileProgress(
                                    currentItem,
                                    totalItems,
                                    relativePath,
                                    downloadedBytes,
                                    expectedTotalBytes,
                                    speed,
                                    completedBytesBeforeFile + downloadedBytes,
                                    overallTotalBytes
                            );
                            lastProgressSentMs = now;
                        }
                    }
                    outputStream.flush();
                }

                // Only a file shorter than expected fails here, and an unknown length skips the
                // check. A longer or corrupted file is caught by the MD5 check after the loop.
                if (expectedTotalBytes > 0 && tempFile.length() < expectedTotalBytes) {
                    throw new IOException("Incomplete download for " + targetFile.getName());
                }
                break;
            } catch (IOException e) {
                Log.w(TAG, "download attempt failed: path=" + relativePath
                        + ", attempt=" + attempt
                        + ", reason=" + e.getMessage(), e);
                if (attempt >= MAX_DOWNLOAD_RETRIES) {
                    throw e;
                }
                if (callback != null) {
                    callback.onStatusChanged(buildRetryMessage(relativePath, attempt, e));
                }
                try {
                    Thread.sleep(calculateRetryDelayMs(e, attempt));
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Download interrupted while waiting to retry", interruptedException);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // The MD5 covers the whole temp file, including resumed bytes. On a mismatch the temp file
        // is deleted, so the next sync downloads from byte zero.
        String actualMd5 = computeFileMd5(tempFile);
        if (!expectedMd5.equals(actualMd5)) {
            tempFile.delete();
            Log.e(TAG, "download MD5 mismatch: path=" + relativePath
                    + ", expected=" + expectedMd5 + ", actual=" + actualMd5);
            throw new IOException("MD5 mismatch for " + targetFile.getName()
                    + ": expected=" + expectedMd5 + ", actual=" + actualMd5);
        }
        // The old target is removed before the rename, and the temp file is discarded if either
        // step fails.
        if (targetFile.exists() && !targetFile.delete()) {
            tempFile.delete();
            throw new IOException("Failed to replace file: " + targetFile.getAbsolutePath());
        }
        if (!tempFile.renameTo(targetFile)) {
            tempFile.delete();
            throw new IOException("Failed to rename temp file: " + targetFile.getAbsolutePath());
        }
        Log.i(TAG, "download installed: path=" + relativePath
                + ", md5=" + actualMd5 + ", size=" + targetFile.length());
        if (callback != null) {
            long installedBytes = targetFile.length();
            callback.onFileProgress(
                    currentItem,
                    totalItems,
                    relativePath,
                    installedBytes,
                    installedBytes,
                    0L,
                    completedBytesBeforeFile + installedBytes,
                    overallTotalBytes
            );
        }
        return targetFile.length();
    }

    /**
     * Without a 404 the delays are 1200, 2400 and 3600 ms after attempts 1 to 3; with a 404 they
     * are 2400, 4800 and 7200 ms. A 404 is recognized only by the "HTTP 404" text that
     * openConnection puts in its message.
     */
    private static long calculateRetryDelayMs(IOException error, int attempt) {
        String message = error.getMessage();
        boolean notFound = message != null && message.contains("HTTP 404");
        long multiplier = notFound ? 2L : 1L;
        return RETRY_BACKOFF_BASE_MS * multiplier * Math.max(1, attempt);
    }

    /**
     * attempt + 1 is the attempt about to start, so a failure of attempt 1 shows 2/4. An empty or
     * null reason is shown as a generic network error.
     */
    private static String buildRetryMessage(String relativePath, int attempt, IOException error) {
        String reason = error.getMessage();
        String safeReason = reason == null || reason.trim().isEmpty() ? "network error" : reason;
        return "下载重试 " + (attempt + 1) + "/" + MAX_DOWNLOAD_RETRIES +
                " · " + relativePath + " · " + safeReason;
    }

    /**
     * Returns an empty string for null, missing or non-regular files rather than throwing, so
     * callers can compare the result directly with a manifest MD5.
     */
    private static String computeFileMd5(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return "";
        }
        MessageDigest digest = getMd5Digest();
        byte[] buffer = new byte[8192];
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        return bytesToHex(digest.digest());
    }

    /**
     * "%02x" formats a negative byte as an unsigned value, so -1 becomes "ff". A 16-byte MD5
     * therefore gives 32 lowercase hex digits, the same form MD5_PATTERN and UpdateEntry use.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value));
        }
        return builder.toString();
    }

    /**
     * Turns the missing-algorithm case into an IOException, so callers handle a single checked
     * exception type.
     */
    private static MessageDigest getMd5Digest() throws IOException {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 algorithm unavailable", e);
        }
    }

    /**
     * Lists the regular .pak files in filesDir/packages. When there are none, or the folder is
     * missing, the manifest file is deleted rather than written empty.
     */
    private static void writeLocalResourceManifest(File filesDir) throws IOException {
        File packagesDir = new File(filesDir, "packages");
        File[] files = packagesDir.listFiles();
        if (files == null || files.length == 0) {
            deleteLocalResourceManifest(filesDir);
            return;
        }

        List<File> pakFiles = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".pak")) {
                pakFiles.add(file);
            }
        }
        if (pakFiles.isEmpty()) {
            deleteLocalResourceManifest(filesDir);
            return;
        }
        writeLocalResourceManifest(filesDir, pakFiles, "packages");
    }

    /**
     * Sorts the given list in place by name, ignoring case, then writes one JSON object per file
     * with "path" set to sourceDir/name and "mount_point" set to "data". The text goes to a .tmp
     * file, is synced, and then replaces the old manifest by delete and rename. For example,
     * packages/a.pak is written as {"path": "packages/a.pak", "mount_point": "data"}.
     */
    private static void writeLocalResourceManifest(File filesDir, List<File> pakFiles, String sourceDir) throws IOException {
        if (pakFiles.isEmpty()) {
            deleteLocalResourceManifest(filesDir);
            return;
        }
        Collections.sort(pakFiles, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });

        File confDir = new File(filesDir, "conf");
        if (!confDir.exists() && !confDir.mkdirs()) {
            throw new IOException("Failed to create conf directory: " + confDir.getAbsolutePath());
        }
        File manifestFile = new File(confDir, "resource_packages.json");
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"packages\": [\n");
        for (int i = 0; i < pakFiles.size(); i++) {
            File file = pakFiles.get(i);
            json.append("    {\n");
            json.append("      \"path\": \"").append(escapeJson(sourceDir)).append("/")
                    .append(escapeJson(file.getName())).append("\",\n");
            json.append("      \"mount_point\": \"data\"\n");
            json.append("    }");
            // A comma goes after every entry except the last, which keeps the array valid JSON.
            if (i + 1 < pakFiles.size()) {
                json.append(',');
            }
            json.append('\n');
        }
        json.append("  ]\n");
        json.append("}\n");

        File tempFile = new File(manifestFile.getAbsolutePath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tempFile, false)) {
            stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            stream.flush();
            stream.getFD().sync();
        }
        if (manifestFile.exists() && !manifestFile.delete()) {
            tempFile.delete();
            throw new IOException("Failed to replace local resource manifest: " + manifestFile.getAbsolutePath());
        }
        if (!tempFile.renameTo(manifestFile)) {
            tempFile.delete();
            throw new IOException("Failed to install local resource manifest: " + manifestFile.getAbsolutePath());
        }
        Log.i(TAG, "local override manifest written: " + manifestFile.getAbsolutePath()
                + ", packageCount=" + pakFiles.size());
    }

    /**
     * A failed delete is only logged, so a stale manifest can remain without stopping the update.
     */
    private static void deleteLocalResourceManifest(File filesDir) {
        File manifestFile = new File(new File(filesDir, "conf"), "resource_packages.json");
        if (manifestFile.exists() && !manifestFile.delete()) {
            Log.w(TAG, "failed to remove empty local override manifest: " + manifestFile.getAbsolutePath());
        }
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * For example, a"b becomes a\"b.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
