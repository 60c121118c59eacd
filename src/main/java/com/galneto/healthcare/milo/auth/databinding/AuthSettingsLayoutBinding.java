/*
 * Gives typed access to the views of the auth_settings_layout resource: a CardView root holding an
 * EditText, a TextView, a Button, a LinearLayout and a Switch. Both inflate overloads end in bind.
 * bind looks up each child by id and throws as soon as one is absent, so an instance is only ever
 * built with every reference set. Callers either inflate through this class or pass bind a view
 * tree that is already inflated and whose root is a CardView.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.milo.auth.R;

public final class AuthSettingsLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final EditText baseUrlEditText;

  @NonNull
  public final TextView coupleSettingText;

  @NonNull
  public final Button settingsBackButton;

  @NonNull
  public final LinearLayout settingsCardContent;

  @NonNull
  public final Switch stagingSwitch;

  private AuthSettingsLayoutBinding(@NonNull CardView rootView,
      @NonNull EditText baseUrlEditText, @NonNull TextView coupleSettingText,
      @NonNull Button settingsBackButton, @NonNull LinearLayout settingsCardContent,
      @NonNull Switch stagingSwitch) {
    this.rootView = rootView;
    this.baseUrlEditText = baseUrlEditText;
    this.coupleSettingText = coupleSettingText;
    this.settingsBackButton = settingsBackButton;
    this.settingsCardContent = settingsCardContent;
    this.stagingSwitch = stagingSwitch;
  }

  /**
   * Returns the same CardView that bind received; every public child field is a descendant of it.
   */
  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthSettingsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthSettingsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from the parent while still
    // returning the new root, and attaching is done separately below. If attachToParent is true
    // and parent is null, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.auth_settings_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AuthSettingsLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the exception below can name it.
    int id;
    // Lookups run in a fixed order and stop at the first absent view. For example, if both
    // base_url_edit_text and staging_switch are missing, only base_url_edit_text is named in the
    // message.
    missingId: {
      id = R.id.base_url_edit_text;
      EditText baseUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (baseUrlEditText == null) {
        break missingId;
      }

      id = R.id.coupleSettingText;
      TextView coupleSettingText = ViewBindings.findChildViewById(rootView, id);
      if (coupleSettingText == null) {
        break missingId;
      }

      id = R.id.settings_back_button;
      Button settingsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsBackButton == null) {
        break missingId;
      }

      id = R.id.settings_card_content;
      LinearLayout settingsCardContent = ViewBindings.findChildViewById(rootView, id);
      if (settingsCardContent == null) {
        break missingId;
      }

      id = R.id.staging_switch;
      Switch stagingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (stagingSwitch == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a CardView, even when all five
      // children were found.
      return new AuthSettingsLayoutBinding((CardView) rootView, baseUrlEditText, coupleSettingText,
          settingsBackButton, settingsCardContent, stagingSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
