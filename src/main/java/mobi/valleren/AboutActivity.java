/*
 * Shows the about page bundled with the app inside a web view when the screen is created.
 */
package mobi.valleren;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AboutActivity extends Activity {
	private static final String ABOUT_HTML_PATH = "web/app/about.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		WebView webView = (WebView) findViewById(R.id.predictionWebview);
		webView.loadUrl("file:///android_asset/" + ABOUT_HTML_PATH);
		Instrumentation.t("about-viewed");
	}
}
