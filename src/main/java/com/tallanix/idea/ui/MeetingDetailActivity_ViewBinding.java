/*
 * Binds MeetingDetailActivity's top bar, participant grid and id, password and name text views by
 * resource id, and clears them in unbind. The one-argument constructor searches the window decor
 * view, so setContentView must come first. A missing id, or a view of another type, makes the
 * lookup throw. unbind clears its target reference before the fields, so a second call throws
 * IllegalStateException.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaMainTopView;
import com.tallanix.idea.widgets.MyGridView;

public class MeetingDetailActivity_ViewBinding implements Unbinder {
  private MeetingDetailActivity target;

  @UiThread
  public MeetingDetailActivity_ViewBinding(MeetingDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeetingDetailActivity_ViewBinding(MeetingDetailActivity target, View source) {
    this.target = target;

    target.m_topView = Utils.findRequiredViewAsType(source, R.id.ideaTopbar, "field 'm_topView'", IDeaMainTopView.class);
    target.m_gridView = Utils.findRequiredViewAsType(source, R.id.gridView, "field 'm_gridView'", MyGridView.class);
    target.m_idTV = Utils.findRequiredViewAsType(source, R.id.idTV, "field 'm_idTV'", TextView.class);
    target.m_passwordTV = Utils.findRequiredViewAsType(source, R.id.passwordTV, "field 'm_passwordTV'", TextView.class);
    target.m_nameTV = Utils.findRequiredViewAsType(source, R.id.nameTV, "field 'm_nameTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetingDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the activity holds no references to the five bound views.
    target.m_topView = null;
    target.m_gridView = null;
    target.m_idTV = null;
    target.m_passwordTV = null;
    target.m_nameTV = null;
  }
}
