/*
 * Binds RegisterActivity's view fields to the views in its layout and clears them again. Each
 * field is looked up by id under a source view and cast to its declared type. unbind nulls the
 * same eight fields and can succeed only once.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaMainTopView;

public class RegisterActivity_ViewBinding implements Unbinder {
    private RegisterActivity target;

    @UiThread
    public RegisterActivity_ViewBinding(RegisterActivity target) {
        // Uses the window's decor view as the source, so the lookup searches the whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RegisterActivity_ViewBinding(RegisterActivity target, View source) {
        this.target = target;

        // A missing id makes the lookup throw, with the quoted field name in the message, so a
        // layout lacking any of these views fails here rather than later.
        target.m_rootView = Utils.findRequiredView(source, R.id.rootView, "field 'm_rootView'");
        target.m_scrollView = Utils.findRequiredView(source, R.id.scrollView, "field 'm_scrollView'");
        target.m_topView = Utils.findRequiredView(source, R.id.registerTopView, "field 'm_topView'");
        target.m_topBar = Utils.findRequiredViewAsType(source, R.id.ideaTopbar, "field 'm_topBar'", IDeaMainTopView.class);
        target.m_phoneET = Utils.findRequiredViewAsType(source, R.id.phoneET, "field 'm_phoneET'", EditText.class);
        target.m_codeET = Utils.findRequiredViewAsType(source, R.id.verifyCodeET, "field 'm_codeET'", EditText.class);
        target.m_passwordET = Utils.findRequiredViewAsType(source, R.id.passwordET, "field 'm_passwordET'", EditText.class);
        target.m_codeTV = Utils.findRequiredViewAsType(source, R.id.verifyCodeTV, "field 'm_codeTV'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RegisterActivity target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        // The target reference is cleared before the fields, so a second unbind hits the check
        // above and throws.
        this.target = null;

        target.m_rootView = null;
        target.m_scrollView = null;
        target.m_topView = null;
        target.m_topBar = null;
        target.m_phoneET = null;
        target.m_codeET = null;
        target.m_passwordET = null;
        target.m_codeTV = null;
    }
}
