/*
 * Binds the revoke_recover layout to typed fields for its background image, the OK and recover
 * buttons, the explanation text and the included logo. inflate produces the root, optionally
 * attaches it, and passes it to bind. bind looks up five children by id, stops at the first one
 * missing and throws an exception naming it. Otherwise it returns an immutable holder whose
 * getRoot gives back the RelativeLayout root.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.milo.auth.R;

public final class RevokeRecoverBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView BackgroundImage;

  @NonNull
  public final Button OK;

  @NonNull
  public final TextView explanation;

  @NonNull
  public final OnsLogoBinding onsLogo;

  /**
   * A second button alongside OK; both are required, so a layout lacking either one cannot be
   * bound.
   */
  @NonNull
  public final Button recover;

  private RevokeRecoverBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView BackgroundImage, @NonNull Button OK, @NonNull TextView explanation,
      @NonNull OnsLogoBinding onsLogo, @NonNull Button recover) {
    this.rootView = rootView;
    this.BackgroundImage = BackgroundImage;
    this.OK = OK;
    this.explanation = explanation;
    this.onsLogo = onsLogo;
    this.recover = recover;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RevokeRecoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RevokeRecoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so parent only supplies layout parameters; attaching is done by
    // the explicit addView below.
    View root = inflater.inflate(R.layout.revoke_recover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RevokeRecoverBinding bind(@NonNull View rootView) {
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
      // An included layout is bound through its own binding class, so the holder exposes the
      // logo's children through onsLogo instead of as a bare View.
      OnsLogoBinding binding_onsLogo = OnsLogoBinding.bind(onsLogo);

      id = R.id.recover;
      Button recover = ViewBindings.findChildViewById(rootView, id);
      if (recover == null) {
        break missingId;
      }

      return new RevokeRecoverBinding((RelativeLayout) rootView, BackgroundImage, OK, explanation,
          binding_onsLogo, recover);
    }
    // Lookups run top to bottom, so the reported id is the earliest absent one; a missing recover
    // button is reported only when the four earlier views were all found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
