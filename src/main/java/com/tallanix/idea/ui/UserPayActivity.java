/*
 * Membership purchase screen. It shows the user's member state and creates an order on the server.
 * It hands the returned payment parameters to the payment SDK through the application object. When
 * the user comes back, it asks the server for the order state and reloads the member state.
 * Control runs from onPayClicked to startPay, then onResume, fetchPayState, updateUserMemeber and
 * initViews; mOrderId and mNeedFetchResult carry the order between these steps.
 */
package com.tallanix.idea.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.IDeaApplication;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.PayItem;
import com.tallanix.idea.bean.UserItem;
import com.tallanix.idea.connection.MobileWebApi;
import com.tallanix.idea.model.PayModel;
import com.tallanix.idea.model.UserModel;
import com.tallanix.idea.utils.reference.NMIDeaReference;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class UserPayActivity extends IDeaCommonActivity {

    @BindView(R.id.titleTV)
    TextView m_titleTV;
    @BindView(R.id.dateTV)
    TextView m_dateTV;
    @BindView(R.id.payBtn)
    Button m_payBtn;

    private boolean mIsPro = false;
    private String mOrderId;
    private boolean mNeedFetchResult = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pay);
        ButterKnife.bind(this);
        // When online, the user info is refreshed first and the views are drawn from the refreshed
        // item; when offline they are drawn straight from the stored UserItem.
        if (mIsNetworkConnected) {
            updateUserMemeber();
        } else {
            initViews();
        }
    }

    private void initViews() {
        UserItem userItem = NMIDeaReference.instance().getUserItem();
        mIsPro = userItem.isMember;
        m_titleTV.setText(mIsPro ? R.string.title_pro : R.string.title_pay);
        m_dateTV.setVisibility(mIsPro ? View.VISIBLE : View.GONE);
        // The expiry text is set for every user but is only visible to members.
        m_dateTV.setText(String.format("%s到期", userItem.endDate));
        m_payBtn.setBackgroundResource(mIsPro ? R.mipmap.btn_pay_continue : R.mipmap.btn_pay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before fetching, so the state query runs once per payment launch
        // rather than on every later resume.
        if (mNeedFetchResult) {
            mNeedFetchResult = false;
            fetchPayState();
        }
    }

    public void onBackClicked(View view) {
        finish();
    }

    public void onPayClicked(View view) {
        showLoading();
        // product list
        String object = "{\"products\": [{\"product_id\":1,\"number\":1}]}";
        PayModel.startPay(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    PayItem item = (PayItem) msg.obj;
                    mOrderId = item.orderid;
                    // Stays false when sendReq reports that the request was not sent, so no state
                    // check follows.
                    mNeedFetchResult = startPay(item);
                }
            }
        }, object);
    }

    private void updateUserMemeber() {
        UserModel.fetchUserInfo(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Redraws on any reply, success or not, so a failed fetch falls back to the user
                // item already stored.
                initViews();
            }
        });
    }

    private boolean startPay(PayItem item) {
        PayReq req = new PayReq();
        req.appId = item.appid;
        req.partnerId = item.partnerid;
        req.prepayId = item.prepayid;
        req.nonceStr = item.noncestr;
        req.timeStamp = item.timestamp;
        req.packageValue = item.packageValue;
        req.sign = item.sign;
        return IDeaApplication.instance().sendReq(req);
    }

    private void fetchPayState() {
        showLoading();
        String object = String.format("{\"orderid\":\"%s\"}", mOrderId);
        PayModel.getPayState(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    updateUserMemeber();
                }
            }
        }, object);
    }
}
