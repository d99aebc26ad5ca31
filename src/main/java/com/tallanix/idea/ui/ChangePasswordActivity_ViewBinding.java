/*
 * Looks up the old, new and repeated password EditTexts in ChangePasswordActivity's views and
 * stores them in its package-visible fields; unbind clears them again. Binding has to happen
 * before those fields are used.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;

/**
 * Binds the three password fields.
 */
public class ChangePasswordActivity_ViewBinding implements Unbinder {
  private ChangePasswordActivity target;

  @UiThread
  public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target) {
    // The search covers the whole window through the decor view, so the content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target, View source) {
    this.target = target;

    // This throws when the id is missing or the view is not an EditText; the quoted field name
    // goes into that error.
    target.m_oldET = Utils.findRequiredViewAsType(source, R.id.pwdOldET, "field 'm_oldET'", EditText.class);
    target.m_newET = Utils.findRequiredViewAsType(source, R.id.pwdNewET, "field 'm_newET'", EditText.class);
    target.m_repeatET = Utils.findRequiredViewAsType(source, R.id.pwdRepeatET, "field 'm_repeatET'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangePasswordActivity target = this.target;
    // A second unbind throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_oldET = null;
    target.m_newET = null;
    target.m_repeatET = null;
  }
}
