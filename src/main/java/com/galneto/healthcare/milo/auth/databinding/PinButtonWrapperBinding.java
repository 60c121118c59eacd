/*
 * Binds the pin_button_wrapper layout, a ConstraintLayout root holding one TextView label.
 * PinCodeActivityBinding calls bind once for each of its ten digit buttons, so a wrapper that
 * lacks pin_button_text makes that outer bind fail too.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.milo.auth.R;

public final class PinButtonWrapperBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the button's label. It is resolved by id from the root's descendants, never from the
   * root itself.
   */
  @NonNull
  public final TextView pinButtonText;

  private PinButtonWrapperBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView pinButtonText) {
    this.rootView = rootView;
    this.pinButtonText = pinButtonText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinButtonWrapperBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinButtonWrapperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pin_button_wrapper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinButtonWrapperBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the exception below can name it.
    int id;
    missingId: {
      // There is only one lookup, so every failure here names pin_button_text. When this is called
      // from PinCodeActivityBinding, the message names this inner id rather than the pinButtonN id
      // of the outer layout.
      id = R.id.pin_button_text;
      TextView pinButtonText = ViewBindings.findChildViewById(rootView, id);
      if (pinButtonText == null) {
        break missingId;
      }

      return new PinButtonWrapperBinding((ConstraintLayout) rootView, pinButtonText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
