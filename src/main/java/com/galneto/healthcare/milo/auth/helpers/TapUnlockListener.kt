/*
 * Detects a hidden unlock gesture on a view: three short taps and then a long press, all within
 * comboTimeoutMs of the first tap, which calls onUnlocked. On each release, onTouch counts the tap
 * before passing every event to a GestureDetector. The detector's long-press callback checks the
 * count and always clears the state. Returning true marks every event as handled by this listener.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class TapUnlockListener(
    context: Context,
    private val comboTimeoutMs: Long = 5000L,
    private val onUnlocked: () -> Unit
) : View.OnTouchListener {

    companion object {
        private const val MAX_TAP_DURATION_MS = 500L
        private const val REQUIRED_TAP_COUNT = 3
    }

    private var tapCount = 0
    private var firstTapTime: Long = 0L
    private var longPressTriggered = false
    private var downTime: Long = 0L

    private val gestureDetector = GestureDetector(context, GestureListener())

    private fun resetState() {
        tapCount = 0
        firstTapTime = 0L
        longPressTriggered = false
        downTime = 0L
    }

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downTime = System.currentTimeMillis()
            }

            MotionEvent.ACTION_UP -> {
                val now = System.currentTimeMillis()
                val pressDuration = now - downTime

                // Isolated tap = short press
                if (pressDuration < MAX_TAP_DURATION_MS) {
                    // Starts a new combo once the window since the first tap has passed. While
                    // firstTapTime is 0, the first tap always lands here. Example: taps at 1000
                    // and 7000 ms give 6000 > 5000, so counting restarts at 1.
                    if (now - firstTapTime > comboTimeoutMs) {
                        resetState()
                    }

                    tapCount++

                    if (tapCount == 1) {
                        firstTapTime = now
                    }
                }
            }
        }

        gestureDetector.onTouchEvent(event)
        return true
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        /**
         * Runs while the finger is still down, so the releases of the three earlier taps are
         * already counted, and a fourth tap fails the exact-three check. Example: first tap at
         * 1000 ms and long press at 2200 ms give 1200 <= 5000, so it unlocks.
         */
        override fun onLongPress(e: MotionEvent) {
            if (tapCount == REQUIRED_TAP_COUNT
                && !longPressTriggered
                && (System.currentTimeMillis() - firstTapTime <= comboTimeoutMs)
            ) {
                longPressTriggered = true
                onUnlocked.invoke()
            }

            resetState() // Hard reset after long press
        }
    }
}
