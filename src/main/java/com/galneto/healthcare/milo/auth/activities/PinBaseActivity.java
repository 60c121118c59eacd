/*
 * Base for the PIN keypad screens: it inflates the PIN layout, wires ten digit buttons and a
 * backspace key to the pinEntry field, and draws four PIN boxes, a greeting, an avatar and a
 * status line. Subclasses must assign pinEntry before the user can tap a key, because every click
 * listener reads the field at tap time. As their entry state changes, subclasses call
 * updatePinBoxViews, setInputEnabled and the showStatus methods. The greeting uses the signed-in
 * employee from AuthUtil when a first name is available and otherwise a time-of-day greeting, and
 * log off opens RevokeAccessActivity.
 */
package com.galneto.healthcare.milo.auth.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.bumptech.glide.Glide;
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.R;
import com.galneto.healthcare.milo.auth.databinding.PinButtonWrapperBinding;
import com.galneto.healthcare.milo.auth.databinding.PinCodeActivityBinding;
import com.galneto.healthcare.milo.auth.helpers.AuthUtil;
import com.galneto.healthcare.milo.auth.helpers.analytics.MiloAuthAnalytics;
import com.galneto.healthcare.milo.auth.helpers.pin.PinEntry;
import com.galneto.healthcare.milo.client.model.Employee;
import com.galneto.healthcare.util.EdgeToEdgeHelper;

import java.util.Calendar;

public abstract class PinBaseActivity extends AppCompatActivity implements SkipPinVerification {

    /**
     * Delays in milliseconds offered to subclasses: one pause after a completed entry (2000) and
     * one before the confirmation step (700).
     */
    protected static final int PIN_WAIT_AFTER_INPUT = 2000;
    protected static final int PIN_WAIT_BEFORE_CONFIRMATION = 700;
    /**
     * Read once when the activity object is constructed, so MiloAuthBaseApplication.instance must
     * already be set by then.
     */
    protected final MiloAuthAnalytics analytics = MiloAuthBaseApplication.instance.getMiloAuthAnalytics();
    protected Typeface aller;
    protected Typeface allerBold;
    protected TextView logOffButton;
    protected View biometricButton;
    protected PinEntry pinEntry;
    protected AuthUtil authUtil;
    private PinCodeActivityBinding binding;
    private PinButtonWrapperBinding[] buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.enableWithDefaults(this);
        super.onCreate(savedInstanceState);

        binding = PinCodeActivityBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        // Only the card receives the system bar insets, applied as top and bottom margins, which
        // keeps it clear of the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(binding.pinCard, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the top and bottom system bar insets as margins to the view.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = insets.bottom;
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);

            // Consume the insets so they are not passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        binding.logOff.setOnClickListener(v -> onLogOff());

        // Boolean resource; when it is true the screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        authUtil = new AuthUtil();
        logOffButton = binding.logOff;
        biometricButton = binding.biometricButton;
        // The fonts are loaded before initializePinButtons because that method applies aller to
        // every digit label.
        AssetManager assets = getAssets();
        aller = Typeface.createFromAsset(assets, "fonts/Aller_Rg.ttf");
        allerBold = Typeface.createFromAsset(assets, "fonts/Aller_Bd.ttf");
        binding.statusText.setTypeface(aller);
        binding.greetingsText.setTypeface(allerBold);
        binding.logOff.setTypeface(aller);
        initializePinButtons();
        updateGreeting();
    }

    /**
     * Looks up the employee once and uses it for both the text and the avatar; a null employee
     * gives the generic greeting and leaves the placeholder shown.
     */
    private void updateGreeting() {
        Employee employee = authUtil.employeeOrNull();
        binding.greetingsText.setText(getGreetingText(employee));
        updateAvatar(employee);
    }

    private void updateAvatar(Employee employee) {
        // The avatar is loaded only for a non-null, non-empty photo URL; otherwise the layout's
        // placeholder stays as it is.
        if (employee != null && employee.getPhotoUrl() != null && !employee.getPhotoUrl().isEmpty()) {
            updateAvatar(employee.getPhotoUrl());
        }
    }

    @NonNull
    protected CharSequence getGreetingText(@Nullable Employee employee) {
        if (employee != null) {
            String firstName = employee.getNonEmptyFirstNameOrNull();
            if (firstName != null) {
                return getString(R.string.employee_greeting, firstName);
            }
        }
        return getGenericGreeting();
    }

    @NonNull
    private CharSequence getGenericGreeting() {
        // Hours 4 to 11 give morning, 12 to 17 give afternoon, and all others give evening. For
        // example, 17:59 reads hour 17 and is afternoon, while 18:00 and 03:30 are evening.
        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);
        if (timeOfDay >= 4 && timeOfDay < 12) {
            return getText(R.string.morning_greeting);
        } else if (timeOfDay >= 12 && timeOfDay <= 17) {
            return getText(R.string.afternoon_greeting);
        } else {
            return getText(R.string.evening_greeting);
        }
    }

    /**
     * Hides the placeholder, shows the avatar view and lets Glide load the URL cropped to a
     * circle.
     */
    private void updateAvatar(String photoUrl) {
        binding.avatarPlaceholder.setVisibility(View.INVISIBLE);
        binding.avatar.setVisibility(View.VISIBLE);
        Glide.with(PinBaseActivity.this)
                .load(photoUrl)
                .circleCrop()
                .into(binding.avatar);
    }

    private void initializePinButtons() {
        // The array order matches the digits, so index i is both the label shown and the value
        // passed to pinEntry.entry.
        buttons = new PinButtonWrapperBinding[]{
                binding.pinButton0,
                binding.pinButton1,
                binding.pinButton2,
                binding.pinButton3,
                binding.pinButton4,
                binding.pinButton5,
                binding.pinButton6,
                binding.pinButton7,
                binding.pinButton8,
                binding.pinButton9,
        };

        for (int i = 0; i < buttons.length; i++) {
            PinButtonWrapperBinding button = buttons[i];
            TextView textView = button.pinButtonText;
            textView.setText("" + i);
            textView.setTypeface(aller);
            final int index = i;
            // index is a final copy of i for the lambda. pinEntry is read only when the button is
            // tapped, so it must be non-null by then.
            button.getRoot().setOnClickListener(v -> pinEntry.entry(index));
        }

        // The back key is not in the buttons array, so setInputEnabled never disables it.
        final ImageButton back = binding.pinButtonBack;
        back.setOnClickListener(v -> {
            pinEntry.backspace();
            back.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        });
    }

    /**
     * textLength is the number of digits entered, 0 to 4. Boxes below textLength show a
     * full-opacity star lifted by pincode_star_offset, and the rest show a faded dot with no
     * margin or padding. When all four are filled, each star also gets a negative bottom padding
     * of the same offset.
     */
    protected void updatePinBoxViews(int textLength) {
        final TextView[] fields = new TextView[]{binding.pinBox1, binding.pinBox2, binding.pinBox3, binding.pinBox4};
        for (int i = 0; i < 4; i++) {
            final TextView box = fields[i];
            box.setTypeface(aller);
            if (i < textLength) {
                updateBoxField(box, "*", 1f, (int) getResources().getDimension(R.dimen.pincode_star_offset), R.color.primary);
                if (textLength == 4) {
                    box.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.pincode_star_offset) * -1);
                }
            } else {
                updateBoxField(box, "•", 0.4f, 0, R.color.pin_dark_text);
                box.setPadding(0, 0, 0, 0);
            }
            // Only the newest digit animates, and only when pinEntry reports an addition. With
            // textLength 2, box index 1 pops; with textLength 0, no index matches.
            if (i == textLength - 1 && pinEntry.hasAdded()) {
                animatePinBox(box);
                box.setTag(true);
            }
        }
    }

    /**
     * Changes the bottom margin through the existing MarginLayoutParams and requests layout so the
     * new margin takes effect.
     */
    private void updateBoxField(TextView box, String text, float alpha, int bottomMargin, @ColorRes int color) {
        box.setText(text);
        box.setTextColor(ResourcesCompat.getColor(getResources(), color, null));
        box.setAlpha(alpha);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) box.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        box.requestLayout();
    }

    private void animatePinBox(TextView textView) {
        // Scales up to 1.5 with overshoot over 150 ms, then back to 1.0 over another 150 ms once
        // the first animation ends.
        textView.animate().scaleX(1.5f).scaleY(1.5f).setDuration(150).setInterpolator(new OvershootInterpolator()).withEndAction(() -> textView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setInterpolator(new LinearOutSlowInInterpolator()).start());
    }

    /**
     * Affects only the ten digit buttons: disabled ones are dimmed to 0.4 alpha and stop taking
     * clicks.
     */
    protected void setInputEnabled(boolean enabled) {
        for (PinButtonWrapperBinding button : buttons) {
            ConstraintLayout constraintLayout = button.getRoot();
            if (enabled) {
                constraintLayout.setAlpha(1f);
                constraintLayout.setClickable(true);
            } else {
                constraintLayout.setAlpha(0.4f);
                constraintLayout.setClickable(false);
            }
        }
    }

    /**
     * Records the tap on two analytics paths, then opens RevokeAccessActivity on top of this
     * screen without finishing it.
     */
    private void onLogOff() {
        MiloAuthBaseApplication.instance.getAnalyticsHelper().logEvent("tap_on_passcode_logout", null);

        analytics.trackLogOffTap();
        Intent intent = new Intent(this, RevokeAccessActivity.class);
        startActivity(intent);
    }

    @SuppressWarnings("SameParameterValue")
    protected void showStatusInfo(@StringRes int resId) {
        CharSequence text = getText(resId);
        showStatusInfo(text);
    }

    /**
     * The info and error variants differ only in text colour: pin_dark_text versus ivy_error_red.
     */
    protected void showStatusInfo(CharSequence text) {
        binding.statusText.setText(text);
        setStatusTextColor(R.color.pin_dark_text);
    }

    @SuppressWarnings("SameParameterValue")
    protected void showStatusError(@StringRes int resId) {
        CharSequence text = getText(resId);
        showStatusError(text);
    }

    protected void showStatusError(CharSequence text) {
        binding.statusText.setText(text);
        setStatusTextColor(R.color.ivy_error_red);
    }

    private void setStatusTextColor(int resId) {
        binding.statusText.setTextColor(ContextCompat.getColor(this, resId));
    }
}
