package com.tallanix.idea.utils.voice;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Joins the best candidate of every word of a dictation result, that is ws[i].cw[0].w. Returns
     * "" for null or malformed input.
     */
    public static String parseGrammarResult(String json) {
        StringBuilder builder = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                builder.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            return "";
        }
        return builder.toString();
    }
}
