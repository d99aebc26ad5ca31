/*
 * ButterKnife binder that fills a TidyUpActivity's view fields from its layout and clears them
 * again. The one-argument constructor uses the window's decor view as the search root. The
 * two-argument one looks up each id under the given source and stores it in the matching field.
 * unbind() is meant to run once; after it the activity must not touch these fields.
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

public class TidyUpActivity_ViewBinding implements Unbinder {
  private TidyUpActivity target;

  @UiThread
  public TidyUpActivity_ViewBinding(TidyUpActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TidyUpActivity_ViewBinding(TidyUpActivity target, View source) {
    this.target = target;

    // Each required lookup throws, with the quoted field name in the message, if the id is missing
    // under source or the view is not of the given class; m_circleRL and m_cardsIV are taken as
    // plain Views with no type check.
    target.m_rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'm_rootView'", RelativeLayout.class);
    target.m_circleRL = Utils.findRequiredView(source, R.id.ideaCircleRL, "field 'm_circleRL'");
    target.m_mindView = Utils.findRequiredViewAsType(source, R.id.ideaMindView, "field 'm_mindView'", IDeaCircleLayout.class);
    target.m_ideaLV = Utils.findRequiredViewAsType(source, R.id.ideaLV, "field 'm_ideaLV'", RecyclerView.class);
    target.m_cardsIV = Utils.findRequiredView(source, R.id.ideaCardsIV, "field 'm_cardsIV'");
    target.m_backIV = Utils.findRequiredViewAsType(source, R.id.backITV, "field 'm_backIV'", ImageTextView.class);
    target.m_toolIV = Utils.findRequiredViewAsType(source, R.id.toolITV, "field 'm_toolIV'", ImageView.class);
    target.m_paperIV = Utils.findRequiredViewAsType(source, R.id.paperITV, "field 'm_paperIV'", ImageTextView.class);
    target.m_mapIV = Utils.findRequiredViewAsType(source, R.id.ideaMapView, "field 'm_mapIV'", ImageTextView.class);
    target.m_nameTV = Utils.findRequiredViewAsType(source, R.id.ideaNameTV, "field 'm_nameTV'", IDeaCenterView.class);
    target.m_trashView = Utils.findRequiredViewAsType(source, R.id.trashIV, "field 'm_trashView'", ImageView.class);
    target.m_voiceView = Utils.findRequiredViewAsType(source, R.id.ideaVoiceView, "field 'm_voiceView'", IDeaVoiceView.class);
    target.m_inputView = Utils.findRequiredViewAsType(source, R.id.ideaInputView, "field 'm_inputView'", IDeaInputView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TidyUpActivity target = this.target;
    // A second unbind fails here because the first one nulled target; target is cleared before the
    // fields, so the binder no longer holds the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_rootView = null;
    target.m_circleRL = null;
    target.m_mindView = null;
    target.m_ideaLV = null;
    target.m_cardsIV = null;
    target.m_backIV = null;
    target.m_toolIV = null;
    target.m_paperIV = null;
    target.m_mapIV = null;
    target.m_nameTV = null;
    target.m_trashView = null;
    target.m_voiceView = null;
    target.m_inputView = null;
  }
}
