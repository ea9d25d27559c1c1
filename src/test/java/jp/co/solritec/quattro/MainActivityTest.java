/*
 * Runs under Robolectric and checks that the activity loads the bundled page with JavaScript on
 * and asks for the microphone. It also checks that the page's "quattro" bridge drives a shadowed
 * speech recognizer whose partial, final and error callbacks reach the page as
 * speechRecognition.result(kind, text) scripts. setUp registers a recognition service and finds
 * the WebView and the bridge; start, candidates and assertPage are the helpers the tests share.
 * Each check reads only the last evaluated script, so it must follow directly after the event it
 * checks.
 */
package jp.co.solritec.quattro;

import static android.speech.RecognizerIntent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final ComponentName SERVICE = new ComponentName("com.example", "Recognizer");

    private MainActivity activity;
    private WebView webView;
    private MainActivity.Bridge page;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // A recognizer is available only when some service answers the RecognitionService
        // interface; without these two lines startListening reports "RecognitionService not
        // available.", as the last step of branches shows.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // The WebView is the content view's only child because onCreate hands it to
        // setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("quattro");
    }

    /**
     * The test thread is the main thread here, so runOnUiThread runs the start at once and the
     * latest recognizer is the one just started.
     */
    private ShadowSpeechRecognizer start() {
        page.startListening();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle candidates(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /**
     * The whole script is compared, so text must be given already escaped the way JSONObject.quote
     * writes it.
     */
    private void assertPage(String kind, String text) {
        assertEquals("speechRecognition.result(\"" + kind + "\",\"" + text + "\")",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void startShowsThePageAndAsksForTheMicrophone() throws Exception {
        assertEquals("jp.co.solritec.quattro", activity.getPackageName());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        activity.getAssets().open("index.html").close();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void startListeningFromThePageThreadStartsTheRecognizer() throws Exception {
        // From another thread the bridge only posts the start to the main looper; the idle call
        // runs it, and without it no recognizer would exist yet.
        Thread pageThread = new Thread(page::startListening);
        pageThread.start();
        pageThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle extras = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getExtras();
        assertEquals(LANGUAGE_MODEL_FREE_FORM, extras.getString(EXTRA_LANGUAGE_MODEL));
        assertEquals("jp.co.solritec.quattro", extras.getString(EXTRA_CALLING_PACKAGE));
        // The ja-rJP qualifier sets the locale that becomes this language tag.
        assertEquals("ja-JP", extras.getString(EXTRA_LANGUAGE));
        assertTrue(extras.getBoolean(EXTRA_PARTIAL_RESULTS));
        assertEquals(3, extras.getInt(EXTRA_MAX_RESULTS));

        // Started off the main thread, the recognizer's complaint reaches the page as an error
        // result instead of escaping as an exception.
        pageThread = new Thread(new SpeechRecognition(activity,
                new jp.co.solritec.JavaScriptInterface.SpeechRecognition(webView, "speechRecognition"))::startListening);
        pageThread.start();
        pageThread.join();
        assertPage("error", "SpeechRecognizer should be used only from the application's main thread");
    }

    @Test
    public void partialResultsReachThePageButEmptyOnesDoNot() {
        // Candidates "a", "b", "" give partial "b" as the last script, so the empty third produced
        // no script of its own.
        start().triggerOnPartialResults(candidates("a", "b", ""));
        assertPage("partial", "b");
    }

    @Test
    public void finalResultReachesThePageAndReleasesTheRecognizer() {
        ShadowSpeechRecognizer recognizer = start();
        recognizer.triggerOnResults(candidates("first", "second"));
        // Of two candidates only the first is reported.
        assertPage("final", "first");
        assertTrue(recognizer.isDestroyed());
        assertNotSame(recognizer, start());
    }

    @Test
    public void errorReachesThePageWithItsReasonAndReleasesTheRecognizer() {
        ShadowSpeechRecognizer recognizer = start();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertPage("error", "No recognition result matched.");
        assertTrue(recognizer.isDestroyed());
        assertNotSame(recognizer, start());
    }

    @Test
    public void stopListeningDestroysTheRecognizerSilently() {
        ShadowSpeechRecognizer recognizer = start();
        page.stopListening();
        assertTrue(recognizer.isDestroyed());
        assertNotSame(recognizer, start());
    }

    @Test
    public void branches() {
        // No candidates give an empty final text, and an error code without a known message gives
        // an empty error text.
        start().triggerOnResults(candidates());
        assertPage("final", "");

        start().triggerOnError(SpeechRecognizer.ERROR_TOO_MANY_REQUESTS);
        assertPage("error", "");

        // The text say "hi" \ appears as say \"hi\" \\ in the script, because each quote and
        // backslash is escaped.
        start().triggerOnResults(candidates("say \"hi\" \\"));
        assertPage("final", "say \\\"hi\\\" \\\\");

        shadowOf(activity.getPackageManager()).removeService(SERVICE);
        page.startListening();
        assertPage("error", "RecognitionService not available.");
    }
}
