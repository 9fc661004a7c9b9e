/*
 * Writes error messages and their throwables to Android's log under one fixed tag.
 */
package co.ab180.airbridge.internal

import android.util.Log

object Logger {
    private const val TAG = "Airbridge"

    fun error(throwable: Throwable, message: String) {
        Log.e(TAG, message, throwable)
    }
}
