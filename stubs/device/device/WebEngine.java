// Part of the device stand-in: the web engine's part of a WebView, which Robolectric leaves out.
// A page loaded into a web view finishes loading as on a device (its WebViewClient hears of it on
// the main thread), and the page's text, head and tags dropped, is kept for the Session's print.
package device;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    private static final String ASSETS = "file:///android_asset/";
    @RealObject
    private WebView webView;
    /** The text of the page last loaded. */
    String text = "";

    public WebEngine() {
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith(ASSETS)) {
            try (InputStream in = webView.getContext().getAssets().open(url.substring(ASSETS.length()))) {
                show(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            show("");
        }
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        show(data);
        super.loadData(data, mimeType, encoding);
    }

    private void show(String html) {
        text = html.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
