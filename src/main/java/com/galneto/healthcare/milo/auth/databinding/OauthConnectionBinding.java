/*
 * Binds the oauth_connection layout: a RelativeLayout root with a background image, a progress bar
 * and an included logo. bind looks up each child by id and wraps the logo view in an
 * OnsLogoBinding, so callers reach the logo image through onsLogo.getRoot(). A missing child ends
 * in a NullPointerException that names its id.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.milo.auth.R;

public final class OauthConnectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView BackgroundImage;

  /**
   * This is a nested binding rather than a plain view; its root is the ImageView that
   * OnsLogoBinding.bind cast.
   */
  @NonNull
  public final OnsLogoBinding onsLogo;

  @NonNull
  public final ProgressBar progressBar;

  private OauthConnectionBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView BackgroundImage, @NonNull OnsLogoBinding onsLogo,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.BackgroundImage = BackgroundImage;
    this.onsLogo = onsLogo;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OauthConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OauthConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses the same inflate-then-attach step as the other bindings here. If attachToParent is true
    // and parent is null, addView throws.
    View root = inflater.inflate(R.layout.oauth_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OauthConnectionBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.BackgroundImage;
      ImageView BackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (BackgroundImage == null) {
        break missingId;
      }

      id = R.id.onsLogo;
      View onsLogo = ViewBindings.findChildViewById(rootView, id);
      if (onsLogo == null) {
        break missingId;
      }
      // Runs only after the null check, because OnsLogoBinding.bind would otherwise throw its own
      // NullPointerException naming rootView. It casts the found view to ImageView and throws
      // ClassCastException if it is not one, before progressBar is ever checked.
      OnsLogoBinding binding_onsLogo = OnsLogoBinding.bind(onsLogo);

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new OauthConnectionBinding((RelativeLayout) rootView, BackgroundImage,
          binding_onsLogo, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
