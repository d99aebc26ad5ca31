/*
 * Sends two authenticated payment requests to the backend and turns the replies into Handler
 * messages. startPay posts the caller's JSON body to the buy endpoint. It copies the signing
 * fields from the reply's "wxdata" object, plus the top-level "orderid", into a PayItem and sends
 * that as the success payload. getPayState posts to the order-state endpoint and reports success
 * with no payload. Each call builds its own MobileWebApi and reads the login token from
 * NMIDeaReference when it runs, so the token must already be stored.
 */
package com.tallanix.idea.model;

import android.content.Context;
import android.os.Handler;

import com.tallanix.idea.bean.PayItem;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.utils.reference.NMIDeaReference;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayModel
{
    private static final String URL_BUY_PRODUCT = "https://api.example:8081/app_pay/mb/buy_product_wx";
    private static final String URL_GET_PAY_STATE = "https://api.example:8081/app_pay/mb/get_product_order_state_wx";

    public static void startPay(Context context, final Handler handler, String body)
    {
        MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<>();
        // The token is read on every call, so a new login applies to the next request without any
        // cached value here.
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(1, URL_BUY_PRODUCT, headers, body, new MobileWebApi.JSONObjectResponseListener(handler)
        {
            @Override
            public void onResponse(JSONObject response, long serverTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                // optString returns an empty string for any key the reply lacks, so a partial
                // "wxdata" gives a PayItem with empty fields.
                JSONObject wxData = response.optJSONObject("wxdata");

                PayItem item = new PayItem();
                item.appid = wxData.optString("appid");
                item.partnerid = wxData.optString("partnerid");
                item.prepayid = wxData.optString("prepayid");
                // "package" is a Java keyword, which is why the field is named packageValue.
                item.packageValue = wxData.optString("package");
                item.noncestr = wxData.optString("noncestr");
                item.timestamp = wxData.optString("timestamp");
                item.sign = wxData.optString("sign");
                // The order id sits at the top level of the reply beside "wxdata", so it is read
                // from response rather than wxData.
                item.orderid = response.optString("orderid");

                MobileWebApi.sendSuccessMessage(handler, item);
            }
        });
    }

    public static void getPayState(Context context, final Handler handler, String body)
    {
        MobileWebApi api = new MobileWebApi(context, handler);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("authorization", NMIDeaReference.instance().loginToken());
        api.requestJSONObject(1, URL_GET_PAY_STATE, headers, body, new MobileWebApi.JSONObjectResponseListener(handler)
        {
            @Override
            public void onResponse(JSONObject response, long serverTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                // Only the fact that the request succeeded is reported; the reply body is not
                // inspected.
                MobileWebApi.sendSuccessMessage(handler);
            }
        });
    }
}
