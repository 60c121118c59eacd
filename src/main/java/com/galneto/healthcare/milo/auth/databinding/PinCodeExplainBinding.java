/*
 * Turns the pin_code_explain layout into typed references to its background image, its OK button
 * and its explanation text. inflate builds the view tree, optionally attaches it to a parent, and
 * hands the root to bind. bind looks up each child by id and returns an immutable holder. Both
 * entry points end in bind, so both fail the same way when a view is missing.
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

public final class PinCodeExplainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView BackgroundImage;

  @NonNull
  public final Button OK;

  @NonNull
  public final TextView explanation;

  /**
   * Private, so every instance comes from bind, and only after each lookup there returned a
   * non-null view.
   */
  private PinCodeExplainBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView BackgroundImage, @NonNull Button OK, @NonNull TextView explanation) {
    this.rootView = rootView;
    this.BackgroundImage = BackgroundImage;
    this.OK = OK;
    this.explanation = explanation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinCodeExplainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinCodeExplainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the root afterwards lets parent supply layout parameters without
    // attaching during inflation; with attachToParent true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.pin_code_explain, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinCodeExplainBinding bind(@NonNull View rootView) {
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

      return new PinCodeExplainBinding((RelativeLayout) rootView, BackgroundImage, OK,
          explanation);
    }
    // Lookups run in a fixed order, so only the first absent id is named; if OK and explanation
    // are both missing, the message names OK.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
