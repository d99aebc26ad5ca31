/*
 * Adapts the iFlytek recognizer callback to plain text: each result's JSON string goes through
 * JsonParser.parseGrammarResult, and the abstract onResult gets that text with the last-result
 * flag. Volume, speech-start and generic events are ignored.
 */
package com.tallanix.idea.ui.interfaces;

import android.os.Bundle;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.tallanix.idea.utils.voice.JsonParser;

public abstract class SimpleRecognizerListener implements RecognizerListener {
    @Override
    public void onVolumeChanged(int volume, byte[] data) {

    }

    @Override
    public void onBeginOfSpeech() {

    }

    @Override
    public void onResult(RecognizerResult recognizerResult, boolean isLast) {
        // A null result still reaches the subclass, as null text.
        String text = null;
        if (recognizerResult != null) {
            text = JsonParser.parseGrammarResult(recognizerResult.getResultString());
        }
        onResult(text, isLast);
    }

    public abstract void onResult(String text, boolean isLast);

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

    }
}
