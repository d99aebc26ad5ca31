/*
 * Binds MeetingCreateActivity's top bar, name and password inputs and the create text view by
 * resource id, and clears them in unbind. The lookups run in the two-argument constructor. The
 * one-argument form uses the window decor view as the root, so the content view must be set first.
 * A missing view or a wrong type throws during binding. A second unbind throws
 * IllegalStateException because the target is cleared first.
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

public class MeetingCreateActivity_ViewBinding implements Unbinder {
  private MeetingCreateActivity target;

  @UiThread
  public MeetingCreateActivity_ViewBinding(MeetingCreateActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeetingCreateActivity_ViewBinding(MeetingCreateActivity target, View source) {
    this.target = target;

    target.m_topBar = Utils.findRequiredViewAsType(source, R.id.ideaTopbar, "field 'm_topBar'", IDeaMainTopView.class);
    target.m_nameET = Utils.findRequiredViewAsType(source, R.id.nameET, "field 'm_nameET'", EditText.class);
    target.m_passwordET = Utils.findRequiredViewAsType(source, R.id.passwordET, "field 'm_passwordET'", EditText.class);
    target.m_meetingTV = Utils.findRequiredViewAsType(source, R.id.meetingTV, "field 'm_meetingTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetingCreateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After nulling, the activity keeps no references to the four views.
    target.m_topBar = null;
    target.m_nameET = null;
    target.m_passwordET = null;
    target.m_meetingTV = null;
  }
}
