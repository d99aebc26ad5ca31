/*
 * Binds fifteen views of MeetingTidyUpActivity to its fields from a given root, and nulls the same
 * fifteen fields on unbind. Every lookup is required, so binding fails with an exception as soon
 * as the layout lacks one of these ids or holds a view of the wrong class. The activity's fields
 * must be reachable from this package, because they are assigned directly.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaCenterView;
import com.tallanix.idea.widgets.IDeaCircleLayout;
import com.tallanix.idea.widgets.IDeaInputView;
import com.tallanix.idea.widgets.IDeaVoiceView;
import com.tallanix.idea.widgets.ImageTextView;

public class MeetingTidyUpActivity_ViewBinding implements Unbinder {
  private MeetingTidyUpActivity target;

  @UiThread
  public MeetingTidyUpActivity_ViewBinding(MeetingTidyUpActivity target) {
    // The window's decor view is used as the root, so this constructor works only after the
    // activity's content view has been set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeetingTidyUpActivity_ViewBinding(MeetingTidyUpActivity target, View source) {
    this.target = target;

    target.m_rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'm_rootView'", RelativeLayout.class);
    // findRequiredView does no type check and returns a plain View, so m_circleRL, and m_cardsIV
    // below, must be declared as View or a supertype of it.
    target.m_circleRL = Utils.findRequiredView(source, R.id.ideaCircleRL, "field 'm_circleRL'");
    target.m_mindView = Utils.findRequiredViewAsType(source, R.id.ideaMindView, "field 'm_mindView'", IDeaCircleLayout.class);
    target.m_ideaLV = Utils.findRequiredViewAsType(source, R.id.ideaLV, "field 'm_ideaLV'", RecyclerView.class);
    target.m_cardsIV = Utils.findRequiredView(source, R.id.ideaCardsIV, "field 'm_cardsIV'");
    // The type checked comes from the field, not the id suffix: doneITV, backITV, paperITV and
    // historyITV must be ImageTextView, while toolITV is checked only as ImageView.
    target.m_doneIV = Utils.findRequiredViewAsType(source, R.id.doneITV, "field 'm_doneIV'", ImageTextView.class);
    target.m_backIV = Utils.findRequiredViewAsType(source, R.id.backITV, "field 'm_backIV'", ImageTextView.class);
    target.m_toolIV = Utils.findRequiredViewAsType(source, R.id.toolITV, "field 'm_toolIV'", ImageView.class);
    target.m_paperIV = Utils.findRequiredViewAsType(source, R.id.paperITV, "field 'm_paperIV'", ImageTextView.class);
    target.m_historyIV = Utils.findRequiredViewAsType(source, R.id.historyITV, "field 'm_historyIV'", ImageTextView.class);
    // The id ideaMapView must resolve to an ImageTextView, and ideaNameTV on the next line to an
    // IDeaCenterView, or the cast check throws.
    target.m_mapIV = Utils.findRequiredViewAsType(source, R.id.ideaMapView, "field 'm_mapIV'", ImageTextView.class);
    target.m_nameTV = Utils.findRequiredViewAsType(source, R.id.ideaNameTV, "field 'm_nameTV'", IDeaCenterView.class);
    target.m_trashView = Utils.findRequiredViewAsType(source, R.id.trashIV, "field 'm_trashView'", ImageView.class);
    target.m_voiceView = Utils.findRequiredViewAsType(source, R.id.ideaVoiceView, "field 'm_voiceView'", IDeaVoiceView.class);
    target.m_inputView = Utils.findRequiredViewAsType(source, R.id.ideaInputView, "field 'm_inputView'", IDeaInputView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetingTidyUpActivity target = this.target;
    // Clearing target first makes any later unbind call throw, even if nulling a field below were
    // to fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to these views, so they are not held
    // after unbind.
    target.m_rootView = null;
    target.m_circleRL = null;
    target.m_mindView = null;
    target.m_ideaLV = null;
    target.m_cardsIV = null;
    target.m_doneIV = null;
    target.m_backIV = null;
    target.m_toolIV = null;
    target.m_paperIV = null;
    target.m_historyIV = null;
    target.m_mapIV = null;
    target.m_nameTV = null;
    target.m_trashView = null;
    target.m_voiceView = null;
    target.m_inputView = null;
  }
}
