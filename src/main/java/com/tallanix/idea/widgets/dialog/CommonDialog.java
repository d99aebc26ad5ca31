package com.tallanix.idea.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.utils.reference.NMIDeaReference;

/**
 * A tip with a title, a message and a confirm button that closes it. With a prefer type set,
 * confirming also clears that first-time tip, so it is not shown again.
 */
public class CommonDialog extends Dialog {
    /**
     * 0: the tip after the first meeting creation.
     */
    private int mPreferType = -1;

    private TextView m_titleTV;

    public CommonDialog(Context context, int themeResId, String message) {
        super(context, themeResId);
        setContentView(R.layout.layout_common_dialog);
        m_titleTV = (TextView) findViewById(R.id.dialogTitleTV);
        ((TextView) findViewById(R.id.dialogMessageTV)).setText(message);
        findViewById(R.id.dialogConfirmTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreferType == 0) {
                    NMIDeaReference.instance().setFirstCreate(false);
                }
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        m_titleTV.setText(title);
    }

    public void setPreferType(int type) {
        mPreferType = type;
    }
}
