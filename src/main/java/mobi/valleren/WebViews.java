package mobi.valleren;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class WebViews {

    /**
     * Setup WebView
     *
     * Registers js as the "AndroidConfig" JavaScript interface, if given
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    public static void setupWebView(WebView webView, WebViewClient webViewClient, Object js, String page) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if (js != null) {
            // Registered before loadPath so the page being loaded can already see the object.
            webView.addJavascriptInterface(js, "AndroidConfig");
        }

        webView.setWebViewClient(webViewClient);

        loadPath(webView, page);
    }

    /**
     * Load page from /assets
     */
    public static void loadPath(WebView webView, String page) {
        // This URL prefix reads files packaged in the app's assets.
        webView.loadUrl("file:///android_asset/" + page);
    }

    /**
     * Call js function with string arguments
     */
    public static void callJsFunc(WebView webView, String funcName, List<String> args) {
        StringBuilder buf = new StringBuilder();
        buf.append(funcName).append("(");

        // Each argument is wrapped in quotes and joined with commas, so f with [a, b] becomes
        // f("a","b"); and f with [] becomes f();.
        if (!args.isEmpty()) {
            buf.append("\"").append(TextUtils.join("\",\"", escapeQuotes(args))).append("\"");
        }

        buf.append(");");

        callJs(webView, buf.toString());
    }

    private static List<String> escapeQuotes(List<String> args) {
        List<String> res = new ArrayList<String>(args.size());

        for (String arg : args) {
            // js escape backslashes first, then quote marks as \"
            arg = arg.replace("\\", "\\\\");
            arg = arg.replaceAll("\"", "\\\\\"");

            res.add(arg);
        }

        return res;
    }

    private static void callJs(WebView webView, String js) {
        // A javascript: URL runs the code inside the page that is currently loaded.
        webView.loadUrl("javascript:" + js);
    }
}
