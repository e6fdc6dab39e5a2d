/*
 * Hosts one WebView that shows a bundled HTML page with network loads blocked, and wires in the
 * download bridge, the local-only client and the file chooser. onActivityResult completes both
 * system dialogs: request code 1 hands picked files back to the page, and request code 2 writes
 * the bytes held in pendingSaveData. WebView history is saved and restored when the activity is
 * recreated.
 */
package io.github.lanravex.spacetraderclassic;

import app.webview.InsetsListener;
import app.webview.LocalWebViewClient;
import app.webview.FileChooserClient;
import app.webview.DownloadBridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class MainActivity extends Activity {
    public static final int DEFAULT_CODE = 0;
    public WebView webView;
    /**
     * Set by FileChooserClient and cleared once results are delivered; a non-null value means a
     * chooser is still outstanding.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Bytes waiting for a save location, set by SaveFileTask and consumed in onActivityResult.
     */
    public byte[] pendingSaveData;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var root = new FrameLayout(this);
        root.setBackgroundColor(0xFF244A00);

        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);

        root.setOnApplyWindowInsetsListener(new InsetsListener());

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setBlockNetworkLoads(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Page scripts, including the injected download shim, reach DownloadBridge.saveFile
        // through the global name STAndroid.
        webView.addJavascriptInterface(new DownloadBridge(this), "STAndroid");
        webView.setWebViewClient(new LocalWebViewClient());
        webView.setWebChromeClient(new FileChooserClient(this));
        // After recreation, the saved WebView state is restored instead of reloading the start
        // page.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState);
        else webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseResult yields null when the picker was cancelled, which still resolves the page's
        // pending file input.
        if (requestCode == 1 && filePathCallback != null) {
            filePathCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
            return;
        }
        if (requestCode != 2) return;
        // The bytes are cleared before any check so that a cancelled or failed save does not leave
        // them behind for a later request.
        byte[] pending = pendingSaveData;
        pendingSaveData = null;
        if (resultCode != RESULT_OK || data == null || data.getData() == null || pending == null) return;
        try (OutputStream os = getContentResolver().openOutputStream(data.getData())) {
            // openOutputStream may return null; turning that into an IOException sends it to the
            // same failure toast.
            if (os == null) throw new IOException("no stream");
            os.write(pending);
        } catch (IOException e) {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        // This stores the back/forward history so that restoreState in onCreate can rebuild it.
        webView.saveState(s);
    }

    @Override
    public final void onDestroy() {
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
