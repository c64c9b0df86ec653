/*
 * Shows a web page full screen in a WebView, keeps the screen on, and lets page file inputs open
 * the system file chooser. onShowFileChooser stores the page's callback in fileCallback and starts
 * the chooser with request code 100. onActivityResult hands the picked Uris back through that
 * callback and then clears it. The back key steps back through the WebView's history before it
 * closes the activity.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.stream.AppLog;

public class MyListActivity extends Activity {

    WebView webView;
    /**
     * Holds the callback from the latest onShowFileChooser until a chooser result arrives or
     * launching the chooser fails; it is null when no request is pending.
     */
    public ValueCallback fileCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLog.logMessage("onActivityResult");
        switch (requestCode) {
            // 100 must match the request code passed to startActivityForResult in
            // onShowFileChooser.
            case 100:
                // A null callback means the request was already answered or dropped, so the result
                // is ignored.
                if (fileCallback == null) {
                    return;
                }
                Uri[] data;
                // parseResult turns the chooser's result code and intent into the Uri array the
                // WebView expects, or null when nothing was picked.
                data = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                fileCallback.onReceiveValue(data);
                // The WebView callback must be answered only once, so it is cleared right after
                // use.
                fileCallback = null;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppLog.logMessage("onBackPressed " + this.getClass().getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = new WebView(this);

		// transparent webView background
        webView.setBackgroundColor(0);

        webView.setWebViewClient(new WebViewClient());

        // Overview mode and a wide viewport make pages lay out at their own width and zoom out to
        // fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        setContentView(webView);

        // Without this WebChromeClient, file inputs on the page cannot open a chooser.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback mFileCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A pending request is answered with null first, which cancels it, so the page is
                // never left waiting on a callback that gets replaced.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                fileCallback = mFileCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    fileCallback = null;
                    Context context = getApplicationContext();
                    CharSequence text = "Cannot Open File Chooser";
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    return false;
                }
                return true;
            }
        });

        webView.loadUrl("https://lists.media-portal.example");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logMessage("onDestroy " + this.getClass().getSimpleName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the page has history to go back to; after that the key goes
        // to the activity, which closes it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logMessage("onResume " + this.getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logMessage("onStart " + this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.logMessage("onStop " + this.getClass().getSimpleName());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
