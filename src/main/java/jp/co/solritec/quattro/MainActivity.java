package jp.co.solritec.quattro;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows the page and hands its Start and Stop to SpeechRecognition, which reports to the page's
 * speechRecognition object.
 */
public class MainActivity extends Activity {
    private SpeechRecognition recognition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        recognition = new SpeechRecognition(this,
                new jp.co.solritec.JavaScriptInterface.SpeechRecognition(webView, "speechRecognition"));
        webView.addJavascriptInterface(new Bridge(), "quattro");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
        // A refusal reaches the page as the recognizer's "Insufficient permissions" error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    // The page calls these on a background thread; the recognizer is used on the main thread.
    class Bridge {
        @JavascriptInterface
        public void startListening() {
            runOnUiThread(recognition::startListening);
        }

        @JavascriptInterface
        public void stopListening() {
            runOnUiThread(recognition::stopListening);
        }
    }
}
