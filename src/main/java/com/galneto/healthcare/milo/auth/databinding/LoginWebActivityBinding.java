/*
 * Binds the login_web_activity layout: a CoordinatorLayout root holding an app bar, a toolbar and
 * a fragment container. inflate builds the view tree and hands it to bind. bind resolves the three
 * children by id and raises a NullPointerException that names the first one missing. The root is
 * exposed both through getRoot and as webLoginLayout.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.galneto.healthcare.milo.auth.R;

public final class LoginWebActivityBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  /**
   * This field is not looked up by id; bind assigns the root itself here, so it is the same
   * instance that getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout webLoginLayout;

  @NonNull
  public final FragmentContainerView webViewFragment;

  @NonNull
  public final MaterialToolbar webViewToolbar;

  private LoginWebActivityBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull CoordinatorLayout webLoginLayout,
      @NonNull FragmentContainerView webViewFragment,
      @NonNull MaterialToolbar webViewToolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.webLoginLayout = webLoginLayout;
    this.webViewFragment = webViewFragment;
    this.webViewToolbar = webViewToolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginWebActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginWebActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the new root layout params that match the
    // parent while still returning that root. addView then attaches it only on request, and throws
    // if parent is null.
    View root = inflater.inflate(R.layout.login_web_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginWebActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the exception below can name it.
    int id;
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      // The root needs no lookup, so id is left unchanged here. No break follows, so this stale id
      // is never reported.
      CoordinatorLayout webLoginLayout = (CoordinatorLayout) rootView;

      id = R.id.webViewFragment;
      FragmentContainerView webViewFragment = ViewBindings.findChildViewById(rootView, id);
      if (webViewFragment == null) {
        break missingId;
      }

      id = R.id.webViewToolbar;
      MaterialToolbar webViewToolbar = ViewBindings.findChildViewById(rootView, id);
      if (webViewToolbar == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed. The root cast fails with ClassCastException
      // if the layout's root is not a CoordinatorLayout.
      return new LoginWebActivityBinding((CoordinatorLayout) rootView, appBarLayout,
          webLoginLayout, webViewFragment, webViewToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
