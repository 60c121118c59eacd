package com.galneto.healthcare.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow

/**
 * Creates a flow that produces unit after the given [initialDelayMillis] delay and then repeatedly with a given frequency [delayMillis].
 *
 * @param delayMillis period between ticks
 */
private fun CoroutineScope.tickerFlow(delayMillis: Long, initialDelayMillis: Long = delayMillis): Flow<Unit> =
    fixedPeriodTicker(delayMillis, initialDelayMillis).consumeAsFlow()

private fun CoroutineScope.fixedPeriodTicker(
    delayMillis: Long,
    initialDelayMillis: Long = delayMillis,
): ReceiveChannel<Unit> {
    // Negative delays fail here with IllegalArgumentException before the producer coroutine
    // starts.
    require(delayMillis >= 0) { "Expected non-negative delay, but has $delayMillis ms" }
    require(initialDelayMillis >= 0) { "Expected non-negative initial delay, but has $initialDelayMillis ms" }

    // Capacity 0 makes send suspend until the collector takes the tick, so the next delay starts
    // only after delivery and slow collectors stretch the interval instead of queueing ticks.
    return produce(capacity = 0) {
        delay(initialDelayMillis)
        while (true) {
            channel.send(Unit)
            delay(delayMillis)
        }
    }
}
