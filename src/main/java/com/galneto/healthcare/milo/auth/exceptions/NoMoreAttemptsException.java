/*
 * Checked exception with no fields or message of its own, so callers must declare or catch it.
 */
package com.galneto.healthcare.milo.auth.exceptions;

public class NoMoreAttemptsException extends Exception {
}
