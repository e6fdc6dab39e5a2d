/*
 * Decodes base64 file contents sent from page JavaScript into bytes and queues a SaveFileTask on
 * the activity's UI thread, where the user then picks a save location.
 */
package app.webview;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import io.github.lanravex.spacetraderclassic.MainActivity;

public final class DownloadBridge {
    public final MainActivity activity;

    public DownloadBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void saveFile(String fileName, String mimeType, String base64Data) {
        byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
        activity.runOnUiThread(new SaveFileTask(this, data, mimeType, fileName));
    }
}
