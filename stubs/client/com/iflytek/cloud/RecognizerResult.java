// Stand-in for the iFlytek speech SDK (not served by any registry): one block of results.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mJson;

    public RecognizerResult(String json) {
        mJson = json;
    }

    public String getResultString() {
        return mJson;
    }
}
