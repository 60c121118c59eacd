/*
 * Wraps the FrameLayout root of auth_user_code_activity in a binding that exposes no child views,
 * and publishes the root a second time as authFrame.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galneto.healthcare.milo.auth.R;

public final class AuthUserCodeActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * This is the same object as the private root, so authFrame and getRoot() always refer to one
   * view.
   */
  @NonNull
  public final FrameLayout authFrame;

  private AuthUserCodeActivityBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout authFrame) {
    this.rootView = rootView;
    this.authFrame = authFrame;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthUserCodeActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthUserCodeActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.auth_user_code_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AuthUserCodeActivityBinding bind(@NonNull View rootView) {
    // This explicit check is needed because a null root would pass the cast below and leave the
    // binding holding null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout authFrame = (FrameLayout) rootView;

    return new AuthUserCodeActivityBinding((FrameLayout) rootView, authFrame);
  }
}
