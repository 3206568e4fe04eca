/*
 * Runs the resource update off the main thread as soon as the screen is created, and shows its
 * progress and outcome in three views. The worker thread installs the bundled packages, syncs with
 * the update server using addresses read from string resources, and then warms the local package
 * cache, in that order. Progress and status arrive through the callback interface, possibly on the
 * worker thread. Each one is posted with runOnUiThread, so views are only touched on the UI
 * thread. The final status text is either a summary of counts and bytes or the message of the
 * IOException that stopped the run.
 */
package com.android.zhengyirongyao;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

public class MainActivity extends Activity implements ResourceUpdateManager.ProgressCallback {
    private static final String TAG = "MainActivity";

    private TextView statusText;
    private ProgressBar fileProgress;
    private TextView fileText;
    /**
     * Left package-visible so the test can join it and wait until the whole update has finished.
     */
    Thread updateThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.status_text);
        fileProgress = findViewById(R.id.file_progress);
        fileText = findViewById(R.id.file_text);

        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runUpdate();
            }
        }, "resource-update");
        updateThread.start();
    }

    /**
     * Warming runs after sync so the cache is built from any packages just downloaded. Any
     * IOException from the three steps skips the later steps and the summary.
     */
    private void runUpdate() {
        try {
            ResourceUpdateManager.ensurePackagedResourcesInstalled(this, this);
            ResourceUpdateManager.UpdateSummary summary = ResourceUpdateManager.sync(
                    this,
                    getString(R.string.update_base_url),
                    getString(R.string.update_manifest_base_url),
                    getString(R.string.update_remote_folder),
                    getString(R.string.update_manifest_file),
                    this
            );
            ResourceUpdateManager.warmLocalResourcePackages(this, this);
            onStatusChanged("更新完成: 已更新 " + summary.updatedFiles + " 个文件, 下载 "
                    + summary.totalDownloadBytes + " 字节");
        } catch (IOException e) {
            Log.e(TAG, "resource update failed", e);
            // The raw exception message is shown; with no server listening this contains the
            // connection-refused text the test looks for.
            onStatusChanged(e.getMessage());
        }
    }

    @Override
    public void onStatusChanged(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(status);
            }
        });
    }

    @Override
    public void onFileProgress(
            final int currentItem,
            final int totalItems,
            final String relativePath,
            final long itemCompletedBytes,
            final long itemTotalBytes,
            final long itemSpeedBytesPerSec,
            long completedBytes,
            long totalBytes
    ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A total of zero or less means the size is not known yet, so the bar switches to
                // indeterminate instead of dividing by zero.
                boolean known = itemTotalBytes > 0;
                fileProgress.setIndeterminate(!known);
                // Multiplying in long before dividing keeps small ratios from truncating and
                // avoids int overflow: 512 of 2048 bytes gives 51200 / 2048 = 25.
                fileProgress.setProgress(known ? (int) (itemCompletedBytes * 100L / itemTotalBytes) : 0);
                // Only a negative total prints as unknown; a total of zero still prints as 0 while
                // the bar is indeterminate.
                fileText.setText(String.format(Locale.ROOT, "%d/%d %s %d/%s 字节 %d 字节/秒",
                        currentItem, totalItems, relativePath, itemCompletedBytes,
                        itemTotalBytes < 0 ? "未知" : String.valueOf(itemTotalBytes), itemSpeedBytesPerSec));
            }
        });
    }
}
