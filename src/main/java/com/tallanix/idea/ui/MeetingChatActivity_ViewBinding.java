/*
 * Binds the eight view fields of a MeetingChatActivity to views looked up by resource id, and
 * clears them again in unbind. The one-argument constructor passes the window's decor view as the
 * search root to the two-argument one, which does the lookups, so it must run after the activity's
 * content view is set. unbind drops the target reference before touching the fields, so a second
 * call throws IllegalStateException.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaInputView;
import com.tallanix.idea.widgets.IDeaMainTopView;
import com.tallanix.idea.widgets.IDeaVoiceView;

public class MeetingChatActivity_ViewBinding implements Unbinder {
  private MeetingChatActivity target;

  @UiThread
  public MeetingChatActivity_ViewBinding(MeetingChatActivity target) {
    // Searching from the decor view covers the whole window, including the layout installed by
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeetingChatActivity_ViewBinding(MeetingChatActivity target, View source) {
    this.target = target;

    // Each required lookup throws with the field name in its message if the id is absent or the
    // view has another type, so the layout and the field types must agree.
    target.m_topView = Utils.findRequiredViewAsType(source, R.id.ideaTopbar, "field 'm_topView'", IDeaMainTopView.class);
    target.m_swipeRL = Utils.findRequiredViewAsType(source, R.id.swipeRL, "field 'm_swipeRL'", SwipeRefreshLayout.class);
    target.m_listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'm_listView'", ListView.class);
    // The plus and exit views are looked up with no type check and kept as plain View.
    target.m_plusView = Utils.findRequiredView(source, R.id.plusView, "field 'm_plusView'");
    target.m_exitView = Utils.findRequiredView(source, R.id.exitView, "field 'm_exitView'");
    target.m_voiceView = Utils.findRequiredViewAsType(source, R.id.ideaVoiceView, "field 'm_voiceView'", IDeaVoiceView.class);
    target.m_inputView = Utils.findRequiredViewAsType(source, R.id.ideaInputView, "field 'm_inputView'", IDeaInputView.class);
    target.m_statusTV = Utils.findRequiredViewAsType(source, R.id.meetingStatusTV, "field 'm_statusTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetingChatActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields leaves the activity holding no references to these views after unbinding.
    target.m_topView = null;
    target.m_swipeRL = null;
    target.m_listView = null;
    target.m_plusView = null;
    target.m_exitView = null;
    target.m_voiceView = null;
    target.m_inputView = null;
    target.m_statusTV = null;
  }
}
