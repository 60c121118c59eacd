/*
 * Binds the show_user_code_fragment screen, whose root is a CoordinatorLayout, to typed
 * references. These cover its backgrounds, the code card and web login card with their content
 * layouts, its text views, the settings button, a scroll view, a plain touch-target view and two
 * included layouts. inflate produces the tree and passes its root to bind. bind looks up sixteen
 * children by id in a fixed order, wraps the two included layouts in their own binding classes,
 * and constructs the holder only when every lookup succeeds. Fields are final and set once, so a
 * holder never refers to a partly bound screen.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.milo.auth.R;

public final class ShowUserCodeFragmentBinding implements ViewBinding {
  /**
   * The outermost view of the screen as returned by getRoot; every child field below sits beneath
   * it.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView authBackground;

  @NonNull
  public final ImageView backgroundStaging;

  @NonNull
  public final CardView codeCard;

  @NonNull
  public final LinearLayout codeCardContent;

  @NonNull
  public final TextView explanation;

  /**
   * Held as a plain View, so callers get only View methods on it unless they cast.
   */
  @NonNull
  public final View hiddenCodeUnlockTouchTarget;

  /**
   * A binding object for an included layout rather than the include's root view; it is built by
   * AuthSettingsLayoutBinding.bind while this class binds.
   */
  @NonNull
  public final AuthSettingsLayoutBinding includedAuthSettingsLayout;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final TextView loginWithUsernameText;

  @NonNull
  public final OnsLogoBinding onsLogo;

  @NonNull
  public final ImageView settingsButton;

  @NonNull
  public final NestedScrollView stagingScrollView;

  @NonNull
  public final TextView userCode;

  @NonNull
  public final Button webLoginButton;

  @NonNull
  public final CardView webLoginCard;

  @NonNull
  public final LinearLayout webLoginCardContent;

  /**
   * Private, so instances come only from bind, after all sixteen lookups have returned non-null
   * views.
   */
  private ShowUserCodeFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView authBackground, @NonNull ImageView backgroundStaging,
      @NonNull CardView codeCard, @NonNull LinearLayout codeCardContent,
      @NonNull TextView explanation, @NonNull View hiddenCodeUnlockTouchTarget,
      @NonNull AuthSettingsLayoutBinding includedAuthSettingsLayout,
      @NonNull TextView instructions, @NonNull TextView loginWithUsernameText,
      @NonNull OnsLogoBinding onsLogo, @NonNull ImageView settingsButton,
      @NonNull NestedScrollView stagingScrollView, @NonNull TextView userCode,
      @NonNull Button webLoginButton, @NonNull CardView webLoginCard,
      @NonNull LinearLayout webLoginCardContent) {
    this.rootView = rootView;
    this.authBackground = authBackground;
    this.backgroundStaging = backgroundStaging;
    this.codeCard = codeCard;
    this.codeCardContent = codeCardContent;
    this.explanation = explanation;
    this.hiddenCodeUnlockTouchTarget = hiddenCodeUnlockTouchTarget;
    this.includedAuthSettingsLayout = includedAuthSettingsLayout;
    this.instructions = instructions;
    this.loginWithUsernameText = loginWithUsernameText;
    this.onsLogo = onsLogo;
    this.settingsButton = settingsButton;
    this.stagingScrollView = stagingScrollView;
    this.userCode = userCode;
    this.webLoginButton = webLoginButton;
    this.webLoginCard = webLoginCard;
    this.webLoginCardContent = webLoginCardContent;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShowUserCodeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShowUserCodeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters; attaching happens below, and with
    // attachToParent true a null parent makes addView throw.
    View root = inflater.inflate(R.layout.show_user_code_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShowUserCodeFragmentBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by resource name.
    int id;
    // Each step records its id before searching, so when the labelled break fires, id names
    // exactly the view that was absent.
    missingId: {
      id = R.id.auth_background;
      ImageView authBackground = ViewBindings.findChildViewById(rootView, id);
      if (authBackground == null) {
        break missingId;
      }

      id = R.id.background_staging;
      ImageView backgroundStaging = ViewBindings.findChildViewById(rootView, id);
      if (backgroundStaging == null) {
        break missingId;
      }

      id = R.id.code_card;
      CardView codeCard = ViewBindings.findChildViewById(rootView, id);
      if (codeCard == null) {
        break missingId;
      }

      id = R.id.code_card_content;
      LinearLayout codeCardContent = ViewBindings.findChildViewById(rootView, id);
      if (codeCardContent == null) {
        break missingId;
      }

      id = R.id.explanation;
      TextView explanation = ViewBindings.findChildViewById(rootView, id);
      if (explanation == null) {
        break missingId;
      }

      id = R.id.hidden_code_unlock_touch_target;
      View hiddenCodeUnlockTouchTarget = ViewBindings.findChildViewById(rootView, id);
      if (hiddenCodeUnlockTouchTarget == null) {
        break missingId;
      }

      id = R.id.included_auth_settings_layout;
      View includedAuthSettingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (includedAuthSettingsLayout == null) {
        break missingId;
      }
      // This runs before id is updated again; an exception from the nested bind escapes as it is
      // and does not go through the missing-view message below.
      AuthSettingsLayoutBinding binding_includedAuthSettingsLayout = AuthSettingsLayoutBinding.bind(includedAuthSettingsLayout);

      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.login_with_username_text;
      TextView loginWithUsernameText = ViewBindings.findChildViewById(rootView, id);
      if (loginWithUsernameText == null) {
        break missingId;
      }

      id = R.id.onsLogo;
      View onsLogo = ViewBindings.findChildViewById(rootView, id);
      if (onsLogo == null) {
        break missingId;
      }
      // The same nesting as the settings layout: the logo include is found as a plain View and
      // then wrapped by its own binding.
      OnsLogoBinding binding_onsLogo = OnsLogoBinding.bind(onsLogo);

      id = R.id.settings_button;
      ImageView settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.stagingScrollView;
      NestedScrollView stagingScrollView = ViewBindings.findChildViewById(rootView, id);
      if (stagingScrollView == null) {
        break missingId;
      }

      id = R.id.userCode;
      TextView userCode = ViewBindings.findChildViewById(rootView, id);
      if (userCode == null) {
        break missingId;
      }

      id = R.id.web_login_button;
      Button webLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (webLoginButton == null) {
        break missingId;
      }

      id = R.id.web_login_card;
      CardView webLoginCard = ViewBindings.findChildViewById(rootView, id);
      if (webLoginCard == null) {
        break missingId;
      }

      id = R.id.web_login_card_content;
      LinearLayout webLoginCardContent = ViewBindings.findChildViewById(rootView, id);
      if (webLoginCardContent == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a CoordinatorLayout. The argument order must
      // match the constructor's parameter list, because several neighbouring arguments share a
      // type and a swap would still compile.
      return new ShowUserCodeFragmentBinding((CoordinatorLayout) rootView, authBackground,
          backgroundStaging, codeCard, codeCardContent, explanation, hiddenCodeUnlockTouchTarget,
          binding_includedAuthSettingsLayout, instructions, loginWithUsernameText, binding_onsLogo,
          settingsButton, stagingScrollView, userCode, webLoginButton, webLoginCard,
          webLoginCardContent);
    }
    // Only the first missing view in lookup order is named; for example, if both userCode and
    // web_login_card are absent, the message names userCode.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
