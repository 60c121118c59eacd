/*
 * Sealed base that gives the parcelable delegates one shared supertype.
 */
package com.galneto.healthcare.unify.internal.delegates

sealed class ParcelableUnifyWidgetDelegate : UnifyWidgetDelegate
