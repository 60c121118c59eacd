/*
 * Gives typed access to the art details screen: a card container and three text views for title,
 * subtitle and description, under a FrameLayout root. inflate inflates the layout unattached, adds
 * the root to the parent only when attachToParent is set, and always ends in bind. bind searches
 * the root's descendants for card, description, subtitle and title, in that order. It builds the
 * instance only after all four are found.
 */
package com.galneto.healthcare.toegangscode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.toegangscode.R;

/**
 * Binding for R.layout.fragment_art_details. bind resolves every field before
 * construction, so no field is ever null on an instance.
 */
public final class FragmentArtDetailsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout card;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Private, so bind is the only way an instance is made.
   */
  private FragmentArtDetailsBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout card, @NonNull TextView description, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.card = card;
    this.description = description;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentArtDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentArtDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and calling addView afterwards lets bind receive the
    // layout's own root, rather than the parent the inflater would otherwise return.
    View root = inflater.inflate(R.layout.fragment_art_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentArtDetailsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.card;
      LinearLayout card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root of any type other than FrameLayout fails this cast with a ClassCastException.
      return new FragmentArtDetailsBinding((FrameLayout) rootView, card, description, subtitle, title);
    }
    // Because the lookups stop at the first miss, a layout that lacks both subtitle and title
    // reports only subtitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
