/*
 * Application subclass that, on process start, keeps itself in a static field, sets up
 * SpeechUtility and NMIDeaReference with this context, and creates and registers the IWXAPI handle
 * that sendReq uses.
 */
package com.tallanix.idea;

import android.app.Application;

import com.iflytek.cloud.SpeechUtility;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class IDeaApplication extends Application {

    private static IDeaApplication instance;

    private IWXAPI mApi;

    public void onCreate() {
        super.onCreate();
        instance  = this;

        SpeechUtility.createUtility(this, "appid=" + Constants.SPEECH_APP_ID);
        NMIDeaReference.instance().setAppContext(this);

        mApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        mApi.registerApp(Constants.APP_ID);
    }

    /**
     * Depends on mApi, which only onCreate sets; returns the SDK's send result.
     */
    public boolean sendReq(BaseReq req){
        return mApi.sendReq(req);
    }

    /**
     * Null until onCreate has run.
     */
    public static IDeaApplication instance() {
        return instance;
    }
}
