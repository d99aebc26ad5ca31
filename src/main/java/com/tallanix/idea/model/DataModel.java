/*
 * Static sync routines that exchange projects (articles) and their ideas (cards) with the server
 * and mirror them into the local database. Each request carries the login token and passes
 * MobileWebApi a listener whose onResponse parses the JSON, reads or writes through
 * IDeaSingleDBController, and then reports to the caller's Handler with sendSuccessMessage. Lists
 * that the caller passes in are filled only inside those callbacks, so they are complete once the
 * success message arrives. The first fetchDocs sorts server projects into pull, push and conflict
 * lists; conflict items carry the ids, names, version and pid that insertDocs and replaceDoc read.
 */
package com.tallanix.idea.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.tallanix.idea.bean.ConflictItem;
import com.tallanix.idea.bean.IDeaStatus;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tallanix.idea.utils.sync.LocalSyncTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataModel {
    /**
     * Endpoint for the full project list; listeners read its articles array.
     */
    private static final String URL_FETCH_DOCS = "https://api.ideas.example:8081/app_web/mb/getdoclist/0/10000";
    /**
     * Card list of one project; %d takes the project id.
     */
    private static final String URL_FETCH_CARDS = "https://api.ideas.example:8081/app_web/mb/getdoccards/%d/0/10000";
    /**
     * Card list of a project inside a meeting; %d takes the project id and %s the pid, in that
     * order, as fetchMeetingCards and insertDocs pass them.
     */
    private static final String URL_FETCH_MEETING_CARDS = "https://api.ideas.example:8081/app_web/mb/getconfdoccards/%d/%s/0/10000";
    /**
     * Posting endpoints used by uploadDocs, deleteDocs and both replaceDoc overloads; the caller
     * builds the body.
     */
    private static final String URL_UPDATE_DOCS = "https://api.ideas.example:8081/app_web/mb/updatedocs";
    private static final String URL_DELETE_DOC = "https://api.ideas.example:8081/app_web/mb/deldoc";
    /**
     * %s takes the pid; the response holds a single article object rather than an array.
     */
    private static final String URL_FETCH_MEETING_DOC = "https://api.ideas.example:8081/app_web/mb/getconfdocInfo/%s";
    private static final String URL_REPLACE_DOC = "https://api.ideas.example:8081/app_web/mb/replacedoc";

    /**
     * Compares the server's project list with local projects and fills three caller-owned lists:
     * pullIds holds server projects just written locally, pushItems holds local projects to
     * upload, and conflictItems holds projects where the server version is newer and local ideas
     * exist.
     */
    public static void fetchDocs(Context context, final Handler handler,
                                 final IDeaSingleDBController controller,
                                 final ArrayList<Long> pullIds, final List<SingleProjectItem> pushItems,
                                 final ArrayList<ConflictItem> conflictItems) {
        // Snapshot taken before the request and keyed by project id. The listener removes each
        // project the server returns, so whatever remains afterwards is a local project the server
        // did not list.
        final HashMap<Long, SingleProjectItem> syncDatas = controller.db_getSyncSingleMapProjects("status != 3 or project_id = -1");
        final MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<String, String>();
        // Every request in this class sends the current login token under this header name.
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(0, URL_FETCH_DOCS, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                JSONArray articles = response.optJSONArray("articles");
                if (articles != null && articles.length() > 0) {
                    JSONObject article;
                    // A missing article_id or version makes optString return an empty string, and
                    // Long.valueOf or Integer.valueOf then throws NumberFormatException out of
                    // onResponse, skipping later entries and the success message.
                    for (int i = 0; i != articles.length(); i++) {
                        article = articles.optJSONObject(i);
                        SingleProjectItem item;
                        long projectId = Long.valueOf(article.optString("article_id"));
                        int version = Integer.valueOf(article.optString("version"));
                        String projectName = article.optString("article_name");
                        String createdAt = article.optString("created_at");
                        String updatedAt = article.optString("updated_at");
                        // A null or empty snapshot leaves nothing local to match, so every server
                        // project takes the outer else branch: it is inserted as NO_CHANGE and
                        // queued for pull.
                        if (syncDatas != null && !syncDatas.isEmpty()) {
                            // remove rather than get, so a matched project drops out of syncDatas
                            // and is not treated as local-only by the loop after this one.
                            item = syncDatas.remove(projectId);
                            if (item != null) {
                                // A matched project with zero local ideas is overwritten with the
                                // server's name, version and dates, and its cards are queued for
                                // pull.
                                int count = controller.db_queryIDeaItemCount(item.projectId);
                                if (count == 0) {
                                    controller.db_updateSingleProject(projectId, projectName, version, createdAt, updatedAt);
                                    pullIds.add(projectId);
                                } else {
                                    // When local ideas exist, versions decide the outcome. A local
                                    // version of 3 against a server version of 4 gives a conflict
                                    // that pairs the local id and name with the server's id, name,
                                    // version and dates. Equal versions push the local copy, and a
                                    // newer local version adds nothing here.
                                    if (item.version < version) {
                                        ConflictItem conflictItem = new ConflictItem();
                                        conflictItem.oldProjectId = item.projectId;
                                        conflictItem.oldProjectName = item.projectName;
                                        conflictItem.projectId = projectId;
                                        conflictItem.projectName = projectName;
                                        conflictItem.version = version;
                                        conflictItem.status = IDeaStatus.NO_CHANGE;
                                        conflictItem.createDate = createdAt;
                                        conflictItem.updateDate = updatedAt;
                                        conflictItems.add(conflictItem);
                                    } else if (item.version == version) {
                                        pushItems.add(item);
                                    }
                                }
                            } else {
                                // A server project missing from the snapshot is stored with the
                                // server's version and dates, then queued for pull.
                                controller.db_insertSingleProject(projectId, projectName, IDeaStatus.NO_CHANGE, version, createdAt, updatedAt);
                                pullIds.add(projectId);
                            }
                        } else {
                            controller.db_insertSingleProject(projectId, projectName, IDeaStatus.NO_CHANGE, version, createdAt, updatedAt);
                            pullIds.add(projectId);
                        }
                    }
                } else {
                    // With no server articles, the only candidate is the project stored under id
                    // -1, which is pushed if it exists.
                    SingleProjectItem item = controller.db_getSingleProject(-1L);
                    if (item != null) {
                        pushItems.add(item);
                    }
                }
                // Changed here and left in syncDatas, so not on the server: made here, not pushed yet.
                for (SingleProjectItem item : controller.db_getSyncSingleProjects("status = 2 and project_id != -1 and project_update_id is NULL")) {
                    if (syncDatas != null && syncDatas.containsKey(item.projectId)) {
                        pushItems.add(item);
                    }
                }
                // Sent after all three lists are filled; the lists carry the results and the
                // message carries no payload.
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }

    /**
     * Checks one local project against the server list and sends NEED_UPLOAD or CONFLICT as the
     * message payload; nothing is written to the database.
     */
    public static void fetchDocs(Context context, final Handler handler,
                                 final SingleProjectItem pitem, final ArrayList<ConflictItem> conflictItems) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(0, URL_FETCH_DOCS, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                JSONArray articles = response.optJSONArray("articles");
                // Stays NEED_UPLOAD when the list is empty, lacks the project, or holds it at an
                // equal or lower version.
                LocalSyncTools.ProjectSyncStatus status = LocalSyncTools.ProjectSyncStatus.NEED_UPLOAD;
                if (articles != null && articles.length() > 0) {
                    JSONObject article;
                    for (int i = 0; i != articles.length(); i++) {
                        article = articles.optJSONObject(i);
                        long projectId = Long.valueOf(article.optString("article_id"));
                        int version = Integer.valueOf(article.optString("version"));
                        String projectName = article.optString("article_name");
                        String createdAt = article.optString("created_at");
                        String updatedAt = article.optString("updated_at");
                        // With pitem id 7 at version 2, a server article 7 at version 3 gives
                        // CONFLICT and one conflict item; a server version of 2 leaves
                        // NEED_UPLOAD.
                        if (projectId == pitem.projectId && version > pitem.version) {
                            status = LocalSyncTools.ProjectSyncStatus.CONFLICT;
                            ConflictItem conflictItem = new ConflictItem();
                            conflictItem.oldProjectId = pitem.projectId;
                            conflictItem.oldProjectName = pitem.projectName;
                            conflictItem.projectId = projectId;
                            conflictItem.projectName = projectName;
                            conflictItem.version = version;
                            conflictItem.status = IDeaStatus.NO_CHANGE;
                            conflictItem.createDate = createdAt;
                            conflictItem.updateDate = updatedAt;
                            conflictItems.add(conflictItem);
                        }
                    }
                }
                MobileWebApi.sendSuccessMessage(handler, status);
            }
        });
    }

    /**
     * Same check as the single-project fetchDocs, but against the one meeting article fetched by
     * pid; only versions are compared, not ids.
     */
    public static void fetchMeetingDoc(Context context, final Handler handler, final String pid,
                                       final SingleProjectItem pitem, final ArrayList<ConflictItem> conflictItems) {
        String url = String.format(URL_FETCH_MEETING_DOC, pid);
        final MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                LocalSyncTools.ProjectSyncStatus status = LocalSyncTools.ProjectSyncStatus.NEED_UPLOAD;
                JSONObject article = response.optJSONObject("article");
                // A response without an article object reports NEED_UPLOAD at once, before the
                // parsing below reads from it.
                if (article == null) {
                    MobileWebApi.sendSuccessMessage(handler, status);
                    return;
                }
                long projectId = Long.valueOf(article.optString("article_id"));
                int version = Integer.valueOf(article.optString("version"));
                String projectName = article.optString("article_name");
                String createdAt = article.optString("created_at");
                String updatedAt = article.optString("updated_at");
                if (article != null && version > pitem.version) {
                    status = LocalSyncTools.ProjectSyncStatus.CONFLICT;
                    ConflictItem conflictItem = new ConflictItem();
                    conflictItem.oldProjectId = pitem.projectId;
                    conflictItem.oldProjectName = pitem.projectName;
                    conflictItem.projectId = projectId;
                    // The pid stays on the conflict item so that insertDocs later picks the
                    // meeting card URL for it.
                    conflictItem.pid = pid;
                    conflictItem.projectName = projectName;
                    conflictItem.version = version;
                    conflictItem.status = IDeaStatus.NO_CHANGE;
                    conflictItem.createDate = createdAt;
                    conflictItem.updateDate = updatedAt;
                    conflictItems.add(conflictItem);
                }
                MobileWebApi.sendSuccessMessage(handler, status);
            }
        });
    }

    /**
     * Fetches one meeting article and sends it as a NO_CHANGE SingleProjectItem tagged with pid,
     * or sends null when there is no article object; nothing is written locally.
     */
    public static void fetchMeetingDoc(Context context, final Handler handler, final String pid) {
        String url = String.format(URL_FETCH_MEETING_DOC, pid);
        final MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                SingleProjectItem item = null;
                if (response != null && response.has("article")) {
                    JSONObject article = response.optJSONObject("article");
                    if (article != null) {
                        item = new SingleProjectItem();
                        item.projectId = Long.valueOf(article.optString("article_id"));
                        item.version = Integer.valueOf(article.optString("version"));
                        item.projectName = article.optString("article_name");
                        item.createDate = article.optString("created_at");
                        item.updateDate = article.optString("updated_at");
                        item.pid = pid;
                        item.status = IDeaStatus.NO_CHANGE;
                    }
                }

                MobileWebApi.sendSuccessMessage(handler, item);
            }
        });
    }

    /**
     * Downloads the cards of one project and inserts each one as a NO_CHANGE idea with a null pid
     * and version 0.
     */
    public static void insertCards(Context context, final Handler handler, final long projectId, final IDeaSingleDBController controller) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        String url = String.format(URL_FETCH_CARDS, projectId);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                JSONArray cards = response.optJSONArray("cards");
                if (cards != null && cards.length() > 0) {
                    JSONObject card;
                    for (int i = 0; i != cards.length(); i++) {
                        card = cards.optJSONObject(i);
                        long ideaId = Long.valueOf(card.optString("card_id"));
                        long local_project_id = Long.valueOf(card.optString("article_id"));
                        long local_parent_id = Long.valueOf(card.optString("pre_pointer"));
                        // A card whose pre_pointer equals its own article id sits directly under
                        // the project and is stored with parent -1. With article_id 42, a
                        // pre_pointer of 42 becomes -1, while a pre_pointer of 57 stays 57.
                        if (local_parent_id == local_project_id) {
                            local_parent_id = -1;
                        }
                        // A non-empty image_path makes the card REMOTE_IMAGE with the path as its
                        // content; otherwise the content field is stored as TEXT.
                        String content = card.optString("image_path");
                        int type = IdeaItem.IdeaType.REMOTE_IMAGE;
                        if (TextUtils.isEmpty(content)) {
                            content = card.optString("content");
                            type = IdeaItem.IdeaType.TEXT;
                        }
                        String createDate = card.optString("created_at");
                        String updateDate = card.optString("updated_at");
                        // The name argument is null and the version is 0 for every downloaded
                        // card.
                        controller.db_insertIdea(ideaId, local_project_id, local_parent_id, null, content, type, IDeaStatus.NO_CHANGE, 0, createDate, updateDate);
                    }
                }
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }

    /**
     * Meeting counterpart of insertCards: the URL is built from the project id and pid, the pid is
     * stored on each idea, and pre_pointer is stored as given, without the -1 mapping.
     */
    public static void fetchMeetingCards(Context context, final Handler handler, final long projectId,
                                         final String pid, final IDeaSingleDBController controller) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        String url = String.format(URL_FETCH_MEETING_CARDS, projectId, pid);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                JSONArray cards = response.optJSONArray("cards");
                if (cards != null && cards.length() > 0) {
                    JSONObject card;
                    for (int i = 0; i != cards.length(); i++) {
                        card = cards.optJSONObject(i);
                        long ideaId = Long.valueOf(card.optString("card_id"));
                        long local_project_id = Long.valueOf(card.optString("article_id"));
                        long local_parent_id = Long.valueOf(card.optString("pre_pointer"));
                        String content = card.optString("image_path");
                        int type = IdeaItem.IdeaType.REMOTE_IMAGE;
                        if (TextUtils.isEmpty(content)) {
                            content = card.optString("content");
                            type = IdeaItem.IdeaType.TEXT;
                        }
                        String createDate = card.optString("created_at");
                        String updateDate = card.optString("updated_at");
                        controller.db_insertIdea(ideaId, local_project_id, local_parent_id, pid, content, type, IDeaStatus.NO_CHANGE, 0, createDate, updateDate);
                    }
                }
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }

    /**
     * Settles a conflict in the server's favour: it fetches the server cards, using the meeting
     * URL when the item has a pid, then replaces the local project's ideas and row with them.
     */
    public static void insertDocs(Context context, final Handler handler, final ConflictItem item, final IDeaSingleDBController controller) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        String url;
        // An empty or null pid selects the plain card URL.
        if (TextUtils.isEmpty(item.pid)) {
            url = String.format(URL_FETCH_CARDS, item.projectId);
        } else {
            url = String.format(URL_FETCH_MEETING_CARDS, item.projectId, item.pid);
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                // Hard-deletes every idea of the old local project before inserting, so local and
                // server cards never mix. This runs even when the server returns no cards, which
                // leaves the project empty. The id is quoted inside the SQL condition.
                controller.db_realDeleteIDea(String.format(
                        "local_project_id = '%d'", item.oldProjectId
                ));
                // The project row then takes the server id, name, version and dates that the
                // conflict item recorded.
                controller.db_updateSingleProject(item.projectId, item.projectName,
                        item.version, item.createDate, item.updateDate);
                JSONArray cards = response.optJSONArray("cards");
                ArrayList<IdeaItem> arrayList = new ArrayList<IdeaItem>();
                if (cards != null && cards.length() > 0) {
                    JSONObject card;
                    for (int i = 0; i != cards.length(); i++) {
                        card = cards.optJSONObject(i);
                        long ideaId = Long.valueOf(card.optString("card_id"));
                        long local_project_id = Long.valueOf(card.optString("article_id"));
                        long local_parent_id = Long.valueOf(card.optString("pre_pointer"));
                        // Same -1 parent mapping as insertCards, applied whether or not a pid is
                        // set.
                        if (local_parent_id == local_project_id) {
                            local_parent_id = -1;
                        }
                        String content = card.optString("image_path");
                        int type = IdeaItem.IdeaType.REMOTE_IMAGE;
                        if (TextUtils.isEmpty(content)) {
                            content = card.optString("content");
                            type = IdeaItem.IdeaType.TEXT;
                        }
                        String createDate = card.optString("created_at");
                        String updateDate = card.optString("updated_at");
                        // Each card is stored under the conflict's pid, so a meeting project keeps
                        // its pid on every idea.
                        controller.db_insertIdea(ideaId, local_project_id, local_parent_id, item.pid, content, type, IDeaStatus.NO_CHANGE, 0, createDate, updateDate);
                    }
                }
                MobileWebApi.sendSuccessMessage(handler, arrayList);
            }
        });
    }

    /**
     * Posts the caller's body to the update endpoint; apart from the success message the response
     * is ignored, and no local rows change here.
     */
    public static void uploadDocs(Context context, final Handler handler, String body) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(1, URL_UPDATE_DOCS, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }

    /**
     * Same as uploadDocs, but for the delete endpoint.
     */
    public static void deleteDocs(Context context, final Handler handler, final String body) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(1, URL_DELETE_DOC, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }

    /**
     * Posts a replacement body, then settles the local project found by the conflict's
     * oldProjectId: a project marked DELETE is removed along with all its ideas; otherwise its
     * version moves past the server's, ideas marked DELETE are purged, and db_updateIdea is
     * applied to the rest.
     */
    public static void replaceDoc(Context context, final Handler handler,
                                  final String body, final ConflictItem item, final IDeaSingleDBController controller) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(1, URL_REPLACE_DOC, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                SingleProjectItem projectItem =
                        controller.db_getSingleProject(item.oldProjectId);
                // A project marked DELETE loses its ideas first and then its own row.
                if (projectItem.status == IDeaStatus.DELETE) {
                    controller.db_realDeleteIDea(String.format(
                            "local_project_id = '%d'", projectItem.projectId
                    ));
                    controller.db_realDeleteSingleProject(projectItem.projectId);
                } else {
                    // item.version holds the server version from the conflict, so a server version
                    // of 4 sets the local version to 5.
                    controller.db_updateSingleProject(projectItem.projectId, item.version + 1);
                    // Ideas marked DELETE are purged before db_updateIdea, so the update touches
                    // only the ideas that remain.
                    controller.db_realDeleteIDea(String.format(
                            "local_project_id = '%d' and status = '%d'", projectItem.projectId,
                            IDeaStatus.DELETE
                    ));
                    controller.db_updateIdea(String.format(
                            "local_project_id = '%d'", projectItem.projectId
                    ));
                }
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }

    /**
     * Same flow for a meeting project looked up by pid.
     */
    public static void replaceDoc(Context context, final Handler handler,
                                  final String body, final String pid, final IDeaSingleDBController controller) {
        final MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(1, URL_REPLACE_DOC, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
                SingleProjectItem projectItem =
                        controller.db_getSingleProject(pid);
                if (projectItem.status == IDeaStatus.DELETE) {
                    controller.db_realDeleteIDea(String.format(
                            "local_project_id = '%d'", projectItem.projectId
                    ));
                    controller.db_realDeleteSingleProject(projectItem.projectId);
                } else {
                    // No conflict item supplies a server version here, so the local version is
                    // incremented instead: 2 becomes 3.
                    controller.db_updateSingleProject(projectItem.projectId, projectItem.version + 1);
                    controller.db_realDeleteIDea(String.format(
                            "local_project_id = '%d' and status = '%d'", projectItem.projectId,
                            IDeaStatus.DELETE
                    ));
                    // Runs after the purge, so only the surviving ideas of the project are
                    // updated.
                    controller.db_updateIdea(String.format(
                            "local_project_id = '%d'", projectItem.projectId
                    ));
                }
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }
}
