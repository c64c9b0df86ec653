/*
 * Shows the policy page in a full-screen WebView with JavaScript on and a transparent background.
 * The back key steps back through the page's history before it closes the activity.
 */
package ixnolix.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyPolicyActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        setContentView(webView);

        webView.setBackgroundColor(0);

        // With a plain WebViewClient, links open inside this WebView and not in an outside
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://media-portal.example/about/policy.html");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the page has history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
