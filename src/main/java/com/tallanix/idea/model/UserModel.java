/*
 * Fetches and updates the signed-in user's profile through authenticated JSON requests and reports
 * the results to the caller's Handler. fetchQiNiuToken sends the "upToken" string as the success
 * payload. fetchUserInfo maps the reply's "user" object into a UserItem, fills gaps from local
 * login state and saves the item through NMIDeaReference instead of returning it, so callers read
 * the stored item after the success message. updateUserInfo posts the caller's body and reports
 * success without a payload. Every request carries the stored login token in the "authorization"
 * header.
 */
package com.tallanix.idea.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.tallanix.idea.bean.UserItem;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.utils.DateUtil;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel
{
    private static final String URL_FETCH_QINIU_TOKEN = "https://api.example:8081/app_web/mb/user/uptoken";
    /**
     * Fetch and update share one URL and differ only in the request-type argument and the body.
     */
    private static final String URL_FETCH_USER_INFO = "https://api.example:8081/app_web/mb/user/info";
    private static final String URL_UPDATE_USER_INFO = "https://api.example:8081/app_web/mb/user/info";

    public static void fetchQiNiuToken(Context context, final Handler handler)
    {
        MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(0, URL_FETCH_QINIU_TOKEN, headers, null, new MobileWebApi.JSONObjectResponseListener(handler)
        {
            @Override
            public void onResponse(JSONObject response, long serverTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                // A missing "upToken" key gives an empty string, which is still sent as a success
                // payload.
                String token = response.optString("upToken");
                MobileWebApi.sendSuccessMessage(handler, token);
            }
        });
    }

    public static void fetchUserInfo(Context context, final Handler handler)
    {
        MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(0, URL_FETCH_USER_INFO, headers, null, new MobileWebApi.JSONObjectResponseListener(handler)
        {
            @Override
            public void onResponse(JSONObject response, long serverTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                JSONObject jsonObject = response.optJSONObject("user");
                // If the reply has no "user" object, nothing is saved, yet success is still
                // reported below, so callers may read the previously stored user.
                if (jsonObject != null)
                {
                    UserItem item = new UserItem();
                    item.phone = jsonObject.optString("phone");
                    // An empty or missing phone in the reply falls back to the phone saved at
                    // login.
                    if (TextUtils.isEmpty(item.phone))
                    {
                        item.phone = NMIDeaReference.instance().loginPhone();
                    }
                    item.userName = jsonObject.optString("user_name");
                    item.signature = jsonObject.optString("signature");
                    item.avatar = jsonObject.optString("avatar");
                    // Any other state, including a missing key (which gives ""), marks the user as
                    // a non-member, and the comparison is case-sensitive.
                    item.isMember = jsonObject.optString("state").equals("member");
                    if (item.isMember)
                    {
                        // optInt gives 0 when the key is missing, and the remaining-day count is
                        // handed to DateUtil.getEndDate. endDate stays unset for non-members.
                        int totalDay = jsonObject.optInt("rest_member_days");
                        item.endDate = DateUtil.getEndDate(totalDay);
                    }

                    NMIDeaReference.instance().saveUserItem(item);
                }
                // The success message is sent only after saveUserItem, so a handler that reads the
                // stored item sees the new values.
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }

    public static void updateUserInfo(Context context, final Handler handler, String body)
    {
        MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(1, URL_UPDATE_USER_INFO, headers, body, new MobileWebApi.JSONObjectResponseListener(handler)
        {
            @Override
            public void onResponse(JSONObject response, long serverTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }
}
