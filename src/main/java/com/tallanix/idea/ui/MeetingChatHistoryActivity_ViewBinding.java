/*
 * Binds MeetingChatHistoryActivity's top bar, swipe layout and list view by resource id, and
 * clears them in unbind. The one-argument constructor searches the window decor view, so it must
 * run after setContentView. A missing or mistyped view makes the lookup throw. unbind clears the
 * target before the fields, so a second call throws IllegalStateException.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaMainTopView;

public class MeetingChatHistoryActivity_ViewBinding implements Unbinder {
  private MeetingChatHistoryActivity target;

  @UiThread
  public MeetingChatHistoryActivity_ViewBinding(MeetingChatHistoryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeetingChatHistoryActivity_ViewBinding(MeetingChatHistoryActivity target, View source) {
    this.target = target;

    target.m_topView = Utils.findRequiredViewAsType(source, R.id.ideaTopbar, "field 'm_topView'", IDeaMainTopView.class);
    target.m_swipeRL = Utils.findRequiredViewAsType(source, R.id.swipeRL, "field 'm_swipeRL'", SwipeRefreshLayout.class);
    target.m_listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'm_listView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetingChatHistoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After nulling, the activity keeps no references to the bound views.
    target.m_topView = null;
    target.m_swipeRL = null;
    target.m_listView = null;
  }
}
