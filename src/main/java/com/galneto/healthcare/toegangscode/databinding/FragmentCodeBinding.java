/*
 * Gives typed access to the code screen: two containers, codeCard and timeSyncErrorCard, and three
 * text views, greeting, timer and totpCode, all under a LinearLayout root. Callers either inflate
 * the layout, optionally adding it to a parent, or pass an already inflated root to bind. bind
 * resolves the five views in alphabetical order of their ids. It constructs the binding only when
 * every lookup succeeds.
 */
package com.galneto.healthcare.toegangscode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.toegangscode.R;

/**
 * Binding for R.layout.fragment_code. bind resolves every field before
 * construction, so no field is ever null on an instance.
 */
public final class FragmentCodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout codeCard;

  @NonNull
  public final TextView greeting;

  @NonNull
  public final LinearLayout timeSyncErrorCard;

  @NonNull
  public final TextView timer;

  @NonNull
  public final TextView totpCode;

  private FragmentCodeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout codeCard, @NonNull TextView greeting, @NonNull LinearLayout timeSyncErrorCard, @NonNull TextView timer, @NonNull TextView totpCode) {
    this.rootView = rootView;
    this.codeCard = codeCard;
    this.greeting = greeting;
    this.timeSyncErrorCard = timeSyncErrorCard;
    this.timer = timer;
    this.totpCode = totpCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root is detached and the
    // caller adds it where it belongs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_code, parent, false);
    // addView appends the root as the parent's last child. With attachToParent false nothing is
    // added, and parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCodeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.codeCard;
      // findChildViewById searches only the descendants of rootView, so the root's own id never
      // satisfies one of these lookups.
      LinearLayout codeCard = ViewBindings.findChildViewById(rootView, id);
      if (codeCard == null) {
        break missingId;
      }

      id = R.id.greeting;
      TextView greeting = ViewBindings.findChildViewById(rootView, id);
      if (greeting == null) {
        break missingId;
      }

      id = R.id.timeSyncErrorCard;
      LinearLayout timeSyncErrorCard = ViewBindings.findChildViewById(rootView, id);
      if (timeSyncErrorCard == null) {
        break missingId;
      }

      id = R.id.timer;
      TextView timer = ViewBindings.findChildViewById(rootView, id);
      if (timer == null) {
        break missingId;
      }

      id = R.id.totpCode;
      TextView totpCode = ViewBindings.findChildViewById(rootView, id);
      if (totpCode == null) {
        break missingId;
      }

      // This line is reached only when all five lookups returned a view. The cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new FragmentCodeBinding((LinearLayout) rootView, codeCard, greeting, timeSyncErrorCard, timer, totpCode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
