/*
 * Shows a feedback form for the signed-in employee inside an embedded widget fragment and closes
 * once a submission is made. onCreate sets up the toolbar and reads the employee, finishing early
 * when there is none. It builds the widget config from that employee, then either adds a new
 * fragment or reuses the one the fragment manager restored. A coroutine collects submit events
 * from the fragment's view model while the activity is started, and on each event it shows a toast
 * and finishes. An insets listener pads the fragment container.
 */
package com.galneto.healthcare.toegangscode.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.unify.FeedbackSubmissionUnifyWidgetConfig
import com.galneto.healthcare.unify.OnSubmitUnifyWidgetViewModel
import com.galneto.healthcare.unify.UnifyWidgetFragment
import com.galneto.healthcare.util.enableWithDefaults
import com.galneto.healthcare.util.toast
import kotlinx.coroutines.launch
import timber.log.Timber

class FeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableWithDefaults()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feedback)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The navigation icon closes this activity directly instead of relying on the action bar's
        // up handling.
        toolbar.setNavigationOnClickListener { finish() }

        ToegangscodeApplication.instance.analytics.logPreferencesView()

        val employee = AuthUtil().employeeOrNull()
        // Without an employee the config cannot be filled, so the activity finishes and returns
        // before any fragment or collector is set up.
        if (employee == null) {
            Timber.e("Employee is null")
            finish()
            return
        }
        val config = FeedbackSubmissionUnifyWidgetConfig(
            projectUuid = "YOUR_UNIFY_WIDGET_ID",
            employeeId = employee.externalId,
            name = employee.name,
        )

        // After recreation the fragment manager has already restored the widget, and adding
        // another would stack a second one. single() throws if not exactly one UnifyWidgetFragment
        // is present.
        val unifyWidgetFragment = when (savedInstanceState) {
            null -> {
                UnifyWidgetFragment.newInstance(config).also { fragment ->
                    supportFragmentManager.commit {
                        add(R.id.fragment_container, fragment)
                    }
                }
            }
            else -> {
                supportFragmentManager.fragments.filterIsInstance<UnifyWidgetFragment>().single()
            }
        }

        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts on return, so
            // the toast and finish only happen while it is visible.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The cast throws ClassCastException if the fragment's view model is of another
                // type.
                val viewModel = unifyWidgetFragment.unifyWidgetViewModel as OnSubmitUnifyWidgetViewModel
                viewModel.submitEvents.collect {
                    toast(R.string.sent_feedback)
                    finish()
                }
            }
        }

        // Keep the fragment container clear of system bars, keyboard and display cutouts
        requireViewById<View>(R.id.fragment_container).let { root ->
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                val systemInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.displayCutout(),
                )
                // Top padding is left untouched; only left, right and bottom follow the combined
                // insets.
                root.updatePadding(
                    left = systemInsets.left,
                    right = systemInsets.right,
                    bottom = systemInsets.bottom,
                )
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
    }
}
