/*
 * Produces the access code for the screen and keeps it fresh while anyone collects its state.
 * Collection of the state flow acts as a visibility signal. When the first collector appears, it
 * waits for any pending time sync, replaces an expired code, starts a countdown and copies the
 * code once. When the last collector leaves, the countdown is paused. Each countdown end generates
 * a new code and starts the next countdown, and any needed time sync is run again.
 */
package com.galneto.healthcare.toegangscode.fragments

import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.analytics.ToegangscodeAnalytics
import com.galneto.healthcare.toegangscode.common.ClipboardCopier
import com.galneto.healthcare.toegangscode.common.TimeSettings
import com.galneto.healthcare.toegangscode.common.TrueTimeSyncer
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.jboss.aerogear.security.otp.Totp
import org.joda.time.LocalTime

internal class CodeViewModel(
  private val totp: Totp,
  private val trueTimeSyncer: TrueTimeSyncer,
  private val timeSettings: TimeSettings,
  private val clipboardCopier: ClipboardCopier,
  private val analytics: ToegangscodeAnalytics,
  private val showCopyFeedback: Boolean,
  employeeNameProvider: () -> String?,
  localTimeProvider: () -> LocalTime,
) : ViewModel() {
  private var timer: CountDownTimer? = null
  private var timeSyncJob: Job? = null

  /**
   * codeGeneratedAt of 0 makes getRemainingMillis negative, so the first visibility always
   * generates a real code in place of the placeholder.
   */
  private val _state = MutableStateFlow(
    CodeState(
      code = "...",
      codeGeneratedAt = 0,
      remainingSeconds = CodeFragment.TOTP_INTERVAL_SEC,
      greetingPrefix = getGreetingPrefix(localTimeProvider().hourOfDay),
      employeeName = employeeNameProvider(),
      shouldCopyCode = true,
      showTimeNotCorrectWarning = false,
      showCodeHasBeenCopied = false,
    ),
  )
  val state: StateFlow<CodeState> = _state.asStateFlow()

  init {
    syncTimeIfRequired()

    // Collector count is reduced to a visible/hidden boolean, and distinctUntilChanged reacts only
    // to the 0→1 and 1→0 transitions.
    _state.subscriptionCount
      .map { count -> count > 0 }
      .distinctUntilChanged()
      .onEach { visible ->
        if (visible) {
          // The first code is computed only after any sync started in init has completed.
          timeSyncJob?.join()
          updateCodeIfExpired()
          startTimer()
          // shouldCopyCode starts true and copyCode clears it, so the automatic copy happens only
          // on the first time the screen becomes visible.
          if (state.value.shouldCopyCode) {
            copyCode()
          }
        } else {
          pauseTimer()
        }
      }
      .launchIn(viewModelScope)
  }

  private fun updateCodeIfExpired() {
    // For example, a code generated at 1,000 ms expires at 31,000 ms, so at 31,000 ms or later the
    // code is replaced.
    if (getRemainingMillis() <= 0) {
      updateCode()
    }
  }

  /**
   * Coroutines in viewModelScope are cancelled by the framework, but the CountDownTimer is not, so
   * it is cancelled here.
   */
  override fun onCleared() {
    super.onCleared()
    timer?.cancel()
  }

  fun copyCode() {
    clipboardCopier.copy(state.value.code)
    _state.value = _state.value.copy(shouldCopyCode = false)
    analytics.logCodeCopied()
    notifyCodeHasBeenCopied()
  }

  fun codeCopiedMessageShown() {
    _state.value = _state.value.copy(showCodeHasBeenCopied = false)
  }

  private fun notifyCodeHasBeenCopied() {
    // Feedback is only enabled below Android 13 (see Factory).
    if (showCopyFeedback) {
      _state.value = _state.value.copy(showCodeHasBeenCopied = true)
    }
  }

  /**
   * For example, hour 3 falls into the else branch (evening), and hour 12 gives afternoon.
   */
  private fun getGreetingPrefix(hourOfDay: Int) = when (hourOfDay) {
    in 4..11 -> R.string.greeting_morning
    in 12..17 -> R.string.greeting_afternoon
    else -> R.string.greeting_evening
  }

  private fun syncTimeIfRequired() {
    if (!trueTimeSyncer.requiresSync()) {
      return
    }

    timeSyncJob = viewModelScope.launch {
      val date = trueTimeSyncer.sync()
      // The warning appears only when sync fails and automatic time settings are off. A successful
      // sync clears a warning shown earlier.
      val showWarning = date == null && !timeSettings.hasAutoSettings()
      _state.value = _state.value.copy(showTimeNotCorrectWarning = showWarning)

      // Cleared so that a later join does not wait on a finished job.
      timeSyncJob = null
    }
  }

  private fun updateCode() {
    _state.value = _state.value.copy(code = totp.now(), codeGeneratedAt = System.currentTimeMillis())
    syncTimeIfRequired()
  }

  private fun pauseTimer() {
    timer?.cancel()
  }

  private fun startTimer() {
    val remainingMillis = getRemainingMillis()
    timer?.cancel()
    // The first tick covers only the time left in the current code's window, not a full interval.
    timer = object : CountDownTimer(remainingMillis, 1.seconds.inWholeMilliseconds) {
      override fun onTick(millisUntilFinished: Long) {
        // For example, 29,400 ms remaining becomes 29 whole seconds, and adding 1 gives 30.
        _state.value = _state.value.copy(remainingSeconds = millisUntilFinished.milliseconds.inWholeSeconds.toInt() + 1) // += 1 to start at 30 seconds instead of 29.
      }

      override fun onFinish() {
        // Regenerates the code and restarts the countdown, forming a loop that stops only when
        // pauseTimer or onCleared cancels it.
        updateCode()
        startTimer()
      }
    }.start()
  }

  /**
   * The result is negative or zero once the code has expired.
   */
  private fun getRemainingMillis(): Long {
    val codeExpiresAt = state.value.codeGeneratedAt + CodeFragment.TOTP_INTERVAL_SEC.seconds.inWholeMilliseconds // code is regenerated every 30 seconds.
    return codeExpiresAt - System.currentTimeMillis()
  }

  internal class Factory(
    private val totp: Totp,
    private val context: Context,
  ) : ViewModelProvider.Factory {
    /**
     * The result is cast to T without checking modelClass, so this factory assumes it is only
     * asked for CodeViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      val applicationContext = context.applicationContext

      return CodeViewModel(
        totp = totp,
        trueTimeSyncer = TrueTimeSyncer(),
        timeSettings = TimeSettings(contentResolver = applicationContext.contentResolver),
        clipboardCopier = ClipboardCopier(applicationContext),
        analytics = ToegangscodeApplication.instance.analytics,
        showCopyFeedback = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU,
        employeeNameProvider = { AuthUtil().employeeOrNull()?.getNonEmptyFirstNameOrNull() },
        localTimeProvider = { LocalTime.now() },
      ) as T
    }
  }
}
