/*
 * Collects a four-digit PIN one digit at a time into a fixed char buffer and reports each change
 * to an optional listener, including whether all four digits are present. backspace only moves the
 * length back and does not clear the slot, so getBuffer and equalsBuffer see all four slots,
 * including stale ones past the current length.
 */
package com.galneto.healthcare.milo.auth.helpers.pin;

import java.util.Arrays;

public class PinEntry {

    private static final int PIN_LENGTH = 4;
    private static final char ASCII_START = '0';

    /**
     * True after the latest change added a digit, and false after a backspace.
     */
    private boolean hasAdded = false;

    private int length = 0;
    private final char[] buffer = new char[PinEntry.PIN_LENGTH];
    private OnPinEntryListener listener = null;

    public boolean hasAdded() {
        return hasAdded;
    }

    /**
     * Values outside 0 to 9 are ignored. Once four digits are in, further digits are dropped
     * silently with no listener call.
     */
    public void entry(int x) {
        if (x < 0 || x > 9) {
            return;
        }
        if (length < PIN_LENGTH) {
            // Turns the digit into its character, for example 7 + '0' gives '7'.
            buffer[length] = (char) (x + ASCII_START);
            length++;
            hasAdded = true;
            updateListener();
        }
    }

    public void backspace() {
        if (length > 0) {
            length--;
            hasAdded = false;
            updateListener();
        }
    }

    private void updateListener() {
        if (listener != null) listener.onPinEntryChanged(length, length == PIN_LENGTH);
    }

    public char[] getBuffer() {
        // Returns a copy of the buffer, so callers cannot change the entry through it.
        return Arrays.copyOf(buffer, PIN_LENGTH);
    }

    /**
     * Compares every slot, whatever the current length. Two entries that reached the same digits
     * through different backspace histories can differ in stale slots.
     */
    public boolean equalsBuffer(PinEntry pinEntry) {
        if (pinEntry == null || pinEntry.buffer.length != buffer.length) return false;

        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] != pinEntry.buffer[i]) {
                return false;
            }
        }
        return true;
    }

    public void setOnPinEntryListener(OnPinEntryListener listener) {
        this.listener = listener;
    }

    public interface OnPinEntryListener {
        void onPinEntryChanged(int length, boolean isPinValid);
    }
}
