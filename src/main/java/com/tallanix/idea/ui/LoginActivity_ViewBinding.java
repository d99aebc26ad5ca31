/*
 * Fills LoginActivity's top bar, scroll view, root, header and phone and password fields from its
 * window, and unbind nulls each one. Every id is required, so a layout lacking one fails while
 * binding rather than at first use.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaMainTopView;

/**
 * Binds the login screen's top bar, scroll view, root, header and fields.
 */
public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // The decor view is the search root, so the content view must be set before this constructor
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // This throws if the view is missing or is not an IDeaMainTopView.
    target.m_topBar = Utils.findRequiredViewAsType(source, R.id.ideaTopbar, "field 'm_topBar'", IDeaMainTopView.class);
    target.m_scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'm_scrollView'", ScrollView.class);
    // The root and header are bound as plain Views, so no type check is made and any view with the
    // id is accepted.
    target.m_rootView = Utils.findRequiredView(source, R.id.rootView, "field 'm_rootView'");
    target.m_topView = Utils.findRequiredView(source, R.id.loginTopView, "field 'm_topView'");
    target.m_phoneET = Utils.findRequiredViewAsType(source, R.id.phoneET, "field 'm_phoneET'", EditText.class);
    target.m_passwordET = Utils.findRequiredViewAsType(source, R.id.passwordET, "field 'm_passwordET'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so a second unbind throws instead of running again.
    this.target = null;

    target.m_topBar = null;
    target.m_scrollView = null;
    target.m_rootView = null;
    target.m_topView = null;
    target.m_phoneET = null;
    target.m_passwordET = null;
  }
}
