/*
 * Robolectric tests that drive the shared Lifecycle object through enqueue, getChunks, listen,
 * clear and stop, and check both the queued chunks and what listeners receive. Each listener
 * callback is copied into a list on a blocking queue. A test can then wait for asynchronous
 * delivery in order, or poll until a timeout to show that nothing arrives. Every test begins by
 * calling stop, which leaves no chunks queued by earlier tests.
 */
package co.ab180.airbridge.internal

import android.content.Intent
import android.net.Uri
import android.util.Log
import co.ab180.airbridge.internal.Lifecycle.Chunk
import co.ab180.airbridge.internal.Lifecycle.EventType.*
import co.ab180.airbridge.internal.extension.EXTRA_DISPOSED
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    /**
     * Holds each delivered callback as a five-element list in argument order, for the tests that
     * use listenInto.
     */
    private val received = LinkedBlockingQueue<List<Any?>>()

    private fun view(data: String) = Intent(Intent.ACTION_VIEW, Uri.parse(data))

    private fun listenInto(queue: LinkedBlockingQueue<List<Any?>>) =
        Lifecycle.listen { type, action, data, referrer, time -> queue.put(listOf(type, action, data, referrer, time)) }

    /**
     * Returns null once the wait runs out, so a short timeout such as 500 ms shows that no
     * callback came.
     */
    private fun LinkedBlockingQueue<List<Any?>>.next(millis: Long = 5000) = poll(millis, MILLISECONDS)

    @Before
    fun setUp() = Lifecycle.stop()

    @Test
    fun enqueueKeepsTheReferrerAuthorityOnlyWhenAsked() {
        // An EXTRA_REFERRER Uri with port 8443 is expected back as the authority
        // "news.example.org:8443", without its scheme or path.
        val withUri = view("app://a").putExtra(Intent.EXTRA_REFERRER, Uri.parse("https://news.example.org:8443/a"))
        Lifecycle.enqueue(LAUNCHED, withUri, 1, useReferrer = true)
        // The string form in EXTRA_REFERRER_NAME is expected to give its authority the same way,
        // as "r.example:80".
        Lifecycle.enqueue(FOREGROUNDED, view("app://b").putExtra(Intent.EXTRA_REFERRER_NAME, "https://r.example:80/b"), 2, true)
        // With useReferrer left at its default, the referrer is expected to be null even though
        // the same Intent carries one.
        Lifecycle.enqueue(BACKGROUNDED, withUri, 3)

        assertEquals(
            listOf(
                Chunk(LAUNCHED, Intent.ACTION_VIEW, "app://a", "news.example.org:8443", false, 1),
                Chunk(FOREGROUNDED, Intent.ACTION_VIEW, "app://b", "r.example:80", false, 2),
                Chunk(BACKGROUNDED, Intent.ACTION_VIEW, "app://a", null, false, 3)
            ),
            Lifecycle.getChunks()
        )
    }

    @Test
    fun nullIntentIsQueuedWithNullsNotDisposedAtNow() {
        val before = System.currentTimeMillis()
        // No time is passed, so the chunk should carry the current clock, which is checked against
        // the readings taken before and after.
        Lifecycle.enqueue(STOPPED, null, useReferrer = true)
        val chunk = Lifecycle.getChunks().single()

        assertEquals(Chunk(STOPPED, null, null, null, false, chunk.timeInMillis), chunk)
        assertTrue(chunk.timeInMillis in before..System.currentTimeMillis())
    }

    @Test
    fun getChunksIsASnapshotAndLeavesTheChunksQueued() {
        Lifecycle.enqueue(LAUNCHED, null, 1)
        val snapshot = Lifecycle.getChunks()
        Lifecycle.enqueue(STOPPED, null, 2)

        assertEquals(1, snapshot.size)
        assertEquals(2, Lifecycle.getChunks().size)
    }

    @Test
    fun listenDeliversInOrderWithDisposedDataStringsAsNullIncludingLaterChunks() {
        // The disposed extra should hide the data string from the listener, while the referrer
        // authority "r.example" is still delivered.
        val disposed = view("app://secret").putExtra(EXTRA_DISPOSED, true).putExtra(Intent.EXTRA_REFERRER_NAME, "https://r.example")
        Lifecycle.enqueue(LAUNCHED, disposed, 1, useReferrer = true)
        Lifecycle.enqueue(FOREGROUNDED, view("app://kept"), 2)
        // The listener is registered after both chunks were queued, and it is expected to receive
        // them in enqueue order.
        listenInto(received)

        assertEquals(listOf(LAUNCHED, Intent.ACTION_VIEW, null, "r.example", 1L), received.next())
        assertEquals(listOf(FOREGROUNDED, Intent.ACTION_VIEW, "app://kept", null, 2L), received.next())
        Lifecycle.enqueue(BACKGROUNDED, null, 3)
        assertEquals(listOf(BACKGROUNDED, null, null, null, 3L), received.next())
    }

    @Test
    fun newListenerReplacesThePreviousOne() {
        val first = LinkedBlockingQueue<List<Any?>>()
        listenInto(first)
        Thread.sleep(100) // first now waits on the empty queue
        listenInto(received)
        Lifecycle.enqueue(LAUNCHED, null, 1)
        Lifecycle.enqueue(STOPPED, null, 2)
        // Index 4 of each delivered list is the time.
        assertEquals(1L, received.next()!![4])
        listenInto(first) // replaces received in its 300 ms pause

        assertEquals(2L, first.next()!![4])
        assertNull(received.next(500))
    }

    @Test
    fun clearDropsQueuedChunks() {
        Lifecycle.enqueue(LAUNCHED, null, 1)
        Lifecycle.clear()
        assertTrue(Lifecycle.getChunks().isEmpty())
    }

    @Test
    fun stopCancelsDeliveryAndDropsUndeliveredChunks() {
        Lifecycle.enqueue(LAUNCHED, null, 1)
        Lifecycle.enqueue(STOPPED, null, 2)
        listenInto(received)
        assertEquals(1L, received.next()!![4])
        Lifecycle.stop()

        assertTrue(Lifecycle.getChunks().isEmpty())
        Lifecycle.enqueue(LAUNCHED, null, 3)
        // After stop, chunk 3 must not reach the old listener within 700 ms.
        assertNull(received.next(700))
    }

    @Test
    fun throwingListenerIsLoggedAtErrorAndEndsDelivery() {
        val failure = IllegalStateException()
        Lifecycle.enqueue(LAUNCHED, null, 1)
        Lifecycle.enqueue(STOPPED, null, 2)
        // The listener records the time before it throws, which shows that it ran exactly once.
        Lifecycle.listen { _, _, _, _, time -> received.put(listOf(time)); throw failure }

        assertEquals(listOf(1L), received.next())
        assertNull(received.next(700))
        // The log entry is found by identity with the exception that was thrown.
        val log = ShadowLog.getLogs().single { it.throwable === failure }
        assertEquals(Log.ERROR, log.type)
        assertEquals("Unexpected exception emitted in lifecycle runner", log.msg)
    }
}
