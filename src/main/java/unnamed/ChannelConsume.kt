/*
 * Forwards each element of a channel to a collector and, when consume is true, cancels the channel
 * after a normal end or after a failure.
 */
package unnamed

import java.util.concurrent.CancellationException

suspend fun <E> emitAllFromChannel(
    collector: Invocable,
    channel: ChannelSource<E>,
    consume: Boolean
) {
    if (collector is FailedCollector) throw collector.error
    try {
        for (element in channel) collector.apply(element)
    } catch (cause: Throwable) {
        // Cancel the upstream channel with the consumer's failure
        if (consume) {
            // A CancellationException cause is reused as is; any other cause is wrapped.
            val cancellation = cause as? CancellationException
                ?: CancellationException("Channel was consumed, consumer had failed").also { it.initCause(cause) }
            channel.cancel(cancellation)
        }
        throw cause
    }
    if (consume) {
        channel.cancel(null)
    }
}
