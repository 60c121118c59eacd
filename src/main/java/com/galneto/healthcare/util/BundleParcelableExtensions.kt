/*
 * Reads Parcelable values, arrays and lists from a Bundle by key through BundleCompat, passing the
 * reified type's class so callers name only the type.
 */
package com.galneto.healthcare.util

import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.BundleCompat

inline fun <reified T : Parcelable> Bundle.getParcelableCompat(key: String): T? = BundleCompat.getParcelable(this, key, T::class.java)

/**
 * The safe cast yields null rather than throwing when the returned array isn't typed as an array
 * of T.
 */
inline fun <reified T : Parcelable> Bundle.getParcelableArrayCompat(key: String): Array<out T>? = BundleCompat.getParcelableArray(this, key, T::class.java) as? Array<out T>

inline fun <reified T : Parcelable> Bundle.getParcelableArrayListCompat(key: String): ArrayList<T>? = BundleCompat.getParcelableArrayList(this, key, T::class.java)
