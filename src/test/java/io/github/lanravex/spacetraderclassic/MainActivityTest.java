/*
 * Robolectric tests drive MainActivity and check its WebView setup, inset padding, page restore on
 * recreate, back handling, request filtering, the injected download shim, saving through
 * ACTION_CREATE_DOCUMENT and file picking. JUnit builds a fresh test instance per test, so the
 * field initialisers give each test its own activity that is already set up. The helpers stand in
 * for the page's side. save calls the JavaScript bridge as the shim would, chooser supplies
 * FileChooserParams, and request fakes a WebResourceRequest. Results flow back through
 * receiveResult, and the tests then inspect the activity's pendingSaveData and filePathCallback
 * fields.
 */
package io.github.lanravex.spacetraderclassic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import app.webview.DownloadBridge;
import app.webview.FileChooserClient;
import app.webview.LocalWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    static final String PAGE = "file:///android_asset/index.html";
    /**
     * setup() runs the activity through create, start and resume, so the WebView exists and the
     * page has been loaded before any test body runs.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final ShadowWebView web = shadowOf(activity.webView);
    final Uri doc = Uri.parse("content://docs/text.txt");
    final List<Uri[]> picked = new ArrayList<>();
    /**
     * Every answer the activity gives the page is appended, nulls included, so tests can count how
     * many times a callback fired and with what.
     */
    final ValueCallback<Uri[]> callback = picked::add;

    @Test
    public void startLoadsTheBundledPageInALockedDownWebView() throws IOException {
        View root = (View) activity.webView.getParent();
        assertEquals(0xFF244A00, ((ColorDrawable) root.getBackground()).getColor());
        WebSettings s = activity.webView.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess() || s.supportZoom() || s.getBuiltInZoomControls());
        assertTrue(s.getBlockNetworkLoads());
        assertTrue(web.getJavascriptInterface("STAndroid") instanceof DownloadBridge);
        assertTrue(web.getWebViewClient() instanceof LocalWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof FileChooserClient);
        assertEquals(PAGE, web.getLastLoadedUrl());
        // open throws IOException if the asset is missing, so this proves the URL in PAGE names a
        // file the app really bundles.
        activity.getAssets().open("index.html").close();
    }

    @Test
    public void insetsPadTheRootByTheSystemBars() {
        View root = (View) activity.webView.getParent();
        // Each side gets a different value, so a swapped left/right or top/bottom pair would fail
        // the comparison below.
        Insets bars = Insets.of(1, 20, 3, 40);
        WindowInsets result = root.dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(bars).build());
        assertEquals(bars, Insets.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
        assertEquals(Insets.NONE, result.getSystemWindowInsets());
    }

    @Test
    public void recreateRestoresTheSavedPage() {
        // This makes other.html the current entry, so the recreated activity must load it from
        // saved state rather than falling back to PAGE.
        web.pushEntryToHistory("file:///android_asset/other.html");
        MainActivity again = controller.recreate().get();
        assertEquals("file:///android_asset/other.html", shadowOf(again.webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Once there is no history, the second press must finish the activity and leave the goBack
        // count at 1.
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyLocalUrisLoad() throws IOException {
        var client = web.getWebViewClient();
        // For these URLs a null from shouldInterceptRequest lets the WebView load them itself, and
        // false from shouldOverrideUrlLoading keeps navigation inside the WebView.
        for (String url : new String[] {PAGE, "blob:file:///1", "data:text/plain,a", "about:blank"}) {
            assertNull(client.shouldInterceptRequest(activity.webView, request(url)));
            assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(url)));
        }
        // A blocked network URL is answered with an empty text/plain body, which is why the first
        // read returns -1, and its navigation is overridden so it never opens.
        var blocked = client.shouldInterceptRequest(activity.webView, request("https://example.com/"));
        assertEquals("text/plain", blocked.getMimeType());
        assertEquals(-1, blocked.getData().read());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/")));
    }

    @Test
    public void finishedPageGetsTheDownloadShim() {
        web.getWebViewClient().onPageFinished(activity.webView, PAGE);
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js.contains("URL.createObjectURL=") && js.contains("STAndroid.saveFile(n,"));
    }

    @Test
    public void saveFileWritesTheBytesToThePickedDocument() {
        var out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, out);
        IntentForResult asked = save();
        // Request code 2 belongs to saving and 1 to the file chooser, and onActivityResult must
        // tell the two apart.
        assertEquals(2, asked.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("text/plain", asked.intent.getType());
        assertEquals("a.txt", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(doc));
        // The page passed "aGk=" but "hi" must be written, so the bridge decodes the data before
        // writing it to the picked URI.
        assertEquals("hi", out.toString());
    }

    @Test
    public void cancelledOrFailedSaveWritesNothing() {
        // Every write throws, so any result that reaches the stream takes the failure path.
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("full");
            }
        });
        // A cancelled save must drop the pending bytes without any toast. The next save, returned
        // OK, hits the throwing stream and must show save_failed.
        shadowOf(activity).receiveResult(save().intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.pendingSaveData);
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(activity).receiveResult(save().intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openFileHandsThePickedUriToThePage() {
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.webView, callback, chooser()));
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[] {doc}, picked.get(0));
        // The callback is cleared once answered, so a stray later result cannot be delivered to
        // the page twice.
        assertNull(activity.filePathCallback);
    }

    @Test
    public void chooserCancelledReplacedOrUnavailableAnswersNull() {
        var client = web.getWebChromeClient();
        // First chooser: it is cancelled and answered null.
        client.onShowFileChooser(activity.webView, callback, chooser());
        shadowOf(activity).receiveResult(chooser().createIntent(), Activity.RESULT_CANCELED, null);
        client.onShowFileChooser(activity.webView, callback, chooser());
        // Opening a chooser while one is pending answers the old callback null, which gives the
        // second null here.
        client.onShowFileChooser(activity.webView, callback, chooser());
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // next chooser cannot start.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The failed start returns false after the pending third callback got the third null. Its
        // own callback is not called, so picked holds three nulls and filePathCallback ends null.
        assertFalse(client.onShowFileChooser(activity.webView, callback, chooser()));
        assertEquals(3, picked.size());
        assertTrue(picked.stream().allMatch(p -> p == null));
        assertNull(activity.filePathCallback);
    }

    @Test
    public void destroyDestroysTheWebView() {
        controller.destroy();
        // The shadow was captured before destroy, so it still records the call after the activity
        // is gone.
        assertTrue(web.wasDestroyCalled());
    }

    /**
     * Calls the bridge directly, as the page's shim would, and returns the CREATE_DOCUMENT request
     * it started so tests can answer it.
     */
    IntentForResult save() {
        ((DownloadBridge) web.getJavascriptInterface("STAndroid")).saveFile("a.txt", "text/plain", "aGk=");
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Gives a GET_CONTENT intent for any type. The other getters return fixed, empty or null
     * values.
     */
    static FileChooserParams chooser() {
        return new FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
    }

    // A proxy answers every WebResourceRequest call with the URL: only getUrl is called.
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
