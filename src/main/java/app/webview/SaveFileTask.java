/*
 * Runs on the UI thread to stash the decoded bytes on the activity and open the system
 * create-document dialog with request code 2. MainActivity.onActivityResult later writes the
 * stashed bytes to the URI the user chose.
 */
package app.webview;

import android.content.Intent;

import io.github.lanravex.spacetraderclassic.MainActivity;

public final class SaveFileTask implements Runnable {
    public final DownloadBridge downloadBridge;
    public final byte[] data;
    public final String mimeType;
    public final String fileName;

    public SaveFileTask(DownloadBridge bridge, byte[] data, String mimeType, String fileName) {
        this.downloadBridge = bridge;
        this.data = data;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        MainActivity a = downloadBridge.activity;
        // This overwrites any earlier bytes still waiting, so only the latest download is written
        // when the result arrives.
        a.pendingSaveData = data;
        a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mimeType)
                        .putExtra(Intent.EXTRA_TITLE, fileName),
                2);
    }
}
