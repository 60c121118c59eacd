/*
 * Shows the device-login user code, lets the user swap to a web-login card or a settings panel,
 * and marks staging mode with a tinted switch and a circular-reveal background. onCreateView
 * inflates and stores the two bindings, wires the listeners, shows any stored revoke reason in a
 * snackbar and calls RevokeHelper. onResume pulls the host activity's latest code and re-attaches
 * the staging switch listener, which onPause removes. A staging change clears the stored codes and
 * asks AuthUserCodeActivity for a new one, so the fragment must be hosted there. onDestroy nulls
 * the bindings, and the other methods check them before use.
 */
package com.galneto.healthcare.milo.auth.fragments

import android.animation.Animator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.auth.activities.AuthUserCodeActivity
import com.galneto.healthcare.milo.auth.databinding.AuthSettingsLayoutBinding
import com.galneto.healthcare.milo.auth.databinding.ShowUserCodeFragmentBinding
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.LocalMdmSettings
import com.galneto.healthcare.milo.auth.helpers.LocalMdmSettingsImpl
import com.galneto.healthcare.milo.auth.helpers.RevokeHelper
import com.galneto.healthcare.milo.auth.helpers.TapUnlockListener

import kotlin.math.hypot

import timber.log.Timber

class ShowUserCodeFragment : Fragment() {
    /**
     * Implemented by the host activity to handle the web login button; if the activity does not
     * implement it, the safe cast makes the click do nothing.
     */
    interface OnLoginWithUsername {
        fun onLoginWithUsernameClicked()
    }

    private val app = MiloAuthBaseApplication.instance
    private var currentUserCode = ""
    /**
     * Staging state when the fragment was constructed; resetUserCode compares against it, so only
     * a real change in staging triggers a code reset.
     */
    private var wasStaging = app.isStaging
    private var localMdmSettings: LocalMdmSettings? = null
    /**
     * The card that was showing before settings opened, restored by the settings back button; null
     * if neither card was visible.
     */
    private var lastVisibleCard: View? = null
    /**
     * Holds the revoke-reason snackbar so that moving to web login can dismiss it.
     */
    private var snackbar: Snackbar? = null
    private var showUserCodeFragmentBinding: ShowUserCodeFragmentBinding? = null
    private var authSettingsLayoutBinding: AuthSettingsLayoutBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val authUtil = AuthUtil()
        val binding = ShowUserCodeFragmentBinding.inflate(inflater, container, false)
        showUserCodeFragmentBinding = binding
        val settingsLayout = binding.includedAuthSettingsLayout
        authSettingsLayoutBinding = settingsLayout

        // The root view is passed in because the fragment's own view is not set until onCreateView
        // returns.
        displayAvailableRevokeReason(binding.root, authUtil)

        // The staging switch can only be toggled in the production flavor.
        settingsLayout.stagingSwitch.isEnabled = app.isProductionFlavor()
        settingsLayout.baseUrlEditText.visibility = View.GONE

        localMdmSettings = LocalMdmSettingsImpl().also {
            it.bindSettings(settingsLayout.root)
        }

        // Reveal secret code card only after a few taps
        binding.hiddenCodeUnlockTouchTarget.setOnTouchListener(
            TapUnlockListener(requireActivity(), onUnlocked = {
                binding.webLoginCard.visibility = View.GONE
                binding.codeCard.visibility = View.VISIBLE
            })
        )

        val settingsView = settingsLayout.root
        binding.settingsButton.setOnClickListener {
            // Ignores presses while settings are already open; otherwise both cards would be GONE,
            // lastVisibleCard would become null and the back button would restore no card.
            if (settingsView.visibility == View.VISIBLE) return@setOnClickListener
            lastVisibleCard = when {
                binding.webLoginCard.visibility == View.VISIBLE -> binding.webLoginCard
                binding.codeCard.visibility == View.VISIBLE -> binding.codeCard
                else -> null
            }
            binding.webLoginCard.visibility = View.GONE
            binding.codeCard.visibility = View.GONE
            settingsView.visibility = View.VISIBLE
        }
        settingsLayout.settingsBackButton.setOnClickListener {
            // If no card was recorded, both cards stay hidden after leaving settings.
            lastVisibleCard?.visibility = View.VISIBLE
            settingsView.visibility = View.GONE
        }

        binding.loginWithUsernameText.setOnClickListener {
            snackbar?.dismiss()
            binding.codeCard.visibility = View.GONE
            binding.webLoginCard.visibility = View.VISIBLE
        }
        binding.webLoginButton.setOnClickListener {
            snackbar?.dismiss()
            (activity as? OnLoginWithUsername)?.onLoginWithUsernameClicked()
        }
        // long press for developer
        binding.settingsButton.setOnLongClickListener {
            // Returning false leaves the long press unhandled, so on release the normal click
            // listener also runs and opens settings.
            AlertDialog.Builder(requireContext())
                .setTitle("DEBUG INFO")
                .setMessage(AuthUtil().debugInfo)
                .setCancelable(true)
                .show()
            false
        }

        // Runs on every view creation with the same AuthUtil used for the revoke reason.
        RevokeHelper.sendUnannouncedDeviceRevokes(authUtil, requireContext())
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Get the latest user code known to the activity.
        (activity as? AuthUserCodeActivity)?.currentUserCode?.let { updateUserCode(it) }
        // Runs after the code update and re-attaches the switch listener that onPause removed.
        handleStagingState()
    }

    override fun onPause() {
        // Removing the listener keeps later programmatic isChecked changes, such as the one made
        // by updateStagingViews on resume, from writing staging back to the app.
        authSettingsLayoutBinding?.stagingSwitch?.setOnCheckedChangeListener(null)
        super.onPause()
    }

    override fun onDestroy() {
        // The bindings are cleared in onDestroy, not onDestroyView, so between the two they still
        // point at the old views.
        authSettingsLayoutBinding = null
        showUserCodeFragmentBinding = null
        super.onDestroy()
    }

    /**
     * Updates the UI to show the new user code.
     */
    internal fun updateUserCode(userCode: String) {
        // When the fragment is not added, the code is not stored here; onResume fetches it from
        // the activity instead.
        if (!isAdded) return // If the fragment is not active, it will get the latest user_code
        // by calling updateUserCode() in onResume().
        currentUserCode = userCode
        // The code is kept even without a binding; the view is only updated when one exists.
        if (showUserCodeFragmentBinding == null) return
        showUserCodeFragmentBinding!!.userCode.text = userCode
        showUserCodeFragmentBinding!!.userCode.visibility = View.VISIBLE
    }

    private fun makeCopyableOnClick(textView: TextView) {
        textView.isClickable = true
        textView.setOnClickListener {
            textCopyThenPost(textView.text.toString())
        }
    }

    private fun textCopyThenPost(textCopied: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("User code", textCopied))

        // The toast is shown only on API 32 and below; newer Android versions show their own
        // confirmation when the clipboard changes.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            Toast.makeText(context, "User code copied to clipboard", Toast.LENGTH_SHORT).show()
        }
    }

    private fun displayAvailableRevokeReason(
        rootView: View,
        authUtil: AuthUtil
    ) {
        // A null identifier gives no snackbar; otherwise the text comes from a string resource
        // named after the identifier.
        val errorId = getRevokeResourceByIdentifier(authUtil.lastRevokeReasonIdentifier)
        if (errorId != null) {
            // The indefinite length keeps the message up until the user taps OK or it is
            // dismissed; both paths clear the stored reason, so it is shown only once.
            snackbar = Snackbar.make(rootView.findViewById(R.id.stagingScrollView), errorId, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(requireContext(), R.color.primary))
                .setAction(android.R.string.ok, View.OnClickListener {
                    authUtil.clearLastRevokeReason()
                })
                // Material 1.4.0 has no setTextMaxLines, so the message view is set directly.
                .apply { this.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.maxLines = 5 }
                .addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        authUtil.clearLastRevokeReason()
                    }
                })
            snackbar?.show()
        }
    }

    private fun handleStagingState() {
        updateStagingViews(app.isStaging)
        // The listener is set after updateStagingViews, so setting isChecked there does not fire
        // it.
        authSettingsLayoutBinding?.stagingSwitch?.setOnCheckedChangeListener { _, isChecked ->
            app.setStaging(isChecked)
            updateStagingViews(isChecked)
            localMdmSettings?.refreshSettings()
        }
    }

    private fun getRevokeResourceByIdentifier(revokeIdentifier: String?): String? {
        if (revokeIdentifier == null) {
            return null
        }
        val packageName = app.packageName
        try {
            // For example, identifier "x" looks up string resource revoke_x; getIdentifier returns
            // 0 when no such name exists, which selects the generic unknown-reason text.
            val errorId = resources.getIdentifier("revoke_$revokeIdentifier", "string", packageName)
            return if (errorId != 0) {
                getString(errorId)
            } else {
                getString(R.string.revoke_reason_unknown)
            }
        } catch (exception: Resources.NotFoundException) {
            Timber.e(exception)
        }
        return ""
    }

    fun updateStagingViews(isStaging: Boolean) {
        resetUserCode(isStaging)
        // The URL field is hidden in onCreateView but is still kept in sync with the current base
        // URL.
        authSettingsLayoutBinding?.baseUrlEditText?.setText(app.baseUrl.urlString)
        updateStagingSwitchView(isStaging)
        updateBackgroundView(isStaging)
    }

    private fun resetUserCode(isStaging: Boolean) {
        // Runs only when the state differs from the last one seen, so repeated calls with the same
        // state cost nothing.
        if (wasStaging != isStaging) {
            wasStaging = isStaging

            // Clears both stored codes so a code from the previous environment is not reused;
            // apply writes asynchronously.
            app.sharedPreferences.edit()
                .putString("auth_user_code", "")
                .putString("auth_device_code", "")
                .apply()

            updateUserCode("")

            // Requesting a new code needs AuthUserCodeActivity, so any other host throws here.
            val authUserCodeActivity = activity as? AuthUserCodeActivity
                ?: throw RuntimeException("Fragment was used outside of AuthUserCodeActivity")

            authUserCodeActivity.requestUserCode()
        }
    }

    /**
     * MULTIPLY mode tints the drawable by multiplying its pixels with the resolved color.
     */
    private fun createColorFilter(@ColorRes color: Int): ColorFilter {
        return PorterDuffColorFilter(
            ContextCompat.getColor(requireContext(), color),
            PorterDuff.Mode.MULTIPLY
        )
    }

    private fun updateStagingSwitchView(isStaging: Boolean) {
        val stagingSwitch = authSettingsLayoutBinding?.stagingSwitch ?: return

        stagingSwitch.isChecked = isStaging
        if (isStaging) {
            val stagingColor = createColorFilter(R.color.primary)
            // The same filter instance is shared by thumb and track.
            stagingSwitch.thumbDrawable.colorFilter = stagingColor
            stagingSwitch.trackDrawable.colorFilter = stagingColor
        } else {
            stagingSwitch.thumbDrawable.colorFilter = createColorFilter(R.color.lighter_grey)
            // Only the thumb gets a grey tint when staging is off; the track keeps its own colors.
            stagingSwitch.trackDrawable.clearColorFilter()
        }
    }

    private fun updateBackgroundView(isStaging: Boolean) {
        val stagingBackground = showUserCodeFragmentBinding?.backgroundStaging ?: return

        // Calculate position for circle center and radius for ripple animation
        val halfWidth = stagingBackground.width.div(2)
        val halfHeight = stagingBackground.height.div(2)
        val radius = hypot(halfWidth.toDouble(), halfHeight.toDouble()).toFloat()

        // When the fragment is not visible, visibility is set directly without animation.
        if (isVisible) {
            // only use ripple animation while the fragment is visible
            if (isStaging) {
                // The view must be visible before the reveal starts so the growing circle can be
                // drawn.
                stagingBackground.visibility = View.VISIBLE
                // reveal view
                ViewAnimationUtils.createCircularReveal(
                    stagingBackground,
                    halfWidth,
                    halfHeight,
                    0F,
                    radius
                ).start()
            } else {
                // The conceal shrinks the circle from the full radius to 0, so the view must stay
                // visible until the animation ends.
                val animator =
                    ViewAnimationUtils.createCircularReveal(
                        stagingBackground,
                        halfWidth,
                        halfHeight,
                        radius,
                        0F
                    )
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {}
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationCancel(animation: Animator?) {}

                    override fun onAnimationEnd(animation: Animator?) {
                        // Checks the switch again at the end, so if staging was turned back on
                        // during the animation the background stays visible.
                        stagingBackground.visibility =
                            if (authSettingsLayoutBinding?.stagingSwitch?.isChecked == true) {
                                View.VISIBLE
                            } else {
                                View.INVISIBLE
                            }
                    }
                })
                animator.start()
            }
        } else {
            stagingBackground.visibility = if (isStaging) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
    }
}
