/*
 * Logs any uncaught lifecycle coroutine exception rather than letting it propagate, and is
 * installed through the CoroutineExceptionHandler key.
 */
package co.ab180.airbridge.internal

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LifecycleExceptionHandler(
    key: CoroutineContext.Key<*>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.error(exception, "Unexpected exception emitted in lifecycle runner")
    }
}
