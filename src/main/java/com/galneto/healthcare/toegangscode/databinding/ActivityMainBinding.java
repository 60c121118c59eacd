/*
 * Ties the views of the main activity's layout to typed fields. Both inflate overloads inflate the
 * layout and pass its root to bind, which looks up four child views by id and builds the binding,
 * or throws naming the first id it cannot find. Callers keep the instance and read views through
 * its fields instead of repeating the lookups.
 */
package com.galneto.healthcare.toegangscode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.toegangscode.R;

/**
 * Binding for R.layout.activity_main. The root is typed as a ViewGroup, so callers can walk its
 * descendants whatever layout class the root is. bind resolves every field before
 * construction, so no field is ever null on an instance.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ViewGroup rootView;

  @NonNull
  public final TextView author;

  @NonNull
  public final TextView environmentInfo;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMainBinding(@NonNull ViewGroup rootView, @NonNull TextView author, @NonNull TextView environmentInfo, @NonNull FrameLayout fragmentContainer, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.author = author;
    this.environmentInfo = environmentInfo;
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout params of the xml root are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so attaching is done below only on request; when attachToParent
    // is true, parent must not be null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.author;
      TextView author = ViewBindings.findChildViewById(rootView, id);
      if (author == null) {
        break missingId;
      }

      id = R.id.environmentInfo;
      TextView environmentInfo = ViewBindings.findChildViewById(rootView, id);
      if (environmentInfo == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast holds only when the layout's root is a ViewGroup; a root that is a plain View
      // throws ClassCastException here.
      return new ActivityMainBinding((ViewGroup) rootView, author, environmentInfo, fragmentContainer, toolbar);
    }
    // The views are checked in field order, so when several are missing the first one, e.g.
    // author, is named. getResourceName gives the full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
