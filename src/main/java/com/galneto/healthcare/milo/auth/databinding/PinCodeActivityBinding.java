/*
 * Binds the pin_code_activity layout, a FrameLayout root holding avatar images, greeting and
 * status texts, four PIN boxes, ten digit buttons, a back button, a biometric button, a log-off
 * text, a card and a table. bind resolves each child by id in a fixed order and wraps every digit
 * button in its own PinButtonWrapperBinding. As a result the ten digit fields are nested bindings,
 * while the rest are plain views. The first missing id, or a digit button whose inner label is
 * missing, stops binding with a NullPointerException, so only a fully resolved tree produces an
 * instance.
 */
package com.galneto.healthcare.milo.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galneto.healthcare.milo.auth.R;

public final class PinCodeActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * This class sets no visibility on avatar or avatarPlaceholder; both are always bound.
   */
  @NonNull
  public final ImageView avatar;

  @NonNull
  public final ImageView avatarPlaceholder;

  @NonNull
  public final ImageView background;

  @NonNull
  public final ImageButton biometricButton;

  @NonNull
  public final TextView greetingsText;

  @NonNull
  public final TextView logOff;

  /**
   * These are four separate TextView fields rather than an array, so code that walks the boxes
   * must name each of pinBox1 to pinBox4.
   */
  @NonNull
  public final TextView pinBox1;

  @NonNull
  public final TextView pinBox2;

  @NonNull
  public final TextView pinBox3;

  @NonNull
  public final TextView pinBox4;

  /**
   * Each of pinButton0 to pinButton9 holds a nested binding: getRoot() gives the ConstraintLayout
   * found under that id, and pinButtonText gives its label. For example, pinButton7.pinButtonText
   * reads the label inside the view with id pinButton7.
   */
  @NonNull
  public final PinButtonWrapperBinding pinButton0;

  @NonNull
  public final PinButtonWrapperBinding pinButton1;

  @NonNull
  public final PinButtonWrapperBinding pinButton2;

  @NonNull
  public final PinButtonWrapperBinding pinButton3;

  @NonNull
  public final PinButtonWrapperBinding pinButton4;

  @NonNull
  public final PinButtonWrapperBinding pinButton5;

  @NonNull
  public final PinButtonWrapperBinding pinButton6;

  @NonNull
  public final PinButtonWrapperBinding pinButton7;

  @NonNull
  public final PinButtonWrapperBinding pinButton8;

  @NonNull
  public final PinButtonWrapperBinding pinButton9;

  @NonNull
  public final ImageButton pinButtonBack;

  /**
   * pinCard and pinTable are bound as containers, but the digit buttons are looked up from the
   * root, not through pinTable. If an id repeated, the first match in the whole tree would be
   * taken.
   */
  @NonNull
  public final CardView pinCard;

  @NonNull
  public final TableLayout pinTable;

  @NonNull
  public final TextView statusText;

  /**
   * The constructor is private, so instances come only from bind, which supplies every argument
   * non-null.
   */
  private PinCodeActivityBinding(@NonNull FrameLayout rootView, @NonNull ImageView avatar,
      @NonNull ImageView avatarPlaceholder, @NonNull ImageView background,
      @NonNull ImageButton biometricButton, @NonNull TextView greetingsText,
      @NonNull TextView logOff, @NonNull TextView pinBox1, @NonNull TextView pinBox2,
      @NonNull TextView pinBox3, @NonNull TextView pinBox4, @NonNull PinButtonWrapperBinding pinButton0,
      @NonNull PinButtonWrapperBinding pinButton1, @NonNull PinButtonWrapperBinding pinButton2,
      @NonNull PinButtonWrapperBinding pinButton3, @NonNull PinButtonWrapperBinding pinButton4,
      @NonNull PinButtonWrapperBinding pinButton5, @NonNull PinButtonWrapperBinding pinButton6,
      @NonNull PinButtonWrapperBinding pinButton7, @NonNull PinButtonWrapperBinding pinButton8,
      @NonNull PinButtonWrapperBinding pinButton9, @NonNull ImageButton pinButtonBack,
      @NonNull CardView pinCard, @NonNull TableLayout pinTable, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarPlaceholder = avatarPlaceholder;
    this.background = background;
    this.biometricButton = biometricButton;
    this.greetingsText = greetingsText;
    this.logOff = logOff;
    this.pinBox1 = pinBox1;
    this.pinBox2 = pinBox2;
    this.pinBox3 = pinBox3;
    this.pinBox4 = pinBox4;
    this.pinButton0 = pinButton0;
    this.pinButton1 = pinButton1;
    this.pinButton2 = pinButton2;
    this.pinButton3 = pinButton3;
    this.pinButton4 = pinButton4;
    this.pinButton5 = pinButton5;
    this.pinButton6 = pinButton6;
    this.pinButton7 = pinButton7;
    this.pinButton8 = pinButton8;
    this.pinButton9 = pinButton9;
    this.pinButtonBack = pinButtonBack;
    this.pinCard = pinCard;
    this.pinTable = pinTable;
    this.statusText = statusText;
  }

  /**
   * Returns the FrameLayout given to bind; the digit wrappers' own roots are descendants of it.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinCodeActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinCodeActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false yields layout params that match the parent while returning the new
    // root, and addView attaches it only when asked. A true flag with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.pin_code_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinCodeActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the exception below can name it.
    int id;
    missingId: {
      // The order of lookups decides the message. If avatar and statusText are both absent, the
      // exception names avatar, because the first break skips every later check.
      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatarPlaceholder;
      ImageView avatarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (avatarPlaceholder == null) {
        break missingId;
      }

      id = R.id.background;
      ImageView background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.biometricButton;
      ImageButton biometricButton = ViewBindings.findChildViewById(rootView, id);
      if (biometricButton == null) {
        break missingId;
      }

      id = R.id.greetingsText;
      TextView greetingsText = ViewBindings.findChildViewById(rootView, id);
      if (greetingsText == null) {
        break missingId;
      }

      id = R.id.logOff;
      TextView logOff = ViewBindings.findChildViewById(rootView, id);
      if (logOff == null) {
        break missingId;
      }

      id = R.id.pinBox1;
      TextView pinBox1 = ViewBindings.findChildViewById(rootView, id);
      if (pinBox1 == null) {
        break missingId;
      }

      id = R.id.pinBox2;
      TextView pinBox2 = ViewBindings.findChildViewById(rootView, id);
      if (pinBox2 == null) {
        break missingId;
      }

      id = R.id.pinBox3;
      TextView pinBox3 = ViewBindings.findChildViewById(rootView, id);
      if (pinBox3 == null) {
        break missingId;
      }

      id = R.id.pinBox4;
      TextView pinBox4 = ViewBindings.findChildViewById(rootView, id);
      if (pinBox4 == null) {
        break missingId;
      }

      // Each digit lookup is followed at once by a nested bind. So if pinButton0 is found but its
      // label is missing, PinButtonWrapperBinding throws, naming pin_button_text, before
      // pinButton1 or any later id is checked.
      id = R.id.pinButton0;
      View pinButton0 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton0 == null) {
        break missingId;
      }
      // Inside PinButtonWrapperBinding the found view is also cast to ConstraintLayout, so a
      // different root type fails there with ClassCastException.
      PinButtonWrapperBinding binding_pinButton0 = PinButtonWrapperBinding.bind(pinButton0);

      id = R.id.pinButton1;
      View pinButton1 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton1 == null) {
        break missingId;
      }
      PinButtonWrapperBinding binding_pinButton1 = PinButtonWrapperBinding.bind(pinButton1);

      id = R.id.pinButton2;
      View pinButton2 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton2 == null) {
        break missingId;
      }
      PinButtonWrapperBinding binding_pinButton2 = PinButtonWrapperBinding.bind(pinButton2);

      id = R.id.pinButton3;
      View pinButton3 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton3 == null) {
        break missingId;
      }
      PinButtonWrapperBinding binding_pinButton3 = PinButtonWrapperBinding.bind(pinButton3);

      id = R.id.pinButton4;
      View pinButton4 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton4 == null) {
        break missingId;
      }
      PinButtonWrapperBinding binding_pinButton4 = PinButtonWrapperBinding.bind(pinButton4);

      id = R.id.pinButton5;
      View pinButton5 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton5 == null) {
        break missingId;
      }
      PinButtonWrapperBinding binding_pinButton5 = PinButtonWrapperBinding.bind(pinButton5);

      id = R.id.pinButton6;
      View pinButton6 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton6 == null) {
        break missingId;
      }
      PinButtonWrapperBinding binding_pinButton6 = PinButtonWrapperBinding.bind(pinButton6);

      id = R.id.pinButton7;
      View pinButton7 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton7 == null) {
        break missingId;
      }
      PinButtonWrapperBinding binding_pinButton7 = PinButtonWrapperBinding.bind(pinButton7);

      id = R.id.pinButton8;
      View pinButton8 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton8 == null) {
        break missingId;
      }
      PinButtonWrapperBinding binding_pinButton8 = PinButtonWrapperBinding.bind(pinButton8);

      id = R.id.pinButton9;
      View pinButton9 = ViewBindings.findChildViewById(rootView, id);
      if (pinButton9 == null) {
        break missingId;
      }
      // This is the last digit wrapper; pinButtonBack, pinCard, pinTable and statusText come after
      // it and are checked as plain views.
      PinButtonWrapperBinding binding_pinButton9 = PinButtonWrapperBinding.bind(pinButton9);

      id = R.id.pinButtonBack;
      ImageButton pinButtonBack = ViewBindings.findChildViewById(rootView, id);
      if (pinButtonBack == null) {
        break missingId;
      }

      id = R.id.pinCard;
      CardView pinCard = ViewBindings.findChildViewById(rootView, id);
      if (pinCard == null) {
        break missingId;
      }

      id = R.id.pinTable;
      TableLayout pinTable = ViewBindings.findChildViewById(rootView, id);
      if (pinTable == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only after all twenty-four children resolve. Arguments pass in constructor order,
      // with the digit wrappers in place of their raw views, and the root cast requires a
      // FrameLayout.
      return new PinCodeActivityBinding((FrameLayout) rootView, avatar, avatarPlaceholder,
          background, biometricButton, greetingsText, logOff, pinBox1, pinBox2, pinBox3, pinBox4,
          binding_pinButton0, binding_pinButton1, binding_pinButton2, binding_pinButton3,
          binding_pinButton4, binding_pinButton5, binding_pinButton6, binding_pinButton7,
          binding_pinButton8, binding_pinButton9, pinButtonBack, pinCard, pinTable, statusText);
    }
    // id still holds the value set just before the failed lookup, so getResourceName turns it into
    // the full resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
