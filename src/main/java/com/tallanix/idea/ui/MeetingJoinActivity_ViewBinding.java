/*
 * Looks up the five views that MeetingJoinActivity annotates, casts them, assigns them to its
 * fields, and sets those fields back to null when unbind is called.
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

public class MeetingJoinActivity_ViewBinding implements Unbinder {
  private MeetingJoinActivity target;

  @UiThread
  public MeetingJoinActivity_ViewBinding(MeetingJoinActivity target) {
    // The window's decor view is used as the search root, so the activity's content view must
    // already be set, as onCreate does before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeetingJoinActivity_ViewBinding(MeetingJoinActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is of another class; the
    // quoted field name is what that error reports.
    target.m_topBar = Utils.findRequiredViewAsType(source, R.id.ideaTopbar, "field 'm_topBar'", IDeaMainTopView.class);
    target.m_nameTV = Utils.findRequiredViewAsType(source, R.id.nameTV, "field 'm_nameTV'", TextView.class);
    target.m_meetingTV = Utils.findRequiredViewAsType(source, R.id.meetingTV, "field 'm_meetingTV'", TextView.class);
    target.m_nameET = Utils.findRequiredViewAsType(source, R.id.nameET, "field 'm_nameET'", EditText.class);
    target.m_passwordET = Utils.findRequiredViewAsType(source, R.id.passwordET, "field 'm_passwordET'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetingJoinActivity target = this.target;
    // A binding can be cleared only once; a second unbind throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_topBar = null;
    target.m_nameTV = null;
    target.m_meetingTV = null;
    target.m_nameET = null;
    target.m_passwordET = null;
  }
}
