/*
 * Binds SettingActivity's rows, level text, auto-sync switch and logout button from its window,
 * and unbind clears all seven fields. Every id is required.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;

/**
 * Binds the settings rows, the auto-sync switch and the logout button.
 */
public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // The decor view is searched, so this needs the content view to be in place.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target, View source) {
    this.target = target;

    // The level, password, auto and sync rows are bound as plain Views with no type check; only
    // levelTV, the switch and the button are checked against their types.
    target.m_levelRL = Utils.findRequiredView(source, R.id.levelRL, "field 'm_levelRL'");
    target.m_levelTV = Utils.findRequiredViewAsType(source, R.id.levelTV, "field 'm_levelTV'", TextView.class);
    target.m_pwdRL = Utils.findRequiredView(source, R.id.pwdRL, "field 'm_pwdRL'");
    target.m_autoRL = Utils.findRequiredView(source, R.id.autoRL, "field 'm_autoRL'");
    target.m_syncRL = Utils.findRequiredView(source, R.id.syncRL, "field 'm_syncRL'");
    // This throws if settingSwitch is absent or is not a Switch.
    target.m_switch = Utils.findRequiredViewAsType(source, R.id.settingSwitch, "field 'm_switch'", Switch.class);
    target.m_logoutBtn = Utils.findRequiredViewAsType(source, R.id.logoutBtn, "field 'm_logoutBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // A second unbind throws, since target was nulled by the first.
    this.target = null;

    target.m_levelRL = null;
    target.m_levelTV = null;
    target.m_pwdRL = null;
    target.m_autoRL = null;
    target.m_syncRL = null;
    target.m_switch = null;
    target.m_logoutBtn = null;
  }
}
