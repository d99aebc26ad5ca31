/*
 * Binds MainActivity's view fields. Each view is found by id under a root view and assigned to its
 * field, and a view that is missing or of the wrong type fails with the field name in the message.
 * unbind sets the same fields back to null and can run only once per binding.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaInputView;
import com.tallanix.idea.widgets.IDeaVoiceView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind, and null after it.
   */
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // With no explicit root, the window's decor view is searched, so setContentView must have run
    // before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Fields bound by findRequiredView are plain View and need no cast; the others are cast to
    // their declared class.
    target.m_slideView = Utils.findRequiredViewAsType(source, R.id.ideaSlideView, "field 'm_slideView'", DrawerLayout.class);
    target.m_voiceView = Utils.findRequiredViewAsType(source, R.id.ideaVoiceView, "field 'm_voiceView'", IDeaVoiceView.class);
    target.m_toolBar = Utils.findRequiredView(source, R.id.ideaToolBar, "field 'm_toolBar'");
    target.m_plusView = Utils.findRequiredView(source, R.id.plusView, "field 'm_plusView'");
    target.m_inputView = Utils.findRequiredViewAsType(source, R.id.ideaInputView, "field 'm_inputView'", IDeaInputView.class);
    target.m_selectCB = Utils.findRequiredViewAsType(source, R.id.selectCB, "field 'm_selectCB'", CheckBox.class);
    target.m_ideaLV = Utils.findRequiredViewAsType(source, R.id.ideaLV, "field 'm_ideaLV'", SwipeMenuRecyclerView.class);
    target.m_loginTV = Utils.findRequiredViewAsType(source, R.id.ideaLoginTV, "field 'm_loginTV'", TextView.class);
    target.m_levelLL = Utils.findRequiredView(source, R.id.levelLL, "field 'm_levelLL'");
    target.m_levelIV = Utils.findRequiredViewAsType(source, R.id.levelIV, "field 'm_levelIV'", ImageView.class);
    target.m_levelTV = Utils.findRequiredViewAsType(source, R.id.levelTV, "field 'm_levelTV'", TextView.class);
    target.m_leftIV = Utils.findRequiredViewAsType(source, R.id.menuIV, "field 'm_leftIV'", ImageView.class);
    target.m_editIV = Utils.findRequiredViewAsType(source, R.id.editIV, "field 'm_editIV'", ImageView.class);
    target.m_importIV = Utils.findRequiredViewAsType(source, R.id.importIV, "field 'm_importIV'", ImageView.class);
    target.m_doneTV = Utils.findRequiredViewAsType(source, R.id.doneTV, "field 'm_doneTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.m_slideView = null;
    target.m_voiceView = null;
    target.m_toolBar = null;
    target.m_plusView = null;
    target.m_inputView = null;
    target.m_selectCB = null;
    target.m_ideaLV = null;
    target.m_loginTV = null;
    target.m_levelLL = null;
    target.m_levelIV = null;
    target.m_levelTV = null;
    target.m_leftIV = null;
    target.m_editIV = null;
    target.m_importIV = null;
    target.m_doneTV = null;
  }
}
