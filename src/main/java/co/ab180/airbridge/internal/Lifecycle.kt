/*
 * Buffers app lifecycle events, built from Intents, in a blocking deque and hands them one at a
 * time to a single suspend listener on a dedicated thread. The companion lazily creates one shared
 * instance on every call except stop. Events enqueued before listen is called wait in the deque
 * until a listener takes them. Calling stop cancels the listener, closes the thread and drops the
 * instance, so the next call starts fresh with an empty deque.
 */
package co.ab180.airbridge.internal

import android.content.Intent
import co.ab180.airbridge.internal.extension.getReferrerUri
import co.ab180.airbridge.internal.extension.isDisposed
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.LinkedBlockingDeque

class Lifecycle {
    data class Chunk(
        val type: EventType,
        val action: String?,
        val dataString: String?,
        val referrer: String?,
        val disposed: Boolean,
        val timeInMillis: Long
    ) {
        fun getActionName(): String? {
            return action
        }

        fun getDataStringName(): String? {
            return dataString
        }

        fun isDisposedFlag(): Boolean {
            return disposed
        }

        fun getReferrerName(): String? {
            return referrer
        }

        fun getTimestamp(): Long {
            return timeInMillis
        }

        fun getEventType(): EventType {
            return type
        }
    }

    companion object {
        private var instance: Lifecycle? = null

        private fun getOrCreateInstance(): Lifecycle {
            var lifecycle = instance

            if (lifecycle == null) {
                lifecycle = Lifecycle()
                instance = lifecycle
            }

            return lifecycle
        }

        /**
         * Returns a snapshot copy, so chunks stay queued for the listener.
         */
        fun getChunks(): List<Chunk> {
            return getOrCreateInstance().chunks.toList()
        }

        fun enqueue(
            eventType: EventType,
            intent: Intent?,
            timeInMillis: Long = System.currentTimeMillis(),
            useReferrer: Boolean = false
        ) {
            getOrCreateInstance().enqueue(eventType, intent, timeInMillis, useReferrer)
        }

        fun listen(listener: suspend (EventType, String?, String?, String?, Long) -> Unit) {
            getOrCreateInstance().startListening(listener)
        }

        fun clear() {
            getOrCreateInstance().clearChunks()
        }

        /**
         * Chunks still queued in the old instance are discarded along with it.
         */
        fun stop() {
            instance?.cancelJob()
            instance = null
        }
    }

    enum class EventType {
        LAUNCHED,
        BACKGROUNDED,
        FOREGROUNDED,
        STOPPED
    }

    private val chunks: LinkedBlockingDeque<Chunk> = LinkedBlockingDeque<Chunk>()

    @OptIn(ExperimentalCoroutinesApi::class)
    private val handlerThread = newSingleThreadContext("lifecycle-handler-thread")

    /**
     * Registering under the CoroutineExceptionHandler key makes this the scope's handler. A
     * listener exception is logged, ends the delivery loop and stays stopped until listen is
     * called again.
     */
    private val exceptionHandler = LifecycleExceptionHandler(CoroutineExceptionHandler)

    private val scope = CoroutineScope(handlerThread + exceptionHandler)

    private var job: Job? = null

    private fun enqueue(
        eventType: EventType,
        intent: Intent?,
        timeInMillis: Long = System.currentTimeMillis(),
        useReferrer: Boolean = false
    ) {
        // A null intent counts as not disposed.
        val isDisposed = intent?.isDisposed() ?: false

        // Keeps only the authority (host and port) of the referrer Uri. It stays null unless the
        // caller opts in and an intent exists.
        val referrer = if (useReferrer && intent != null) {
            intent.getReferrerUri()?.authority
        } else {
            null
        }

        // The deque is unbounded, so put never blocks the caller.
        chunks.put(
            Chunk(
                eventType,
                intent?.action,
                intent?.dataString,
                referrer,
                isDisposed,
                timeInMillis
            )
        )
    }

    private fun startListening(listener: suspend (EventType, String?, String?, String?, Long) -> Unit) {
        // Replacing the listener cancels the old loop first, so only one consumer takes chunks at
        // a time.
        job?.cancel()
        job = scope.launch {
            // Deliver queued chunks one at a time, 300 ms apart
            while (true) {
                // take() blocks the handler thread; a cancel interrupts it, and a chunk taken as
                // the cancel comes goes back to the head for the next listener.
                var taken: Chunk? = null
                val chunk = try {
                    runInterruptible { chunks.take().also { taken = it } }
                } catch (e: CancellationException) {
                    taken?.let { chunks.putFirst(it) }
                    throw e
                }

                listener(
                    chunk.getEventType(),
                    chunk.getActionName(),
                    if (chunk.isDisposedFlag()) null else chunk.getDataStringName(),
                    chunk.getReferrerName(),
                    chunk.getTimestamp()
                )

                // A cancel during this wait ends the loop without losing anything, because the
                // chunk was already delivered.
                delay(300)
            }
        }
    }

    private fun clearChunks() {
        chunks.clear()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun cancelJob() {
        job?.cancel()
        // A closed thread context cannot run coroutines again, which is why stop also clears the
        // instance.
        handlerThread.close()
    }
}
