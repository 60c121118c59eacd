/*
 * Shows the PIN explanation layout and returns RESULT_OK when its OK button is tapped. It also
 * adds an AuthFragment under FRAGMENT_TAG with no container view, and it finishes with RESULT_OK
 * on resume if a PIN is already set.
 */
package com.galneto.healthcare.milo.auth.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.galneto.healthcare.milo.auth.R;
import com.galneto.healthcare.milo.auth.fragments.AuthFragment;
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil;
import com.galneto.healthcare.util.EdgeToEdgeHelper;

public class ExplainPinActivity extends AppCompatActivity implements SkipPinVerification {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.enableWithDefaults(this);
        super.onCreate(savedInstanceState);
        final FragmentManager fm = getSupportFragmentManager();
        final AuthFragment authFragment = AuthFragment.newInstance(AuthFragment.PinProtection.NONE, false, false);
        fm.beginTransaction().add(authFragment, AuthFragment.FRAGMENT_TAG).commit();
        setContentView(R.layout.pin_code_explain);
        findViewById(R.id.OK).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onResume() {
        // Checked on every resume, so a PIN set while this screen was in the background closes it
        // as accepted.
        if (new PinUtil(this).isPinSet()) {
            setResult(RESULT_OK);
            finish();
        }

        super.onResume();
    }
}
