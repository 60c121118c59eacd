/*
 * Binds the revoke_access layout, whose root is a FrameLayout, to typed fields. inflate builds the
 * view tree and passes its root to bind. bind finds each required child by id in a fixed order,
 * wraps the included onsLogo layout in its own OnsLogoBinding, and builds the holder only when all
 * five lookups succeed. A missing view stops the lookups at once and is reported by resource name
 * in a NullPointerException.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.milo.auth.R;

public final class RevokeAccessBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView BackgroundImage;

  @NonNull
  public final Button OK;

  @NonNull
  public final TextView explanation;

  /**
   * A nested binding for the included logo layout rather than a plain view; the logo's own
   * children are reached through it.
   */
  @NonNull
  public final OnsLogoBinding onsLogo;

  @NonNull
  public final LinearLayout revokeAccessContentLayout;

  private RevokeAccessBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView BackgroundImage, @NonNull Button OK, @NonNull TextView explanation,
      @NonNull OnsLogoBinding onsLogo, @NonNull LinearLayout revokeAccessContentLayout) {
    this.rootView = rootView;
    this.BackgroundImage = BackgroundImage;
    this.OK = OK;
    this.explanation = explanation;
    this.onsLogo = onsLogo;
    this.revokeAccessContentLayout = revokeAccessContentLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RevokeAccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RevokeAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.revoke_access, parent, false);
    // With attachToParent true the caller must pass a non-null parent, since addView is called on
    // it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RevokeAccessBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by resource name.
    int id;
    missingId: {
      id = R.id.BackgroundImage;
      ImageView BackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (BackgroundImage == null) {
        break missingId;
      }

      id = R.id.OK;
      Button OK = ViewBindings.findChildViewById(rootView, id);
      if (OK == null) {
        break missingId;
      }

      id = R.id.explanation;
      TextView explanation = ViewBindings.findChildViewById(rootView, id);
      if (explanation == null) {
        break missingId;
      }

      id = R.id.onsLogo;
      View onsLogo = ViewBindings.findChildViewById(rootView, id);
      if (onsLogo == null) {
        break missingId;
      }
      // The nested bind runs before id moves on, so if it throws, its own exception escapes
      // instead of this method's missing-view message.
      OnsLogoBinding binding_onsLogo = OnsLogoBinding.bind(onsLogo);

      id = R.id.revoke_access_content_layout;
      LinearLayout revokeAccessContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (revokeAccessContentLayout == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type fails here with a
      // ClassCastException.
      return new RevokeAccessBinding((FrameLayout) rootView, BackgroundImage, OK, explanation,
          binding_onsLogo, revokeAccessContentLayout);
    }
    // id still holds the lookup that failed, so a missing onsLogo is reported by the onsLogo
    // resource name, and the later lookups are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
