/*
 * Binds the mdm_settings layout. Its content is inflated straight into a required parent, so the
 * binding's root is that parent rather than a view of its own, and no child references are kept.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.galneto.healthcare.milo.auth.R;

public final class MdmSettingsBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private MdmSettingsBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MdmSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to parent, which is why bind receives
    // parent instead of a returned root.
    inflater.inflate(R.layout.mdm_settings, parent);
    return bind(parent);
  }

  @NonNull
  public static MdmSettingsBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new MdmSettingsBinding(rootView);
  }
}
