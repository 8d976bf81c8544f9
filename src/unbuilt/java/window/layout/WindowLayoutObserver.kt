/*
 * Bridges a callback-based layout backend into a coroutine channel. Each value the backend
 * delivers is sent to the producer until the channel closes, and then the consumer is
 * unregistered.
 */
package window.layout

import android.app.Activity
import androidx.core.util.Consumer
import backend.LayoutBackend
import java.util.concurrent.Executor
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal class WindowLayoutObserver(
    private val owner: LayoutElement,
    private val activity: Activity
) {
    suspend fun ProducerScope<Any?>.observe() {
        val consumer = Consumer<Any?> { info -> trySend(info) }
        val holder = owner.value as LayoutBackend
        // Runnable::run executes each callback inline on the thread that delivers it.
        holder.register(activity, Executor(Runnable::run), consumer)
        awaitClose {
            (owner.value as LayoutBackend).unregister(consumer)
        }
    }
}
