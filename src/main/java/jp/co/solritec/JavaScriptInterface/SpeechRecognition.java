package jp.co.solritec.JavaScriptInterface;

import android.webkit.WebView;

/**
 * The page's speech recognition object: result(kind, text) reports to its result function.
 */
public class SpeechRecognition extends JavaScriptObject {
    public SpeechRecognition(WebView webView, String name) {
        super(webView, name);
    }

    public void result(String kind, String text) {
        call("result", kind, text);
    }
}
