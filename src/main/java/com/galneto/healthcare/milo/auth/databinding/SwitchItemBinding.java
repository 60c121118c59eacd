/*
 * Binds the switch_item layout and keeps only its RelativeLayout root, with no child references.
 * inflate builds the tree, optionally attaches it to parent, and passes the root to bind, which
 * wraps it.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galneto.healthcare.milo.auth.R;

public final class SwitchItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private SwitchItemBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwitchItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwitchItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so parent only supplies layout parameters; attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.switch_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwitchItemBinding bind(@NonNull View rootView) {
    // No child lookups are needed, so the only checks are this null test and the RelativeLayout
    // cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SwitchItemBinding((RelativeLayout) rootView);
  }
}
