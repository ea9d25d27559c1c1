package jp.co.solritec.JavaScriptInterface;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A JavaScript object on the page that a WebView shows, known by its global name there.
 */
public class JavaScriptObject {
    private final WebView webView;
    private final String name;

    public JavaScriptObject(WebView webView, String name) {
        this.webView = webView;
        this.name = name;
    }

    // Calls name.function(args) on the page. Each argument is quoted as a JavaScript string, so
    // that quotes and backslashes reach the page unchanged.
    protected void call(String function, String... args) {
        StringBuilder script = new StringBuilder(name).append('.').append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            script.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
        }
        webView.evaluateJavascript(script.append(')').toString(), null);
    }
}
