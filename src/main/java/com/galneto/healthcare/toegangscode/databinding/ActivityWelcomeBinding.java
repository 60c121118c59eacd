/*
 * Gives typed access to the welcome screen's message text and its retry and revoke buttons. Both
 * inflate methods inflate the layout without attaching it, add the root to the parent themselves
 * when asked, and then hand the root to bind. bind looks the children up by id in the order
 * message, retry, revoke, and then casts the root to LinearLayout. The first child that is not
 * found ends the lookup with a NullPointerException.
 */
package com.galneto.healthcare.toegangscode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.toegangscode.R;

/**
 * Binding for R.layout.activity_welcome, whose LinearLayout root has the id activity_welcome_root. bind resolves every field before
 * construction, so no field is ever null on an instance.
 */
public final class ActivityWelcomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final Button retry;

  @NonNull
  public final Button revoke;

  private ActivityWelcomeBinding(@NonNull LinearLayout rootView, @NonNull TextView message, @NonNull Button retry, @NonNull Button revoke) {
    this.rootView = rootView;
    this.message = message;
    this.retry = retry;
    this.revoke = revoke;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflater has no container from which to build layout parameters for
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even when not attaching, so the root's layout attributes become
    // parameters of the parent's type. Attaching with a null parent fails at addView with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.retry;
      Button retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.revoke;
      Button revoke = ViewBindings.findChildViewById(rootView, id);
      if (revoke == null) {
        break missingId;
      }

      return new ActivityWelcomeBinding((LinearLayout) rootView, message, retry, revoke);
    }
    // getResourceName gives the full name, in the form package:id/retry, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
