// Stand-in for the iFlytek cloud recognizer and the microphone (not served by any registry).
// What it "hears" is the UTF-8 text of the file named by the system property speech.input.file;
// each word (split on white space) comes back on the main thread as one dictation JSON result
// {"ws":[{"cw":[{"w":"..."}]}]}, the last one with isLast true. A missing or empty file is an
// error through onError.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SpeechRecognizer {
    public static final String INPUT_PROPERTY = "speech.input.file";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        final SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    /**
     * Ignores the key and value and always returns true, whereas the iFlytek recognizer keeps the
     * parameters it is given and applies them to its later listening sessions.
     */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int buildGrammar(String type, final String grammar, final GrammarListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (grammar == null || grammar.trim().isEmpty()) {
                    listener.onBuildFinish(null, new SpeechError(20009, "empty grammar"));
                } else {
                    listener.onBuildFinish(Integer.toHexString(grammar.hashCode()), null);
                }
            }
        });
        return 0;
    }

    public int startListening(final RecognizerListener listener) {
        String text = "";
        String path = System.getProperty(INPUT_PROPERTY);
        try {
            if (path != null) {
                text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            text = "";
        }
        final String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
                if (words.length == 0) {
                    listener.onError(new SpeechError(10118, "no speech heard"));
                    return;
                }
                listener.onEndOfSpeech();
                for (int i = 0; i < words.length; i++) {
                    listener.onResult(new RecognizerResult(toJson(i + 1, words[i], i == words.length - 1)),
                            i == words.length - 1);
                }
            }
        });
        return 0;
    }

    /**
     * Does nothing here, unlike the iFlytek recognizer, where this call stops recording and lets
     * the remaining results arrive.
     */
    public void stopListening() {
    }

    private static String toJson(int sn, String word, boolean last) {
        try {
            JSONObject cw = new JSONObject().put("w", word).put("sc", 0);
            JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(cw));
            return new JSONObject().put("sn", sn).put("ls", last).put("bg", 0).put("ed", 0)
                    .put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
