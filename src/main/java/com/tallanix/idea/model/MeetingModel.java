/*
 * Wraps the meeting requests: each static method builds a MobileWebApi for the caller's Context
 * and Handler, adds the login token saved in NMIDeaReference as the authorization header, and
 * fills any path parameters with String.format. In each onResponse the JSON is mapped into
 * MeetingItem, MeetingUserItem or MessageItem beans and passed to the handler with
 * sendSuccessMessage, while the action calls post a bare success. fetchMeetingUsers yields a
 * user-id map that fetchMessages and fetchChatMessages take to fill sender names and avatars, so
 * it is fetched before them when names are wanted. fetchTags instead writes its records into the
 * local database through the given controller.
 */
package com.tallanix.idea.model;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.text.TextUtils;

import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.MeetingItem;
import com.tallanix.idea.bean.MeetingUserItem;
import com.tallanix.idea.bean.MessageItem;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingModel {
	private static final String URL_FETCH_MEETINGS = "https://server.example:8081/app_web/mb/get_conference_list/0/10000";
	private static final String URL_FETCH_MEETING_STATE = "https://server.example:8081/app_web/mb/conference_state/%s";
	private static final String URL_FETCH_MEETING_STATE_SN = "https://server.example:8081/app_web/mb/conference_state_shortname/%s";
	private static final String URL_FETCH_MEETING_DETAIL = "https://server.example:8081/app_web/mb/conference_users/%s";
	private static final String URL_FETCH_MEETING_TAGS = "https://server.example:8081/app_web/mb/conference_tag_records/%s/0/10000";
	private static final String URL_FETCH_MEETING_MESSAGES = "https://server.example:8081/app_web/mb/conference_records_desc/%s/%d/%d";
	private static final String URL_FETCH_CHAT_MESSAGES = "https://server.example:8081/app_web/mb/conference_records/%s/%d/%d";
	private static final String URL_CREATE_MEETING = "https://server.example:8081/app_web/mb/conference_open";
	private static final String URL_DELETE_MEETING = "https://server.example:8081/app_web/mb/conference_del";
	private static final String URL_LEAVE_MEETING = "https://server.example:8081/app_web/mb/conference_leave";
	private static final String URL_CLOSE_MEETING = "https://server.example:8081/app_web/mb/conference_close";
	private static final String URL_SEND_MESSAGE = "https://server.example:8081/app_web/mb/conference_msg_send";
	private static final String URL_TAG_MESSAGE = "https://server.example:8081/app_web/mb/conference_msg_tag";

	/**
	 * Reads conference_List into a list in array order; a state of "1" marks a meeting open, and
	 * any other or missing value leaves it closed because optString returns an empty string.
	 */
	public static void fetchMeetings(Context context, Handler handler) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(0, URL_FETCH_MEETINGS, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				JSONArray jsonArray = response.optJSONArray("conference_List");
				ArrayList<MeetingItem> meetingItems = new ArrayList<MeetingItem>();
				// An empty conference_List gives an empty list that is still posted as success.
				for (int i = 0; i != jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					MeetingItem item = new MeetingItem();
					item.conference_id = jsonObject.optString("conference_id");
					item.conference_name = jsonObject.optString("conference_name");
					item.admin_id = jsonObject.optString("admin_id");
					item.isOpen = jsonObject.optString("state").equals("1");
					item.start_at = jsonObject.optString("start_at");
					item.end_at = jsonObject.optString("end_at");
					meetingItems.add(item);
				}
				MobileWebApi.sendSuccessMessage(handler, meetingItems);
			}
		});
	}

	/**
	 * Looks up one meeting by id; the meetingId is dropped into the path by %s as given, and this
	 * reply names its fields conference_state and able_to_enter rather than the list's state.
	 */
	public static void fetchState(Context context, Handler handler, String meetingId) {
		String url = String.format(URL_FETCH_MEETING_STATE, meetingId);
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MeetingItem item = new MeetingItem();
				item.conference_id = response.optString("conference_id");
				item.conference_name = response.optString("conference_name");
				item.start_at = response.optString("start_at");
				// Open only for "1"; canEnter below only for the exact string "yes", so "Yes" or a
				// missing key gives false.
				item.isOpen = response.optString("conference_state").equals("1");
				item.canEnter = response.optString("able_to_enter").equals("yes");
				MobileWebApi.sendSuccessMessage(handler, item);
			}
		});
	}
	
	/**
	 * Parses the same reply as fetchState, but the meeting is addressed by its short name, the
	 * value createMeeting reads from short_name.
	 */
	public static void fetchStateByName(Context context, Handler handler, String shortName) {
		String url = String.format(URL_FETCH_MEETING_STATE_SN, shortName);
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MeetingItem item = new MeetingItem();
				item.conference_id = response.optString("conference_id");
				item.conference_name = response.optString("conference_name");
				item.start_at = response.optString("start_at");
				item.isOpen = response.optString("conference_state").equals("1");
				item.canEnter = response.optString("able_to_enter").equals("yes");
				MobileWebApi.sendSuccessMessage(handler, item);
			}
		});
	}
	
	/**
	 * Returns the participants as a list in array order, with each user_id copied onto its item.
	 */
	public static void fetchDetail(Context context, Handler handler, String meetingId) {
		String url = String.format(URL_FETCH_MEETING_DETAIL, meetingId);
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				JSONArray jsonArray = response.optJSONArray("conference_users");
				ArrayList<MeetingUserItem> items = new ArrayList<MeetingUserItem>();
				for (int i = 0; i != jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					MeetingUserItem item = new MeetingUserItem();
					item.user_id = jsonObject.optString("user_id");
					// A user_role of 0 marks an admin; optInt also returns 0 for a missing or
					// non-numeric role, so such users are flagged admin as well.
					item.isAdmin = jsonObject.optInt("user_role") == 0;
					item.user_conf_name = jsonObject.optString("user_conf_name");
					item.user_avatar = jsonObject.optString("user_avatar");
					items.add(item);
				}
				MobileWebApi.sendSuccessMessage(handler, items);
			}
		});
	}

	/**
	 * Calls the same endpoint as fetchDetail but keys each participant by user_id for lookups from
	 * message records; the id serves only as the map key, so user_id on the item stays unset.
	 */
	public static void fetchMeetingUsers(Context context, Handler handler, String meetingId) {
		String url = String.format(URL_FETCH_MEETING_DETAIL, meetingId);
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				JSONArray jsonArray = response.optJSONArray("conference_users");
				HashMap<String, MeetingUserItem> userItems = new HashMap<String, MeetingUserItem>();
				for (int i = 0; i != jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					MeetingUserItem item = new MeetingUserItem();
					String userId = jsonObject.optString("user_id");
					item.isAdmin = jsonObject.optInt("user_role") == 0;
					item.user_conf_name = jsonObject.optString("user_conf_name");
					item.user_avatar = jsonObject.optString("user_avatar");
					// HashMap.put replaces an earlier entry, so if a user id repeats, the last
					// record in the array wins.
					userItems.put(userId, item);
				}
				MobileWebApi.sendSuccessMessage(handler, userItems);
			}
		});
	}
	
	/**
	 * Stores the meeting's tagged records as local rows under localProjectId, then posts success
	 * or error; no data is passed to the handler.
	 */
	public static void fetchTags(Context context, final Handler handler, final IDeaSingleDBController controller, final String meetingId, final long localProjectId) {
		String url = String.format(URL_FETCH_MEETING_TAGS, meetingId);
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				final JSONArray jsonArray = response.optJSONArray("conference_records");
				// A missing or empty array skips the database entirely and goes straight to
				// success.
				if (jsonArray != null && jsonArray.length() > 0) {
					// One timestamp serves as base id and record i gets base + i, so three records
					// taken at base T get T, T+1 and T+2.
					final long ideaCardID = System.currentTimeMillis();
					
					controller.db_insertMessageItems(new IDeaSingleDBController.OnStatementListener() {
						@Override
						public boolean onExecuteTransaction(SQLiteStatement statement) {
							for (int i = 0; i != jsonArray.length(); ++i) {
								JSONObject jsonObject = jsonArray.optJSONObject(i);
								statement.bindLong(1, ideaCardID + i);
								// Parameter 2 is always -1 and parameters 6 and 7 both receive
								// msg_time; the bind order has to match the statement the
								// controller prepared.
								statement.bindLong(2, -1);
								statement.bindLong(3, localProjectId);
								
								// type 3 for a file message, type 2 for a text message
								int type = IdeaItem.IdeaType.REMOTE_IMAGE;
								// A non-empty msg_file takes precedence; only when it is empty or
								// absent is the row stored as text from msg_data.
								String content = jsonObject.optString("msg_file");
								if (TextUtils.isEmpty(content)) {
									type = IdeaItem.IdeaType.TEXT;
									content = jsonObject.optString("msg_data");
								}
								statement.bindString(4, content);
								statement.bindLong(5, type);
								statement.bindString(6, jsonObject.optString("msg_time"));
								statement.bindString(7, jsonObject.optString("msg_time"));
								statement.bindString(8, meetingId);
								// executeInsert returns -1 when a row cannot be inserted; the
								// error is posted and false goes back to db_insertMessageItems,
								// stopping the loop at that record, with the effect on the
								// transaction left to the controller.
								if (statement.executeInsert() < 0) {
									MobileWebApi.sendErrorMessage(handler);
									return false;
								}
							}
							// Success is posted from inside the transaction callback, once every
							// record has been inserted.
							MobileWebApi.sendSuccessMessage(handler);
							return true;
						}
					});
				}
				else {
					MobileWebApi.sendSuccessMessage(handler);
				}
			}
		});
	}
	
	/**
	 * Fetches the records for index and count and returns them in reverse array order;
	 * meetingUsers may be null, which leaves every sender and avatar unset.
	 */
	public static void fetchMessages(Context context, Handler handler, int index, int count, final String meetingId, final HashMap<String, MeetingUserItem> meetingUsers) {
		String url = String.format(URL_FETCH_MEETING_MESSAGES, meetingId, index, count);
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		final HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				JSONArray jsonArray = response.optJSONArray("conference_records");
				
				// The logged-in id is read once per reply and compared with each msg_user_id to
				// pick the message type.
				String ownerId = NMIDeaReference.instance().loginUserId();
				
				ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i != jsonArray.length(); ++i) {
						JSONObject jsonObject = jsonArray.optJSONObject(i);
						MessageItem item = new MessageItem();
						item.recordId = jsonObject.optString("record_idx");
						// voted is true only when msg_tag is exactly "1".
						item.voted = jsonObject.optString("msg_tag").equals("1");
						boolean isImage = false;
						// File records become image messages whose content is the msg_file value;
						// the others carry msg_data as text.
						String content = jsonObject.optString("msg_file");
						if (TextUtils.isEmpty(content)) {
							content = jsonObject.optString("msg_data");
						}
						else {
							isImage = true;
						}
						String currentUserId = jsonObject.optString("msg_user_id");
						// Name and avatar are filled only for ids found in the map; unknown
						// senders keep the bean defaults.
						if (meetingUsers != null && meetingUsers.containsKey(currentUserId)) {
							item.sender = meetingUsers.get(currentUserId).user_conf_name;
							item.avatar = meetingUsers.get(currentUserId).user_avatar;
						}
						item.isImage = isImage;
						item.content = content;
						// 0 for messages of the logged-in user, 1 for others
						item.messageType = ownerId.equals(currentUserId) ? MessageItem.MessageType.MESSAGE_FROM_ME : MessageItem.MessageType.MESSAGE_FROM_OTHER;
						
						String date = jsonObject.optString("msg_time");
						// Keeps the text from the first space on, the space included: a msg_time
						// of "d t" yields " t".
						int firstIndex = date.indexOf(" ");
						date = date.substring(firstIndex, date.length());
						item.date = date;
						
						// Inserting at index 0 reverses the received order: records A, B, C become
						// the list C, B, A.
						messageItems.add(0, item);
					}
				}
				MobileWebApi.sendSuccessMessage(handler, messageItems);
			}
		});
	}

	/**
	 * Maps records exactly as fetchMessages does, with startIndex and endIndex placed in the path,
	 * but keeps them in array order.
	 */
	public static void fetchChatMessages(Context context, Handler handler, int startIndex, int endIndex, final String meetingId, final HashMap<String, MeetingUserItem> meetingUsers) {
		String url = String.format(URL_FETCH_CHAT_MESSAGES, meetingId, startIndex, endIndex);
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		final HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(0, url, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				JSONArray jsonArray = response.optJSONArray("conference_records");
				
				String ownerId = NMIDeaReference.instance().loginUserId();
				
				ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i != jsonArray.length(); ++i) {
						JSONObject jsonObject = jsonArray.optJSONObject(i);
						MessageItem item = new MessageItem();
						item.recordId = jsonObject.optString("record_idx");
						item.voted = jsonObject.optString("msg_tag").equals("1");
						boolean isImage = false;
						String content = jsonObject.optString("msg_file");
						if (TextUtils.isEmpty(content)) {
							content = jsonObject.optString("msg_data");
						}
						else {
							isImage = true;
						}
						
						String currentUserId = jsonObject.optString("msg_user_id");
						if (meetingUsers != null && meetingUsers.containsKey(currentUserId)) {
							item.sender = meetingUsers.get(currentUserId).user_conf_name;
							item.avatar = meetingUsers.get(currentUserId).user_avatar;
						}
						item.isImage = isImage;
						item.content = content;
						// 0 for messages of the logged-in user, 1 for others
						item.messageType = ownerId.equals(currentUserId) ? MessageItem.MessageType.MESSAGE_FROM_ME : MessageItem.MessageType.MESSAGE_FROM_OTHER;
						
						String date = jsonObject.optString("msg_time");
						int firstIndex = date.indexOf(" ");
						date = date.substring(firstIndex, date.length());
						item.date = date;
						
						// Appending here, unlike fetchMessages, preserves the order of the array.
						messageItems.add(item);
					}
				}
				MobileWebApi.sendSuccessMessage(handler, messageItems);
			}
		});
	}
	
	/**
	 * Posts a MeetingItem carrying only conference_id and the short name, with all other fields at
	 * their defaults; that short name is what fetchStateByName takes.
	 */
	public static void createMeeting(Context context, Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(1, URL_CREATE_MEETING, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MeetingItem meetingItem = new MeetingItem();
				meetingItem.conference_id = response.optString("conference_id");
				meetingItem.shortConference = response.optString("short_name");
				MobileWebApi.sendSuccessMessage(handler, meetingItem);
			}
		});
	}

	/**
	 * Close, leave, delete, send and tag all post the body with the token header and report a bare
	 * success without reading the reply.
	 */
	public static void closeMeeting(Context context, Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(1, URL_CLOSE_MEETING, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}
	
	public static void leaveMeeting(Context context, Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(1, URL_LEAVE_MEETING, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}
	
	public static void deleteMeeting(Context context, Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(1, URL_DELETE_MEETING, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}
	
	/**
	 * The reply is not parsed, so the handler gets no record id or copy of the sent message.
	 */
	public static void sendMessage(Context context, Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(1, URL_SEND_MESSAGE, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}

	/**
	 * The tag result is not read back here; the voted flag on messages comes from msg_tag on a
	 * later fetch.
	 */
	public static void tagMessage(Context context, Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(1, URL_TAG_MESSAGE, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}
}
