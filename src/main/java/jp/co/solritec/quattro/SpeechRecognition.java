/*
 * Wraps Android speech recognition for a script-facing object, and every outcome is reported
 * through obj.result as a status word plus text. startListening lazily creates one recognizer with
 * the inner listener, then starts it with a free-form intent in the device's primary language that
 * asks for partial results. The listener forwards non-empty partial candidates as "partial", the
 * first final candidate as "final", and failures as "error". After a final result or an error it
 * tears the recognizer down and clears the field, as stopListening does on request, so the next
 * start builds a fresh one.
 */
package jp.co.solritec.quattro;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.solritec.JavaScriptInterface.JavaScriptObject;

public class SpeechRecognition {
    private final Context context;
    private final jp.co.solritec.JavaScriptInterface.SpeechRecognition obj;

    /**
     * Null before the first start and after every teardown; startListening creates a recognizer
     * only while this is null.
     */
    private SpeechRecognizer recognizer = null;

    public SpeechRecognition(Context c, JavaScriptObject obj) {
        this.context = c;
        // Throws ClassCastException here if the given object is not the speech-recognition
        // subtype.
        this.obj = (jp.co.solritec.JavaScriptInterface.SpeechRecognition) obj;
    }

    /**
     * On API 24 and later this takes the first entry of the configured locale list; older releases
     * expose only the single locale field.
     */
    private Locale getLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    protected void startListening() {
        // When no recognition service exists, the caller gets an error and no recognizer is
        // created.
        if (!SpeechRecognizer.isRecognitionAvailable(context.getApplicationContext())) {
            obj.result("error", "RecognitionService not available.");
            return;
        }

        try {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                recognizer.setRecognitionListener(new listener());
            }

            Locale locale = getLocale();
            String language;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                language = locale.toLanguageTag();
            } else {
                // Before API 21 the tag is built by hand, so language "ja" with country "jp"
                // becomes "ja-JP".
                language = String.format(Locale.ENGLISH, "%s-%s", locale.getLanguage().toLowerCase(), locale.getCountry().toUpperCase());
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Up to three candidates may arrive; every non-empty partial candidate is forwarded,
            // but only the first final one.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            recognizer.startListening(intent);
        } catch (Exception e) {
            obj.result("error", e.getMessage());
        }
    }

    protected void stopListening() {
        if (recognizer != null) {
            recognizer.stopListening();
            // Teardown runs stop, cancel, destroy in that order; the field is cleared afterwards
            // even when it was already null.
            recognizer.cancel();
            recognizer.destroy();
        }
        recognizer = null;
    }

    class listener implements RecognitionListener {
        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onBufferReceived(byte[] buf) {

        }

        @Override
        public void onEvent(int eventType, Bundle bundle) {
        }

        @Override
        public void onPartialResults(Bundle bundle) {
            ArrayList<String> candidates = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Each non-empty candidate is sent as its own "partial" report, so one callback can
            // produce several reports.
            for (String text : candidates) {
                if (text.length() > 0) {
                    obj.result("partial", text);
                }
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> candidates = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String s = "";
            // An empty final list still yields a "final" report, with an empty string.
            if (candidates.size() > 0) {
                s = candidates.get(0);
            }
            obj.result("final", s);
            // Releasing the recognizer here means the next startListening creates a new one.
            close();
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(int error) {
            // Codes not listed below leave the reason empty, but an "error" report is still sent.
            String reason = "";
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    reason = "Audio recording error.";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    reason = "Other client side errors.";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    reason = "Insufficient permissions";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    reason = "Other network related errors.";
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    reason = "Network operation timed out.";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    reason = "No recognition result matched.";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    reason = "RecognitionService busy.";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    reason = "Server sends error status.";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    reason = "No speech input";
                    break;
            }
            obj.result("error", reason);
            close();
        }

        // Releases the recognizer once a final result or an error has been reported.
        private void close() {
            recognizer.stopListening();
            recognizer.destroy();
            // With the field null, a later stopListening skips teardown and startListening creates
            // a new recognizer.
            recognizer = null;
        }
    }
}
