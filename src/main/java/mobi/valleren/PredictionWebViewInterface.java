/*
 * Drives the bundled web page that draws the prediction. The constructor loads the index page with
 * a JavaScript bridge. Each time a page finishes loading, the page's init function receives the
 * refresh callback name, and the last stored prediction is replayed. setJsonPrediction stores the
 * JSON and address and pushes them at once, while setOnline swaps between the index and offline
 * pages.
 */
package mobi.valleren;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * JavaScript interface on top of prediction webview
 */
public class PredictionWebViewInterface {

  private static final String TAG = "PredictionWebViewInterface";

  private final WebView webView;

  private static final String DATA_REFRESH_FUNC_NAME = "vallerenDataRefreshFn";

  private static final String INDEX_HTML_PATH = "web/index.html";
  private static final String OFFLINE_HTML_PATH = "web/offline.html";

  /**
   * Kept so each page load can replay it; null until setJsonPrediction is first called.
   */
  private JSONObject jsonPrediction;

  private String address;
  
  public PredictionWebViewInterface(WebView webView) {
    this.webView = webView;
    WebViews.setupWebView(webView,
                          new PredictionWebViewClient(),
                          new JsConfig(),
                          INDEX_HTML_PATH);
  }

  public void setJsonPrediction(JSONObject jsonPrediction, String address) {
    this.jsonPrediction = jsonPrediction;
    this.address = address;
    // Pushed now and again on every page finish, so data set while a page is still loading is
    // shown once it is ready.
    doSetPrediction(jsonPrediction.toString(), address);
  }

  public void setOnline(boolean online) {
    if (online) {
      WebViews.loadPath(webView, INDEX_HTML_PATH);
    } else {
      WebViews.loadPath(webView, OFFLINE_HTML_PATH);
    }
  }

  private void doSetPrediction(String prediction, String address) {
    Log.i(TAG, "doSetPrediction " + address + " - " + prediction);
    // Arguments reach the page function in this order: prediction JSON text, the fixed label, then
    // the address.
    WebViews.callJsFunc(webView, DATA_REFRESH_FUNC_NAME,
                        Arrays.asList(prediction,"Your Location",address));
  }

  /**
  * Exposes configuration to the page's JavaScript.
  */
  private static class JsConfig {
    /**
     * Only methods with this annotation can be called from the page's JavaScript.
     */
    @JavascriptInterface
    public String apiHost() {
      return "api.forecast.example";
    }
  }

  private class PredictionWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView webView, String url) {
      Log.i(TAG, "onPageFinished");
      Log.i(TAG, "initializing");
      // The page is first told which function name to use for data refreshes, and only then given
      // the stored prediction.
      WebViews.callJsFunc(webView, "valleren.initAndroidApp",
                        Arrays.asList(DATA_REFRESH_FUNC_NAME));
      if (jsonPrediction != null) {
        Log.i(TAG, "setting initial prediction " + jsonPrediction);
        doSetPrediction(jsonPrediction.toString(),address);
      }
    }
  }
}
