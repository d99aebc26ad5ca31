/*
 * Connects the six views of MineActivity to their fields by id, searching the supplied view or, by
 * default, the window's decor view. Each lookup is passed the field name for its error message.
 * unbind clears every field and drops the target.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaActionView;
import com.tallanix.idea.widgets.IDeaMainTopView;

public class MineActivity_ViewBinding implements Unbinder {
  private MineActivity target;

  @UiThread
  public MineActivity_ViewBinding(MineActivity target) {
    // Using the decor view lets the lookups search the whole window content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MineActivity_ViewBinding(MineActivity target, View source) {
    this.target = target;

    target.m_topView = Utils.findRequiredViewAsType(source, R.id.mineTopView, "field 'm_topView'", IDeaMainTopView.class);
    target.m_userAV = Utils.findRequiredViewAsType(source, R.id.userTAV, "field 'm_userAV'", IDeaActionView.class);
    target.m_settingAV = Utils.findRequiredViewAsType(source, R.id.settingTAV, "field 'm_settingAV'", IDeaActionView.class);
    target.m_helpAV = Utils.findRequiredViewAsType(source, R.id.helpTAV, "field 'm_helpAV'", IDeaActionView.class);
    target.m_aboutAV = Utils.findRequiredViewAsType(source, R.id.aboutTAV, "field 'm_aboutAV'", IDeaActionView.class);
    target.m_reportAV = Utils.findRequiredViewAsType(source, R.id.reportTAV, "field 'm_reportAV'", IDeaActionView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MineActivity target = this.target;
    // Unbinding twice throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_topView = null;
    target.m_userAV = null;
    target.m_settingAV = null;
    target.m_helpAV = null;
    target.m_aboutAV = null;
    target.m_reportAV = null;
  }
}
