/*
 * Binder that fills the title, date and pay-button fields of a UserPayActivity from its layout,
 * failing at once if an id is missing or of the wrong type, and nulls the fields in unbind().
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;

public class UserPayActivity_ViewBinding implements Unbinder {
  private UserPayActivity target;

  @UiThread
  public UserPayActivity_ViewBinding(UserPayActivity target) {
    // Uses the activity window's decor view as the lookup root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserPayActivity_ViewBinding(UserPayActivity target, View source) {
    this.target = target;

    target.m_titleTV = Utils.findRequiredViewAsType(source, R.id.titleTV, "field 'm_titleTV'", TextView.class);
    target.m_dateTV = Utils.findRequiredViewAsType(source, R.id.dateTV, "field 'm_dateTV'", TextView.class);
    target.m_payBtn = Utils.findRequiredViewAsType(source, R.id.payBtn, "field 'm_payBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserPayActivity target = this.target;
    // A second unbind throws because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_titleTV = null;
    target.m_dateTV = null;
    target.m_payBtn = null;
  }
}
