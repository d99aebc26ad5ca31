// Stand-in for the iFlytek speech SDK (not served by any registry): the grammar build callback.
package com.iflytek.cloud;

public interface GrammarListener {
    void onBuildFinish(String grammarId, SpeechError error);
}
