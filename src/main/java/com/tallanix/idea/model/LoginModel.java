/*
 * Wraps the account requests: each static method builds a MobileWebApi for the caller's Context
 * and Handler, sends the given body, and on a parsed JSON reply reports back through
 * MobileWebApi.sendSuccessMessage on that handler. Register and login also switch the app to the
 * returned user: they reset the database controller, point Constants.DB_NAME at the user id and
 * persist the id and token in NMIDeaReference. ChangePassword and logout read that saved token
 * back as the authorization header, so they rely on a successful login or register having stored
 * it first.
 */
package com.tallanix.idea.model;

import android.content.Context;
import android.os.Handler;

import com.tallanix.idea.common.Constants;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {
	private static final String URL_REGISTER = "https://server.example:8081/app_web/mb/user/reg";
	private static final String URL_FORGET_PASSWORD = "https://server.example:8081/app_web/mb/user/forgetpassword";
	private static final String URL_CHANGE_PASSWORD = "https://server.example:8081/app_web/mb/user/password";
	private static final String URL_LOGIN = "https://server.example:8081/app_web/mb/user/login";
	private static final String URL_LOGOUT = "https://server.example:8081/app_web/mb/user/logout";
	private static final String URL_FETCH_VERIFY_CODE = "https://server.example:8081/app_web/mb/user/phonecheck";
	
	/**
	 * Sends the registration body with no extra headers; on success it performs the same user
	 * switch as login.
	 */
	public static void register(final Context context, final Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		mobileWebApi.requestJSONObject(1, URL_REGISTER, null, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				// The controller is looked up with the current DB_NAME and reset before DB_NAME is
				// reassigned below; doing this afterwards would pass the new user id to the lookup
				// instead of the name of the database in use.
				IDeaSingleDBController.instance(context, Constants.DB_NAME).resetInstance();
				// optString yields an empty string when uid or token is absent, so an incomplete
				// reply stores empty values and leaves DB_NAME empty.
				String userId = response.optString("uid");
				String token = response.optString("token");
				// From here on, code that opens the database by Constants.DB_NAME gets the
				// per-user name; a uid of "42" selects a database named "42".
				Constants.DB_NAME = userId;
				NMIDeaReference.instance().saveLoginUserId(userId);
				NMIDeaReference.instance().saveLoginToken(token);
				// The handler hears of success only after the id and token are saved, so the
				// receiver can read them at once.
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}
	
	public static void forgetPassword(Context context, Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		mobileWebApi.requestJSONObject(1, URL_FORGET_PASSWORD, null, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}
	
	public static void changePassword(Context context, Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		// The token is whatever the last login or register saved; nothing here checks that one
		// exists.
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		mobileWebApi.requestJSONObject(1, URL_CHANGE_PASSWORD, headers, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}

	public static void login(final Context context, final Handler handler, String body) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		mobileWebApi.requestJSONObject(1, URL_LOGIN, null, body, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				IDeaSingleDBController.instance(context, Constants.DB_NAME).resetInstance();
				String userId = response.optString("uid");
				String token = response.optString("token");
				Constants.DB_NAME = userId;
				NMIDeaReference.instance().saveLoginUserId(userId);
				NMIDeaReference.instance().saveLoginToken(token);
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}

	public static void logout(Context context, Handler handler) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authorization", NMIDeaReference.instance().loginToken());
		// Sends no body, only the authorization header, and does not clear the stored id, token or
		// DB_NAME.
		mobileWebApi.requestJSONObject(1, URL_LOGOUT, headers, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}

	public static void fetchVerifyCode(Context context, Handler handler, String verifyTo) {
		MobileWebApi mobileWebApi = new MobileWebApi(context, handler);
		// The verifyTo string itself is the request body, sent with no headers.
		mobileWebApi.requestJSONObject(1, URL_FETCH_VERIFY_CODE, null, verifyTo, new MobileWebApi.JSONObjectResponseListener(handler) {
			@Override
			public void onResponse(JSONObject response, long tick) throws MobileWebApi.ServerResponseException, JSONException {
				MobileWebApi.sendSuccessMessage(handler);
			}
		});
	}
}
