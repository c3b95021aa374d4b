/*
 * Stand-in for im.delight.android.webview.AdvancedWebView (Android-AdvancedWebView, not served by
 * Maven Central): a WebView that sends the extra HTTP headers given through addHttpHeader with
 * every loadUrl.
 */
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class AdvancedWebView extends WebView {
    private final Map<String, String> httpHeaders = new HashMap<>();

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        if (httpHeaders.isEmpty() || url.startsWith("javascript:"))
            super.loadUrl(url);
        else
            super.loadUrl(url, httpHeaders);
    }
}
