/*
 * Builds JSON request bodies that sync projects, sent as "articles", and their ideas, sent as
 * "cards". The JSONObject-based builders read a project's not-yet-synced ideas through
 * IDeaSingleDBController and write the project with its version raised by one. They attach cards
 * only when the project is not marked deleted, and return null when the project lookup fails or
 * the JSON library throws. The other builders use String.format to splice values into a fixed
 * article whose id is -1 and whose name is "record". The Set overload returns only a
 * comma-separated card fragment, which the String overload of generateDeleteRequestBody wraps.
 */
package com.tallanix.idea.utils.sync;

import android.text.TextUtils;

import com.tallanix.idea.bean.ConflictItem;
import com.tallanix.idea.bean.IDeaStatus;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.utils.DateUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so calls share no state beyond the database controller passed into them.
 */
public class RequestBodyHelper {

    /**
     * Builds the body for a single project as {"articles":[article],"cards":[...]}, leaving
     * "cards" out when no idea qualifies; unlike the list overload, conference_id and pre_pointer
     * are written as they are.
     */
    public static String generateUploadRequestBody(final SingleProjectItem item, IDeaSingleDBController dbController) {
        String uploadData = null;
        JSONArray docsArray = new JSONArray();
        try {
            JSONArray cardsArray = null;
            JSONObject pObj = new JSONObject();
            pObj.put("article_id", String.valueOf(item.projectId));
            pObj.put("conference_id", item.pid);
            pObj.put("article_name", item.projectName);
            // The version sent is one above the stored version, e.g. a stored 4 goes out as 5.
            pObj.put("version", item.version+1);
            pObj.put("created_at", item.createDate);
            // updated_at repeats createDate, so the server sees both timestamps equal.
            pObj.put("updated_at", item.createDate);
            pObj.put("is_del", item.status == IDeaStatus.DELETE ? 1:0);
            docsArray.put(pObj);

            List<IdeaItem> ideaItems = dbController.db_getSyncUnstableIdeas(item.projectId);
            // A deleted project is sent with is_del 1 and no cards even when unsynced ideas exist
            // for it; a null or empty idea list also omits cards.
            if (item.status != IDeaStatus.DELETE && ideaItems != null && !ideaItems.isEmpty()) {
                cardsArray = new JSONArray();
                for (IdeaItem ideaItem : ideaItems) {
                    JSONObject iObj = new JSONObject();
                    iObj.put("card_id", ideaItem.id);
                    iObj.put("article_id", String.valueOf(ideaItem.localProjectId));
                    iObj.put("conference_id", item.pid);
                    iObj.put("pre_pointer", ideaItem.localParentId);
                    iObj.put("card_name", "");
                    iObj.put("audio_path", "");
                    // Text ideas carry their text in "content"; every other type puts the same
                    // field in "image_path", and the key not written is absent rather than empty.
                    if (ideaItem.type == IdeaItem.IdeaType.TEXT) {
                        iObj.put("content", ideaItem.content);
                    } else {
                        iObj.put("image_path", ideaItem.content);
                    }
                    iObj.put("created_at", ideaItem.createDate);
                    iObj.put("updated_at", ideaItem.createDate);
                    iObj.put("is_del", ideaItem.status == IDeaStatus.DELETE ? 1:0);

                    cardsArray.put(iObj);
                }
            }

            JSONObject dataObj = new JSONObject();
            dataObj.put("articles", docsArray);
            if (cardsArray != null) {
                dataObj.put("cards", cardsArray);
            }
            uploadData = dataObj.toString();
            // Folds an empty string into null so callers test one value for "nothing to send".
            if (TextUtils.isEmpty(uploadData)) {
                uploadData = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return uploadData;
    }

    /**
     * Batch form: one article per project, with the cards of all non-deleted projects gathered
     * into one shared array; an empty list returns null before any database call.
     */
    public static String generateUploadRequestBody(final List<SingleProjectItem> pushedItems, IDeaSingleDBController dbController) {
        String uploadData = null;
        if (pushedItems.isEmpty()) {
            return uploadData;
        }

        JSONArray docsArray = new JSONArray();
        try {
            JSONArray cardsArray = null;

            for (SingleProjectItem item : pushedItems) {
                JSONObject pObj = new JSONObject();
                pObj.put("article_id", String.valueOf(item.projectId));
                pObj.put("article_name", item.projectName);
                // conference_id is written only when pid is non-empty, which also decides how
                // pre_pointer is formed below.
                if (!TextUtils.isEmpty(item.pid)) {
                    pObj.put("conference_id", item.pid);
                }
                pObj.put("version", item.version + 1);
                pObj.put("created_at", item.createDate);
                pObj.put("updated_at", item.createDate);
                pObj.put("is_del", item.status == IDeaStatus.DELETE ? 1 : 0);
                docsArray.put(pObj);

                List<IdeaItem> ideaItems = dbController.db_getSyncUnstableIdeas(item.projectId);
                if (item.status != IDeaStatus.DELETE && ideaItems != null && !ideaItems.isEmpty()) {
                    // Created the first time a project contributes ideas, so "cards" stays absent
                    // when none do.
                    if (cardsArray == null) cardsArray = new JSONArray();
                    for (IdeaItem ideaItem : ideaItems) {
                        JSONObject iObj = new JSONObject();
                        iObj.put("card_id", ideaItem.id);
                        iObj.put("article_id", String.valueOf(ideaItem.localProjectId));

                        //tag prid and pre_pointer
                        if (!TextUtils.isEmpty(item.pid)) {
                            iObj.put("conference_id", item.pid);
                            iObj.put("pre_pointer", ideaItem.localParentId);
                        } else { //非会议版本，无父卡片时 pre_pointer 用项目 id
                            iObj.put("pre_pointer", String.valueOf(-1L == ideaItem.localParentId ? ideaItem.localProjectId : ideaItem.localParentId));
                        }

                        iObj.put("card_name", "");
                        iObj.put("audio_path", "");
                        if (ideaItem.type == IdeaItem.IdeaType.TEXT) {
                            iObj.put("content", ideaItem.content);
                        } else {
                            iObj.put("image_path", ideaItem.content);
                        }
                        iObj.put("created_at", ideaItem.createDate);
                        iObj.put("updated_at", ideaItem.createDate);
                        iObj.put("is_del", ideaItem.status == IDeaStatus.DELETE ? 1 : 0);

                        cardsArray.put(iObj);
                    }
                }
            }

            JSONObject dataObj = new JSONObject();
            dataObj.put("articles", docsArray);
            if (cardsArray != null) {
                dataObj.put("cards", cardsArray);
            }
            uploadData = dataObj.toString();
            if (TextUtils.isEmpty(uploadData)) {
                uploadData = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return uploadData;
    }

    /**
     * Adds one idea through a hand-written JSON string; only content passes through escapeJson,
     * while id goes through %d and createDate is inserted as is. The version is quoted, e.g.
     * projectVersion 3 yields "version":"3".
     */
    public static String generateAddRequestBody(int projectVersion, final IdeaItem item) {
        String article = String.format("\"articles\":[\n" +
                "   {\"article_id\":\"-1\", \"article_name\":\"record\", \"version\":\"%d\", \"created_at\":\"\",\"updated_at\":\"\",\"is_del\":0}\n" +
                "   ]", projectVersion);

        //make up body
        String card;
        // Text ideas fill "content" and leave "image_path" empty; other types do the reverse, with
        // both keys always present.
        if (item.type == IdeaItem.IdeaType.TEXT) {
            card = String.format("\"cards\":[\n" +
                                    "   {\"card_id\":\"%d\",\"article_id\":\"-1\",\"card_name\":\"\",  \"content\":\"%s\", \"audio_path\":\"\", \"image_path\":\"\", \"pre_pointer\":\"-1\", \"created_at\":\"%s\", \"updated_at\":\"%s\", \"is_del\":0}]",
                                    item.id, escapeJson(item.content), item.createDate, item.createDate);
        } else {
            card = String.format("\"cards\":[\n" +
                                    "   {\"card_id\":\"%d\",\"article_id\":\"-1\",\"card_name\":\"\",  \"content\":\"\", \"audio_path\":\"\", \"image_path\":\"%s\", \"pre_pointer\":\"-1\", \"created_at\":\"%s\", \"updated_at\":\"%s\", \"is_del\":0}]",
                                    item.id, escapeJson(item.content), item.createDate, item.createDate);
        }

        // Joins both fragments into a single object: {"articles":[...], "cards":[...]}.
        return String.format("{%s, %s}", article, card);
    }

    /**
     * Marks one idea deleted: same fixed article, but updated_at is the current date, and the card
     * carries is_del 1 with the escaped value always in "content" whatever the idea type.
     */
    public static String generateDeleteRequestBody(int projectVersion, final IdeaItem item) {
        String article = String.format("\"articles\":[\n" +
                "   {\"article_id\":\"-1\", \"article_name\":\"record\", \"version\":\"%d\", \"created_at\":\"\",\"updated_at\":\"%s\",\"is_del\":0}\n" +
                "   ]", projectVersion,DateUtil.getCurrentDate());

        String card = String.format("\"cards\":[\n" +
                    "   {\"card_id\":\"%d\",\"article_id\":\"-1\",\"card_name\":\"\",  \"content\":\"%s\", \"audio_path\":\"\", \"image_path\":\"\", \"pre_pointer\":\"-1\", \"created_at\":\"%s\", \"updated_at\":\"%s\", \"is_del\":1}]",
                    item.id, escapeJson(item.content), item.createDate, item.createDate);

        return String.format("{%s, %s}", article, card);
    }

    /**
     * Wraps the caller's text unchanged between brackets, so cards must already be comma-separated
     * JSON objects such as those from the Set overload; an empty string gives "cards":[].
     */
    public static String generateDeleteRequestBody(int projectVersion, final String cards) {
        String currentDate = DateUtil.getCurrentDate();
        String article = String.format("\"articles\":[" +
                "{\"article_id\":\"-1\", \"article_name\":\"record\", \"version\":\"%d\", \"created_at\":\"\",\"updated_at\":\"%s\",\"is_del\":0}" +
                "]", projectVersion, currentDate);

        String card = String.format("\"cards\":[%s]", cards);

        return String.format("{%s, %s}", article, card);
    }

    /**
     * Produces that fragment: one deletion object per id, all with the same current date, in the
     * set's iteration order; an empty set returns an empty string.
     */
    public static String generateDeleteRequestBody(final Set<Long> cardIds) {
        Iterator<Long> iterator = cardIds.iterator();
        StringBuilder builder = new StringBuilder();

        String currentDate = DateUtil.getCurrentDate();
        int i = 0;
        while(iterator.hasNext()) {
            String data = String.format("{\"card_id\":\"%d\",\"article_id\":\"-1\", \"updated_at\":\"%s\", \"is_del\":1}", iterator.next(), currentDate);
            builder.append(data);
            // i counts the objects appended, and the check uses its value before the increment, so
            // a comma follows each element but the last; for two ids, i=0 adds a comma and i=1
            // does not.
            if (i++ != (cardIds.size()-1)) {
                builder.append(",");
            }
        }

        return builder.toString();
    }

    /**
     * Rebuilds a conflicting project looked up by oldProjectId, returning null if it is missing.
     * The version comes from the conflict's version plus one rather than the stored one. Cards are
     * nested inside the article object itself, with no "articles" wrapper.
     */
    public static String generateReplaceRequestBody(ConflictItem conflictItem, IDeaSingleDBController dbController) {
        String uploadData = null;

        JSONObject pObj = new JSONObject();
        JSONArray cardsArray = null;

        SingleProjectItem item = dbController.db_getSingleProject(conflictItem.oldProjectId);
        if (item == null) {
            return null;
        }

        try {
            pObj.put("article_id", String.valueOf(item.projectId));
            pObj.put("article_name", item.projectName);
            pObj.put("version", conflictItem.version + 1);
            pObj.put("created_at", item.createDate);
            pObj.put("updated_at", item.createDate);
            if (!TextUtils.isEmpty(item.pid)) {
                pObj.put("conference_id", item.pid);
            }
            pObj.put("is_del", item.status == IDeaStatus.DELETE?1:0);

            // Ideas come from the meeting query rather than db_getSyncUnstableIdeas as in the
            // upload builders.
            List<IdeaItem> ideaItems = dbController.db_getSyncUnstableMeetingIdeas(item.projectId);
            if (item.status != IDeaStatus.DELETE && ideaItems != null && !ideaItems.isEmpty()) {
                cardsArray = new JSONArray();
                for (IdeaItem ideaItem : ideaItems) {
                    JSONObject iObj = new JSONObject();
                    iObj.put("card_id", ideaItem.id);
                    iObj.put("article_id", String.valueOf(ideaItem.localProjectId));

                    //tag prid and pre_pointer
                    if (!TextUtils.isEmpty(item.pid)) {
                        iObj.put("conference_id", item.pid);
                        iObj.put("pre_pointer", ideaItem.localParentId);
                    } else { //非会议版本，无父卡片时 pre_pointer 用项目 id
                        iObj.put("pre_pointer", String.valueOf(-1L == ideaItem.localParentId ? ideaItem.localProjectId : ideaItem.localParentId));
                    }

                    iObj.put("card_name", "");
                    iObj.put("audio_path", "");
                    if (ideaItem.type == IdeaItem.IdeaType.TEXT) {
                        iObj.put("content", ideaItem.content);
                    } else {
                        iObj.put("image_path", ideaItem.content);
                    }
                    iObj.put("created_at", ideaItem.createDate);
                    iObj.put("updated_at", ideaItem.createDate);
                    iObj.put("is_del", ideaItem.status == IDeaStatus.DELETE ? 1:0);
                    cardsArray.put(iObj);
                }
            }

            if (cardsArray != null) {
                pObj.put("cards", cardsArray);
            }

            // The article object's own string is the whole body.
            uploadData = pObj.toString();
            if (TextUtils.isEmpty(uploadData)) {
                uploadData = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uploadData;
    }

    /**
     * Same shape as generateReplaceRequestBody, but conference_id is always written.
     */
    public static String generateReplaceMeetingRequestBody(String localProjectId, IDeaSingleDBController dbController) {
        // Looks the project up by localProjectId and takes its stored version plus one;
        // pre_pointer is always the raw localParentId, -1 included.
        String uploadData = null;
        JSONObject pObj = new JSONObject();
        JSONArray cardsArray = null;

        SingleProjectItem item = dbController.db_getSingleProject(localProjectId);
        if (item == null) {
            return null;
        }

        try {
            pObj.put("article_id",String.valueOf(item.projectId));
            pObj.put("article_name", item.projectName);
            // Written without a check on pid, unlike the conflict variant.
            pObj.put("conference_id", item.pid);
            pObj.put("version", item.version + 1);
            pObj.put("created_at", item.createDate);
            pObj.put("updated_at", item.createDate);
            pObj.put("is_del", item.status == IDeaStatus.DELETE ? 1 : 0);

            List<IdeaItem> ideaItems = dbController.db_getSyncUnstableMeetingIdeas(item.projectId);
            if (item.status != IDeaStatus.DELETE && ideaItems != null && !ideaItems.isEmpty()) {
                cardsArray = new JSONArray();
                for (IdeaItem ideaItem : ideaItems) {
                    JSONObject iObj = new JSONObject();
                    iObj.put("card_id", ideaItem.id);
                    iObj.put("article_id", String.valueOf(ideaItem.localProjectId));
                    iObj.put("conference_id", item.pid);
                    iObj.put("pre_pointer", ideaItem.localParentId);
                    iObj.put("card_name", "");
                    iObj.put("audio_path", "");
                    if (ideaItem.type == IdeaItem.IdeaType.TEXT) {
                        iObj.put("content", ideaItem.content);
                    } else {
                        iObj.put("image_path", ideaItem.content);
                    }
                    iObj.put("created_at", ideaItem.createDate);
                    iObj.put("updated_at", ideaItem.createDate);
                    iObj.put("is_del", ideaItem.status == IDeaStatus.DELETE ? 1 : 0);

                    cardsArray.put(iObj);
                }
            }

            if (cardsArray != null) {
                pObj.put("cards", cardsArray);
            }

            uploadData = pObj.toString();
            if (TextUtils.isEmpty(uploadData)) {
                uploadData = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return uploadData;
    }

    // Escapes text for use inside a JSON string literal (without the surrounding quotes)
    private static String escapeJson(String value) {
        // String.valueOf turns null into the text "null"; quote adds escapes and enclosing quotes,
        // which the substring drops, e.g. a"b becomes "a\"b" and then a\"b.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }
}
