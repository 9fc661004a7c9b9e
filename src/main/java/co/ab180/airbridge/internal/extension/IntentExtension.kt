package co.ab180.airbridge.internal.extension

import android.content.Intent
import android.net.Uri

/**
 * Key of the Boolean extra that marks an Intent the SDK has already disposed.
 */
const val EXTRA_DISPOSED = "co.ab180.airbridge.extra.DISPOSED"

fun Intent.isDisposed(): Boolean {
    return getBooleanExtra(EXTRA_DISPOSED, false)
}

/**
 * The referrer as Android defines it: the EXTRA_REFERRER Uri, else the EXTRA_REFERRER_NAME string.
 */
@Suppress("DEPRECATION") // the typed overload needs API 33
fun Intent.getReferrerUri(): Uri? {
    return getParcelableExtra<Uri>(Intent.EXTRA_REFERRER)
        ?: getStringExtra(Intent.EXTRA_REFERRER_NAME)?.let { Uri.parse(it) }
}
