/*
 * Finds the four views MeetingsActivity annotates, checks their classes, assigns them to its
 * fields, and sets those fields back to null when unbind is called.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaMainTopView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

public class MeetingsActivity_ViewBinding implements Unbinder {
  private MeetingsActivity target;

  @UiThread
  public MeetingsActivity_ViewBinding(MeetingsActivity target) {
    // The window's decor view is used as the lookup root, so setContentView must run before this
    // constructor.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeetingsActivity_ViewBinding(MeetingsActivity target, View source) {
    this.target = target;

    target.m_rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'm_rootView'", LinearLayout.class);
    target.m_topView = Utils.findRequiredViewAsType(source, R.id.ideaTopbar, "field 'm_topView'", IDeaMainTopView.class);
    // The layout must declare ideaMeetingLV as a SwipeMenuRecyclerView; a plain RecyclerView fails
    // the cast check and throws.
    target.m_meetingLV = Utils.findRequiredViewAsType(source, R.id.ideaMeetingLV, "field 'm_meetingLV'", SwipeMenuRecyclerView.class);
    target.m_emptyTV = Utils.findRequiredViewAsType(source, R.id.ideaMeetingTV, "field 'm_emptyTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetingsActivity target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_rootView = null;
    target.m_topView = null;
    target.m_meetingLV = null;
    target.m_emptyTV = null;
  }
}
