/*
 * Confines the WebView to local content. Requests for non-local subresources get an empty text
 * response, and navigations to non-local URLs are refused. After each page load, a script is
 * injected that turns blob-link downloads into calls on the STAndroid bridge.
 */
package app.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

public final class LocalWebViewClient extends WebViewClient {

    // Only local schemes may be loaded; everything else is blocked.
    public static boolean isLocalUri(Uri u) {
        // getScheme returns null for a relative URI, and equals on a literal then yields false, so
        // such a URI counts as non-local.
        String scheme = u.getScheme();
        return "file".equals(scheme)
                || "blob".equals(scheme)
                || "data".equals(scheme)
                || "about".equals(scheme);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null lets WebView load the request as usual.
        if (isLocalUri(request.getUrl())) return null;
        // Any other request gets an empty body instead of reaching the network; for example, an
        // https image resolves to zero bytes.
        return new WebResourceResponse(
                "text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true makes WebView drop the navigation, while local URLs return false and load
        // in place.
        return !isLocalUri(request.getUrl());
    }

    // Injects a shim that routes blob downloads through the STAndroid bridge.
    @Override
    public final void onPageFinished(WebView view, String url) {
        // The __stShim flag stops repeated page loads from wrapping createObjectURL and click a
        // second time. The data URL is split at its comma so that only the base64 part is passed
        // to saveFile.
        view.evaluateJavascript(
                "(function(){if(window.__stShim)return;window.__stShim=1;" +
                "var blobs={},make=URL.createObjectURL,click=HTMLAnchorElement.prototype.click;" +
                "URL.createObjectURL=function(b){var u=make.call(URL,b);blobs[u]=b;return u;};" +
                "HTMLAnchorElement.prototype.click=function(){" +
                "if(this.download&&blobs[this.href]){var n=this.download,b=blobs[this.href],r=new FileReader();" +
                "r.onload=function(){STAndroid.saveFile(n,b.type||'application/octet-stream'," +
                "String(r.result).split(',')[1]);};r.readAsDataURL(b);return;}" +
                "return click.call(this);};})();", null);
    }

}
