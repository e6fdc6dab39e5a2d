/*
 * Registered as a Robolectric shadow, it answers every static parseResult call in tests that load
 * it.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// A stand-in for the system WebView's FileChooserParams.parseResult, which Robolectric lacks: the
// picked URI as a one-element array when the chooser returned one, else null.
@Implements(WebChromeClient.FileChooserParams.class)
public final class ShadowFileChooserParams {

    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
