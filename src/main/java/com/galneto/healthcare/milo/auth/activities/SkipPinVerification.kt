package com.galneto.healthcare.milo.auth.activities

/**
 * Marker interface for activities that skip pin verification.
 */
interface SkipPinVerification
