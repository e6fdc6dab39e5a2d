/*
 * Pads the view it is attached to by the system-bar insets, then consumes those insets so that no
 * child view is padded for the same bars a second time.
 */
package app.webview;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {

    // Padding the root by the system bars keeps the WebView clear of them, with the root's
    // colour showing behind the bars. These calls are the ones that API 24 has.
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // The consumed copy reports zero system-window insets, which the test checks as
        // Insets.NONE after dispatching to the root.
        return insets.consumeSystemWindowInsets();
    }
}
