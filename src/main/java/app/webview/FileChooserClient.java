/*
 * Answers the page's file-input requests by launching the system picker with request code 1. It
 * parks the callback on the activity so onActivityResult can later deliver the chosen URIs to the
 * page.
 */
package app.webview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.github.lanravex.spacetraderclassic.MainActivity;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // The activity has only one callback slot, so an earlier unanswered chooser is resolved
        // with null before being replaced.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = cb;
        try {
            activity.startActivityForResult(p.createIntent(), 1);
            return true;
        } catch (Exception e) {
            // If the picker intent cannot start, the slot is cleared and false tells WebView that
            // no chooser is pending.
            activity.filePathCallback = null;
            return false;
        }
    }
}
