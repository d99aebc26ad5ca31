/*
 * Binds ProfileActivity's circular avatar and its nickname and signature EditTexts, and nulls them
 * in unbind. All three ids are required, so binding fails as soon as one is absent.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binds the avatar and the nickname and signature fields.
 */
public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // This searches from the decor view, so the profile layout must be set beforehand.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    // The avatar has to be a CircleImageView; any other type at profileAvatarIV throws.
    target.m_avatarIV = Utils.findRequiredViewAsType(source, R.id.profileAvatarIV, "field 'm_avatarIV'", CircleImageView.class);
    target.m_nickNameET = Utils.findRequiredViewAsType(source, R.id.profileNickNameET, "field 'm_nickNameET'", EditText.class);
    target.m_signET = Utils.findRequiredViewAsType(source, R.id.profileSignET, "field 'm_signET'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivity target = this.target;
    // Calling unbind again throws, since the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_avatarIV = null;
    target.m_nickNameET = null;
    target.m_signET = null;
  }
}
